/*
 * Runs Android BLE scans for the cycles of the inherited BleScanCycler and hands each
 * advertisement's raw bytes to scanResultReceived on the service thread. Scan filters are rebuilt
 * whenever the beacon filters change. The list holds one manufacturer-data filter per
 * BeaconFilter, or one on the iBeacon prefix alone when there are none, plus a filter for
 * SBEACON_MANUFACTURER_ID. Scan length and pause depend on whether the service is in the
 * background and how long tracked beacons have been inside. The adapter and scanner are looked up
 * lazily and cached, and mScanning pairs each started scan with one stop.
 */
package com.pelvera.internal;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;

import com.pelvera.BeaconFilter;
import com.pelvera.internal.utilities.DebugLog;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class LollipopBleScanCycler extends BleScanCycler
{
    private static final String TAG = "LollipopBleScanCycler";
    private static final int IBEACON_MANUFACTURER_ID = 76;
    private static final byte[] IBEACON_MANUFACTURER_DATA_PREFIX = new byte[] {0x02, 0x15};
    private static final short IBEACON_MANUFACTURER_DATA_PREFIX_LENGTH = 2;
    private static final int SBEACON_MANUFACTURER_ID = 249;
    private static final byte[] ZERO_BYTE_ARRAY = new byte[] {0};
    private ScanCallback mScanCallback;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothLeScanner mScanner;
    private boolean mScanning = false;
    private List<ScanFilter> mScanFilters = new ArrayList<ScanFilter>();
    private static final short UUID_LENGTH = 16;
    private static final short MAJOR_MINOR_LENGTH = 2;
    
    
    public LollipopBleScanCycler(Context context, BeaconTrackingState beaconTrackingState, ScanResultListener scanResultListener)
    {
        super(context, beaconTrackingState, scanResultListener);
        enableCrashResolving();
        
        mScanCallback = new ScanCallback() {
            public void onScanResult(int callbackType, final ScanResult result)
            {
                // Results without a scan record are dropped. The rest are posted to the service
                // thread, so both calls run there rather than on the scan callback's thread.
                if (result.getScanRecord() != null) {
                    XoneService.runOnServiceThread(new Runnable() {
                        public void run()
                        {
                            notifyCrashResolverOfDevice(result.getDevice());
                            scanResultReceived(result.getDevice(), result.getScanRecord().getBytes());
                        }
                    });
                }
            }

            public void onBatchScanResults(List<ScanResult> results)
            {
                // getScanSettings sets no report delay, so results arrive one at a time through
                // onScanResult and batches are only logged.
                DebugLog.e(TAG, "onBatchScanResults called unexpectedly");
            }

            public void onScanFailed(int errorCode)
            {
                DebugLog.e(TAG, "Scan Failed: " + errorCode);
            }
        };
    }
    
    public void setBeaconFilters(Collection<BeaconFilter> externalBeaconFilters)
    {
        super.setBeaconFilters(externalBeaconFilters);
        // Rebuilt here, so a scan already running keeps the old list until the next startScanning.
        mScanFilters = buildScanFilters();
    }
    
    protected void startScanning()
    {
        if (mScanning) {
            DebugLog.e(TAG, "StartScanning called on an already scanning cycler");
        } else {
            ScanSettings scanSettings = getScanSettings();
            
            BluetoothLeScanner scanner = getScanner();
            // With Bluetooth off the scanner is null and nothing starts. If startScan throws
            // NullPointerException, the error is logged and mScanning stays false, so the next
            // cycle can try again.
            if (scanner != null) {
               try {
                   getScanner().startScan(mScanFilters, scanSettings, mScanCallback);
                   mScanning = true;
               } catch (NullPointerException e) {
                   DebugLog.e(TAG, "Null pointer exception in startScan(): " + e.toString());
               }
            }
        }
    }
    
    protected void stopScanning()
    {
        if (mScanning) {
            BluetoothLeScanner scanner = getScanner();
            if (scanner != null) {
                try {
                    scanner.stopScan(mScanCallback);
                } catch (NullPointerException e) {
                    DebugLog.e(TAG, "Null pointer exception in stopScan(): " + e.toString());
                }
            }
            
            // Cleared even when no scanner was obtained, so a later startScanning is not refused.
            mScanning = false;
        } 
    }

    protected int getScanDurationMilliseconds()
    {
        int scanDurationMilliseconds;
        // In the background, a beacon inside for 90 s gives 2000 ms and one inside for 30 s gives
        // 4000 ms. With none inside, the maximum is 0 and the scan runs 60000 ms. The foreground
        // always gets 60000 ms.
        if (XoneService.getInstance().isBackground()) {
            int insideMaxSeconds = getMaxBeaconInsideSeconds();
            if (insideMaxSeconds > 60) {
                scanDurationMilliseconds = 2000;
            } else if (insideMaxSeconds > 0) {
                scanDurationMilliseconds = 4000;
            } else {
                scanDurationMilliseconds = 60000;
            }
        } else {
            scanDurationMilliseconds = 60000;
        }
        return scanDurationMilliseconds;
    }
    
    protected int getBetweenScanDurationMilliseconds()
    {
        int betweenScanDurationMilliseconds;
        // Pauses 10000 ms only in the background with at least one beacon inside, otherwise 2000
        // ms.
        if (XoneService.getInstance().isBackground() && mBeaconTrackingState.getBeaconsInside().size() != 0) {
            betweenScanDurationMilliseconds = 10000;
        } else {
            betweenScanDurationMilliseconds = 2000;
        }
        return betweenScanDurationMilliseconds;
    }
    
    private BluetoothLeScanner getScanner()
    {
        // The adapter and scanner are fetched lazily and cached
        BluetoothLeScanner scanner = null;
        // The adapter is cached once found. A missing manager or adapter returns null, and the
        // lookup is retried on the next call.
        if (mBluetoothAdapter == null) {
            BluetoothManager bluetoothManager = (BluetoothManager)mContext.getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                DebugLog.e(TAG, "bluetoothManager is null");
                return scanner;
            }
            
            mBluetoothAdapter = bluetoothManager.getAdapter();
            if (mBluetoothAdapter == null) {
                DebugLog.e(TAG, "BluetoothAdapter is null");
                return scanner;
            }
        }
        
        // Returns null unless the adapter reports STATE_ON. The scanner is fetched and cached only
        // from that state.
        if (mBluetoothAdapter.getState() != BluetoothAdapter.STATE_ON) {
            DebugLog.i(TAG, "Bluetooth is disabled");
        } else {
            if (mScanner == null) {
                mScanner = mBluetoothAdapter.getBluetoothLeScanner();
            }
            scanner = mScanner;
        }
        return scanner;
    }
    
    private List<ScanFilter> buildScanFilters()
    {
        List<ScanFilter> scanFilters = new ArrayList<ScanFilter>();
        if (mBeaconFilters == null || mBeaconFilters.size() == 0) {
            // A BeaconFilter with every field null yields a filter of just the two prefix bytes.
            ScanFilter iBeaconScanFilter = scanFilterFromXoneBeaconFilter(new BeaconFilter(null, null, null));
            scanFilters.add(iBeaconScanFilter);
        } else {
            for (BeaconFilter filter : mBeaconFilters) {
                ScanFilter scanFilter = scanFilterFromXoneBeaconFilter(filter);
                scanFilters.add(scanFilter);
            }
        }

        
        // One zero data byte under a zero mask leaves no byte to match, so this filter turns on
        // the manufacturer ID alone. It is added in both branches.
        ScanFilter sBeaconScanFilter = (new ScanFilter.Builder())
                .setManufacturerData(SBEACON_MANUFACTURER_ID, ZERO_BYTE_ARRAY, ZERO_BYTE_ARRAY)
                .build();
        scanFilters.add(sBeaconScanFilter);
        
        return scanFilters;
    }
    
    private ScanFilter scanFilterFromXoneBeaconFilter(BeaconFilter filter)
    {
        // Build manufacturer data and mask arrays.  Note that for our "don't care" filter, 
        // we will just use a prefix and mask for the beacon type.
        int filterLength = IBEACON_MANUFACTURER_DATA_PREFIX_LENGTH + (filter.getProximityUUID() == null ? 0 : UUID_LENGTH)
                + (filter.getMajor() == null ? 0 : MAJOR_MINOR_LENGTH) + (filter.getMinor() == null ? 0 : MAJOR_MINOR_LENGTH);
        
        byte[] manufacturerData = new byte[filterLength];
        System.arraycopy(IBEACON_MANUFACTURER_DATA_PREFIX, 0, manufacturerData, 0, IBEACON_MANUFACTURER_DATA_PREFIX.length);
        if (filter.getProximityUUID() != null) {
            ByteBuffer bb = ByteBuffer.wrap(new byte[UUID_LENGTH]);
            // The UUID is written as 16 big-endian bytes, most significant half first, right after
            // the prefix.
            bb.putLong(filter.getProximityUUID().getMostSignificantBits());
            bb.putLong(filter.getProximityUUID().getLeastSignificantBits());
            byte[] uuidData = bb.array();
            System.arraycopy(uuidData, 0, manufacturerData, IBEACON_MANUFACTURER_DATA_PREFIX.length, UUID_LENGTH);

            if (filter.getMajor() != null) {
                // The int is written big-endian into four bytes and only the low two are copied.
                // Major 258 becomes bytes 0x01, 0x02 at offsets 18 and 19, and the minor follows
                // at 20 and 21.
                ByteBuffer bbmaj = ByteBuffer.allocate(4);
                bbmaj.putInt(filter.getMajor());
                byte[] majorData = bbmaj.array();
                System.arraycopy(majorData, majorData.length - MAJOR_MINOR_LENGTH, manufacturerData, 
                        IBEACON_MANUFACTURER_DATA_PREFIX.length + UUID_LENGTH, MAJOR_MINOR_LENGTH);
                if (filter.getMinor() != null) {
                    ByteBuffer bbmin = ByteBuffer.allocate(4);
                    bbmin.putInt(filter.getMinor());
                    byte[] minorData = bbmin.array();
                    System.arraycopy(minorData, minorData.length - MAJOR_MINOR_LENGTH, manufacturerData, 
                            IBEACON_MANUFACTURER_DATA_PREFIX.length + UUID_LENGTH + MAJOR_MINOR_LENGTH, MAJOR_MINOR_LENGTH);
                }
            }
        }
        
        byte[] manufacturerMask = new byte[filterLength];
        // A mask of all 0xFF bytes requires every data byte to match exactly. The filter accepts
        // only advertisements whose manufacturer data starts with these bytes.
        Arrays.fill(manufacturerMask, (byte)255);
        return (new ScanFilter.Builder())
                .setManufacturerData(IBEACON_MANUFACTURER_ID, manufacturerData, manufacturerMask)
                .build();
    }
    
    private ScanSettings getScanSettings()
    {
        return new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_POWER).build();
    }
    
    private int getMaxBeaconInsideSeconds()
    {
        // Starting at 0 means no beacons inside gives 0, which getScanDurationMilliseconds reads
        // as nothing inside.
        int maxBeaconInsideSeconds = 0;
        for (BeaconStatus status : mBeaconTrackingState.getBeaconsInside().values()) {
            int secondsInside = status.getSecondsInside();
            if (secondsInside > maxBeaconInsideSeconds) {
                maxBeaconInsideSeconds = secondsInside;
            }
        }
        
        return maxBeaconInsideSeconds;
    }
}
