/*
 * Tracks which beacons are currently in range and tells registered listeners on the main thread
 * when a matching beacon enters or exits. Scan results come into onScanResultReceived, either from
 * this class's own BLE scan cycler or from an external scanning manager. Each result is parsed
 * into a beacon and its telemetry, and the two are tied together by MAC address. After each
 * completed scan, beacons not seen within the configured threshold are exited. Listener count,
 * Bluetooth state, location permission and a config switch decide when the cycler runs, and a
 * battery receiver keeps the device charge level that getPower returns.
 */
package com.pelvera.internal;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import com.pelvera.BeaconFilter;
import com.pelvera.BeaconListener;
import com.pelvera.BeaconTelemetry;
import com.pelvera.ExternalScanningManager;
import com.pelvera.internal.utilities.DebugLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class BeaconTracker
        implements
        ScanResultListener,
        LocationPermissionManager.Listener,
        BeaconTrackingState,
        BluetoothStateMonitor.Listener {
    private static final String TAG = "BeaconTracker";

    /**
     * Each listener maps to its own copy of the filters it registered. Access is guarded by
     * synchronizing on this map, and scanning may only run while it is non-empty.
     */
    private final Map<BeaconListener, Set<BeaconFilter>> mListeners;
    private Map<Beacon, BeaconStatus> mBeaconToStatus; // Current details about inside beacons
    private Map<Beacon, BeaconTelemetryImpl> mBeaconToTelemetry; // Telemetry data of inside beacons

    // Temporary information received from separate MAC addresses
    // Used for telemetry packets, until the corresponding beacon packet is received
    private Map<String, BeaconTelemetryImpl> mMACAddressToOrphanTelemetry;
    // Correspondence between MAC addresses and beacons - used for updating the telemetry info
    private Map<String, Beacon> mMACAddressToBeacon;

    /**
     * Non-null only while this tracker runs its own scanning; startBleScanningIfNeeded checks it
     * so that a second cycler is never created.
     */
    private BleScanCycler mBleScanCycler;
    /**
     * While set, this manager replaces the cycler as the source of scan results, and
     * startBleScanningIfNeeded refuses to start the cycler.
     */
    private BaseExternalScanningManager mExternalScanningManager;
    private Context mContext;
    private BroadcastReceiver mPowerStatusReceiver;
    private BlePacketParser mBlePacketParser;
    /**
     * Device battery as a percentage; it stays 100 until the receiver reports a level.
     */
    private int mDeviceBatteryLevel;

    public BeaconTracker(Context context) {
        mContext = context;

        mBlePacketParser = new BlePacketParser();

        mMACAddressToBeacon = new HashMap<>();
        mMACAddressToOrphanTelemetry = new HashMap<>();

        mListeners = new HashMap<>();
        mBeaconToStatus = new HashMap<>();
        mBeaconToTelemetry = new HashMap<>();

        mDeviceBatteryLevel = 100;
        mPowerStatusReceiver = getPowerStatusReceiver();
        // The receiver stays registered until stopPowerReceiver is called.
        mContext.registerReceiver(
                mPowerStatusReceiver,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        // Registering with both singletons lets permission and Bluetooth changes start or stop
        // scanning through the callback methods below.
        LocationPermissionManager.getInstance().addListener(this);
        BluetoothStateMonitor.getInstance().addListener(this);
    }

    public void addListener(BeaconListener listener, Collection<BeaconFilter> beaconFilters) {
        DebugLog.i(TAG, "Adding beacon listener: " + listener.getClass().toString()
                + " with filters: " + beaconFilters.toString());
        synchronized (mListeners) {
            // put replaces any filters the same listener registered before. The HashSet copy keeps
            // later changes to the caller's collection out of this map.
            mListeners.put(listener, new HashSet<>(beaconFilters));
        }
        // If scanning starts here, its filters are pushed inside startBleScanningIfNeeded; the
        // following call covers a cycler that was already running.
        startBleScanningIfNeeded();
        updateScanCyclerFilters();
    }

    public void removeListener(BeaconListener listener) {
        DebugLog.i(TAG, "Removing beacon listener: " + listener.getClass().toString());

        synchronized (mListeners) {
            // A listener that was never added changes nothing and leaves scanning as it is.
            if (mListeners.remove(listener) == null) {
                return;
            }
        }

        // With no listeners left, exitAllBeacons posts no callbacks but still clears the status
        // and telemetry maps, so a later listener starts from an empty state.
        if (mListeners.size() == 0) {
            // We removed the last beacon listener
            exitAllBeacons();
            stopBleScanning();
        } else {
            updateScanCyclerFilters();
        }
    }

    private void updateScanCyclerFilters() {
        // Sends the union of all listeners' filters; for example, one listener filtering UUID A
        // and another filtering UUID B gives the cycler {A, B}. Without a cycler there is nothing
        // to update.
        if (mBleScanCycler != null) {
            Set<BeaconFilter> allFilters = new HashSet<>();
            synchronized (mListeners) {
                for (Set<BeaconFilter> filters : mListeners.values()) {
                    allFilters.addAll(filters);
                }
            }
            mBleScanCycler.setBeaconFilters(allFilters);
        }
    }

    public void setExternalScanningManager(ExternalScanningManager externalScanningManager) {
        // A non-null manager takes over: the own cycler is stopped and this tracker becomes the
        // manager's result listener. Null detaches the current manager and lets the own cycler
        // resume if the other start conditions hold.
        if (externalScanningManager == null) {
            if (mExternalScanningManager != null) {
                mExternalScanningManager.setScanResultListener(null);
                mExternalScanningManager = null;
            }
            // We want to resume BLE scanning, if needed
            startBleScanningIfNeeded();
        } else {
            stopBleScanning();
            mExternalScanningManager = externalScanningManager;
            mExternalScanningManager.setScanResultListener(this);
        }
    }

    public void stopPowerReceiver() {
        // Nulling the field makes a second call do nothing instead of unregistering twice.
        if (mPowerStatusReceiver != null) {
            mContext.unregisterReceiver(mPowerStatusReceiver);
            mPowerStatusReceiver = null;
        }
    }

    //region BluetoothStateMonitor.Listener

    public void bluetoothTurnedOn() {
        startBleScanningIfNeeded();
    }

    public void bluetoothTurnedOff() {
        stopBleScanning();
        // Since we won't get more scan results, the current beacon list is likely to be stale
        exitAllBeacons();
    }

    //endregion

    //region LocationPermissionManager.Listener implementation

    public void locationPermissionGranted() {
        startBleScanningIfNeeded();
    }

    public void locationPermissionDenied() {
        // Unlike bluetoothTurnedOff, this does not exit the beacons already inside.
        stopBleScanning();
    }

    //endregion

    //region ScanResultListener

    public void onScanResultReceived(BluetoothDevice device, byte[] scanResult) {
        // Beacon packets and telemetry-only packets can arrive separately from the same MAC
        // address. A beacon packet records the MAC-to-beacon link and absorbs any orphan telemetry
        // waiting for that MAC. Later telemetry-only packets from a known MAC go straight to its
        // beacon. Telemetry from an unknown MAC is kept as an orphan and merged with further
        // orphan packets until a beacon packet arrives.
        Pair<Beacon, BeaconTelemetryImpl> parsedPacket =
                mBlePacketParser.parseBlePacket(scanResult);
        if (parsedPacket == null
                || (parsedPacket.first == null && parsedPacket.second == null))
            return;
        Beacon beacon = parsedPacket.first;
        BeaconTelemetryImpl telemetry = parsedPacket.second;
        String macAddress = device.getAddress();

        // First off, let's see if we can retrieve more information from the packet
        if (beacon != null) {
            // Cache the MAC address
            mMACAddressToBeacon.put(macAddress, beacon);
            // The orphan is the older reading, so update lets the current packet's non-null fields
            // override it, and the merged orphan object replaces telemetry.
            if (mMACAddressToOrphanTelemetry.containsKey(macAddress)) {
                // Save the previous telemetry packet to combine with a current one
                BeaconTelemetryImpl prevTelemetry = mMACAddressToOrphanTelemetry.get(macAddress);
                mMACAddressToOrphanTelemetry.remove(macAddress);
                if (telemetry != null)
                    telemetry = prevTelemetry.update(telemetry);
            }

            scannedBeacon(beacon, telemetry);
        } else if (mMACAddressToBeacon.containsKey(macAddress)) {
            // There were no beacon packets in this bundle - however, we can identify
            // the beacon this information is meant for
            scannedBeacon(mMACAddressToBeacon.get(macAddress), telemetry);
        } else if (mMACAddressToOrphanTelemetry.containsKey(macAddress)) {
            // We already received a telemetry packet from this MAC address - update it
            mMACAddressToOrphanTelemetry.get(macAddress).update(telemetry);
        } else {
            // This packet contains the first telemetry data we received from this MAC address
            mMACAddressToOrphanTelemetry.put(macAddress, telemetry);
        }
    }

    /**
     * A beacon not yet inside is entered, and this telemetry object becomes its stored record. A
     * beacon already inside gets its last-seen time refreshed and its stored telemetry merged with
     * the new fields, which keeps reportExitedBeacons from exiting it.
     */
    private void scannedBeacon(Beacon beacon, BeaconTelemetryImpl telemetry) {
        if (!mBeaconToStatus.containsKey(beacon)) {
            enterBeacon(beacon, telemetry);
        } else {
            BeaconStatus status = mBeaconToStatus.get(beacon);
            status.setLastSeenTimeNanos(System.nanoTime());
            mBeaconToTelemetry.get(beacon).update(telemetry);
        }
    }

    public void onScanCompleted() {
        // Exit checks happen only here, once per completed scan.
        reportExitedBeacons();
    }

    public void onUnrecoverableStateDetected() {
    }

    //endregion

    //region Private methods

    private void startBleScanningIfNeeded() {
        // Every condition must hold: no external manager, no running cycler, at least one
        // listener, Bluetooth on, the config switch not "off", and location permission. This lets
        // callers invoke the method whenever any of these may have changed.
        if (
                mExternalScanningManager == null &&
                        mBleScanCycler == null &&
                        mListeners.size() > 0 &&
                        BluetoothStateMonitor.getInstance().isBluetoothOn() &&
                        getDeviceEnabled() &&
                        LocationPermissionManager.getInstance().hasLocationPermission()) {
            mBleScanCycler = getScanCycler();
            mBleScanCycler.startCycling();
            // Pushes the filters now, because earlier calls to updateScanCyclerFilters skipped
            // while the cycler was null.
            updateScanCyclerFilters();
            DebugLog.i(TAG, "Starting BLE scanning");
        }
    }

    private void stopBleScanning() {
        if (mBleScanCycler != null) {
            mBleScanCycler.stopCycling();
            mBleScanCycler = null;
        }
        DebugLog.i(TAG, "Stopping BLE scanning");
    }

    private BleScanCycler getScanCycler() {
        // API level 21 and above gets the Lollipop cycler, and older devices get the KitKat one.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                new LollipopBleScanCycler(mContext, this, this) :
                new KitKatBleScanCycler(mContext, this, this);
    }

    public boolean getDeviceEnabled() {
        // Any value other than the exact string "off" counts as enabled, since equals is
        // case-sensitive, so "OFF" does not disable scanning.
        return !ConfigManager.getInstance().bluetoothEnabled.equals("off");
    }

    /**
     * Removes any beacons which we have not seen in a while
     */
    private void reportExitedBeacons() {
        List<Beacon> beaconsToExit = new ArrayList<>();
        // Exits are collected first and applied after the loop, because exitBeacon removes entries
        // from mBeaconToStatus, which would break this iteration.
        for (Map.Entry<Beacon, BeaconStatus> pair : mBeaconToStatus.entrySet()) {
            BeaconStatus status = pair.getValue();
            // The threshold is given in seconds and is scaled to nanoseconds as a long. For
            // example, 10 seconds gives 10,000,000,000 ns, which is past int range, so the L
            // suffix is needed.
            if (System.nanoTime() - status.getLastSeenTimeNanos()
                    > ConfigManager.getInstance().beaconExitThresholdSeconds * 1000000000L) {
                beaconsToExit.add(pair.getKey());
            }
        }
        for (Beacon beacon : beaconsToExit) {
            exitBeacon(beacon);
        }
    }

    private void enterBeacon(final Beacon beacon, final BeaconTelemetryImpl telemetry) {
        BeaconStatus status = new BeaconStatus(System.nanoTime());
        mBeaconToStatus.put(beacon, status);
        // The first telemetry object seen becomes the beacon's stored record, and later packets
        // merge into it through scannedBeacon.
        mBeaconToTelemetry.put(beacon, telemetry);

        // Notify all matching listeners
        // Use a copy to avoid concurrent modification exceptions
        Set<Map.Entry<BeaconListener, Set<BeaconFilter>>> listeners;
        synchronized (mListeners) {
            listeners = new HashSet<>(mListeners.entrySet());
        }
        for (final Map.Entry<BeaconListener, Set<BeaconFilter>> listenerToFilters : listeners) {
            // A listener is notified once per matching filter, so if two of its filters match the
            // same beacon, two callbacks are posted.
            for (BeaconFilter filter : listenerToFilters.getValue()) {
                if (beaconMatchesFilter(beacon, filter)) {
                    // The callback runs later on the main thread and reads the telemetry map at
                    // that time, so it sees any merges done in between.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            listenerToFilters.getKey().enteredIBeacon(beacon, mBeaconToTelemetry.get(beacon));
                        }
                    });
                }
            }
        }
    }

    private void exitBeacon(final Beacon beacon) {
        // Keep the telemetry, since the beacon is removed before the listeners run
        final BeaconTelemetry telemetry = mBeaconToTelemetry.get(beacon);

        // Notify all matching listeners
        // Use a copy to avoid concurrent modification exceptions
        Set<Map.Entry<BeaconListener, Set<BeaconFilter>>> listeners;
        synchronized (mListeners) {
            listeners = new HashSet<>(mListeners.entrySet());
        }
        for (final Map.Entry<BeaconListener, Set<BeaconFilter>> listenerToFilters : listeners) {
            for (BeaconFilter filter : listenerToFilters.getValue()) {
                if (beaconMatchesFilter(beacon, filter)) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            listenerToFilters.getKey().exitedIBeacon(beacon, telemetry);
                        }
                    });
                }
            }
        }

        // Removal happens after posting, and the posted callbacks use the telemetry captured above
        // rather than these maps.
        mBeaconToStatus.remove(beacon);
        mBeaconToTelemetry.remove(beacon);
    }

    private void exitAllBeacons() {
        DebugLog.i(TAG, "Exiting ALL beacons");
        // Iterates over a copy of the keys because exitBeacon removes each beacon from the map.
        for (Beacon beacon : new ArrayList<>(mBeaconToStatus.keySet())) {
            exitBeacon(beacon);
        }
    }

    private boolean beaconMatchesFilter(Beacon beacon, BeaconFilter filter) {
        // A null filter field acts as a wildcard. For example, a filter with only a UUID matches
        // every major and minor under that UUID, and an all-null filter matches every beacon.
        return ((filter.getProximityUUID() == null
                || filter.getProximityUUID().equals(beacon.getProximityUUID()))
                && (filter.getMajor() == null
                || filter.getMajor().equals(beacon.getMajor()))
                && (filter.getMinor() == null
                || filter.getMinor().equals(beacon.getMinor())));
    }

    //endregion

    //region BeaconTrackingState

    public int getPower() {
        return mDeviceBatteryLevel;
    }

    public Map<Beacon, BeaconStatus> getBeaconsInside() {
        // Returns the live map, not a copy, so callers see later entries and exits.
        return mBeaconToStatus;
    }

    //endregion

    private BroadcastReceiver getPowerStatusReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                // A missing level yields -1 and leaves the last value in place, and a missing
                // scale defaults to 100. Integer math turns the reading into a percentage; for
                // example, level 45 with scale 50 gives 90.
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);

                if (level != -1)
                    mDeviceBatteryLevel = level * 100 / scale;
            }
        };
    }
}
