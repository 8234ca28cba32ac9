/*
 * Runs the repeating Bluetooth LE scan cycle that BleScanCycler schedules, using the KitKat-era
 * BluetoothAdapter.startLeScan API. Each advertisement that carries a scan record is handed over
 * to the service thread and passed to the base class. The adapter is looked up lazily and cached
 * once it has been found. Scan and pause lengths depend on whether XoneService reports the
 * background state.
 */
package com.pelvera.internal;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Build;

import com.pelvera.internal.utilities.DebugLog;

@TargetApi(Build.VERSION_CODES.KITKAT)
public class KitKatBleScanCycler extends BleScanCycler {
    private static final String TAG = "KitKatBleScanCycler";

    private BluetoothAdapter mBluetoothAdapter;
    private boolean mScanning = false;

    private BluetoothAdapter.LeScanCallback mScanCallback;

    public KitKatBleScanCycler(Context context, BeaconTrackingState beaconTrackingState, ScanResultListener scanResultListener) {
        super(context, beaconTrackingState, scanResultListener);

        enableCrashResolving();

        mScanCallback = new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(final BluetoothDevice device, int rssi, final byte[] scanRecord) {
                // Advertisements without scan-record bytes are dropped before any thread hop.
                if (scanRecord == null) {
                    return;
                }

                // Results are moved onto the service thread so that the base class processes them
                // there, not on the thread that delivers the scan callback.
                XoneService.runOnServiceThread(new Runnable() {
                    @Override
                    public void run() {
                        notifyCrashResolverOfDevice(device);
                        scanResultReceived(device, scanRecord);
                    }
                });

            }
        };
    }

    @Override
    protected void startScanning() {
        if (mScanning) {
            DebugLog.e(TAG, "StartScanning called on an already scanning cycler");
            return;
        }

        BluetoothAdapter bluetoothAdapter = getBluetoothAdapter();
        if (bluetoothAdapter != null) {
            bluetoothAdapter.startLeScan(mScanCallback);
        }
    }

    @Override
    protected void stopScanning() {
        BluetoothAdapter bluetoothAdapter = getBluetoothAdapter();
        if (bluetoothAdapter != null) {
            try {
                bluetoothAdapter.stopLeScan(mScanCallback);
            } catch (NullPointerException ex) {
                // Note: this can cause an exception that comes from deep inside Bluetooth on failures
                DebugLog.d(TAG, "NullPointerException in stopLeScan", ex);
            }
        }
    }

    @Override
    protected int getScanDurationMilliseconds() {
        // Both branches give 2000 ms, so each scan window lasts two seconds in every state.
        return XoneService.getInstance().isBackground() ? 2000 : 2000;
    }

    @Override
    protected int getBetweenScanDurationMilliseconds() {
        // In the background the pause between scans is 30 seconds; in the foreground it is 2
        // seconds.
        return XoneService.getInstance().isBackground() ? 30000 : 2000;
    }

    private BluetoothAdapter getBluetoothAdapter() {
        if (mBluetoothAdapter == null) {
            // A null BluetoothManager is not cached, so the next call tries the lookup again.
            BluetoothManager bluetoothManager = (BluetoothManager)mContext.getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                DebugLog.e(TAG, "bluetoothManager is null");
                return null;
            }
            // If getAdapter returns null, the field stays null and the lookup repeats on the next
            // call.
            mBluetoothAdapter = bluetoothManager.getAdapter();
        }

        return mBluetoothAdapter;
    }
}
