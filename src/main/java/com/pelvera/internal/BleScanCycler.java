/*
 * Runs a loop on the service thread. startCycling schedules beginScan, which opens a window,
 * starts scanning and schedules endScan after the scan duration. endScan stops scanning, reports
 * onScanCompleted and schedules the next beginScan. The lifecycle steps are synchronized on the
 * cycler, and each checks mCycling, so a stopped cycler ignores any task still queued. The static
 * sCurrentCycler lets a change of the app's timings restart whichever cycler is running. An
 * optional counter of distinct device addresses reports an unrecoverable state to the listener.
 */
package com.pelvera.internal;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.pelvera.BeaconFilter;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Runs scan windows on the service thread: start scanning, stop after the scan duration, report
 * the end of the window (so beacons not seen lately exit), wait, repeat. The app's timings, when
 * set, replace the subclass's.
 */
abstract class BleScanCycler {
    /**
     * The Android 4.4 Bluetooth stack fails after it has seen about this many distinct devices.
     */
    private static final int MAX_DISTINCT_DEVICES = 1990;
    /**
     * Holds the cycler most recently started, cleared only by that same cycler's stopCycling.
     */
    private static volatile BleScanCycler sCurrentCycler;

    protected Context mContext;
    protected BeaconTrackingState mBeaconTrackingState;
    protected Collection<BeaconFilter> mBeaconFilters;

    private final ScanResultListener mScanResultListener;
    /**
     * Null until enableCrashResolving, so device counting is off by default.
     */
    private Set<String> mCrashResolverDevices;
    /**
     * Volatile because scanResultReceived reads it without taking the lock.
     */
    private volatile boolean mCycling;
    private boolean mInScanWindow;
    private ScheduledFuture<?> mNextStep;

    BleScanCycler(Context context, BeaconTrackingState beaconTrackingState, ScanResultListener scanResultListener) {
        mContext = context;
        mBeaconTrackingState = beaconTrackingState;
        mScanResultListener = scanResultListener;
    }

    protected abstract void startScanning();

    protected abstract void stopScanning();

    protected abstract int getScanDurationMilliseconds();

    protected abstract int getBetweenScanDurationMilliseconds();

    void setBeaconFilters(Collection<BeaconFilter> beaconFilters) {
        mBeaconFilters = beaconFilters;
    }

    void enableCrashResolving() {
        mCrashResolverDevices = new HashSet<>();
    }

    void notifyCrashResolverOfDevice(BluetoothDevice device) {
        // add is false for an address already seen, so only new devices count. On the 1990th
        // distinct address the set is emptied and the listener is told once; counting then starts
        // over.
        if (mCrashResolverDevices != null && mCrashResolverDevices.add(device.getAddress())
                && mCrashResolverDevices.size() >= MAX_DISTINCT_DEVICES) {
            mCrashResolverDevices.clear();
            mScanResultListener.onUnrecoverableStateDetected();
        }
    }

    /**
     * Results that arrive after stopCycling are dropped.
     */
    void scanResultReceived(BluetoothDevice device, byte[] scanRecord) {
        if (mCycling) {
            mScanResultListener.onScanResultReceived(device, scanRecord);
        }
    }

    /**
     * The first window opens on the service thread, after the caller has set the filters.
     */
    synchronized void startCycling() {
        if (!mCycling) {
            mCycling = true;
            sCurrentCycler = this;
            // The default delay is 0, but app timings can push the first window to their next
            // window start.
            scheduleScan(0);
        }
    }

    synchronized void stopCycling() {
        // The flag is cleared first, so any queued or waiting beginScan or endScan returns without
        // acting.
        mCycling = false;
        if (sCurrentCycler == this) {
            sCurrentCycler = null;
        }
        if (mNextStep != null) {
            // cancel(false) does not interrupt a step already running. That step waits for this
            // lock and then sees mCycling false.
            mNextStep.cancel(false);
        }
        // Scanning is stopped, and the stop reported, only while a window is open, so each start
        // is matched by one stop.
        if (mInScanWindow) {
            mInScanWindow = false;
            stopScanning();
            scanStateChanged(false);
        }
    }

    static void scanConfigurationChanged() {
        BleScanCycler cycler = sCurrentCycler;
        if (cycler != null) {
            cycler.restartCycle();
        }
    }

    private synchronized void restartCycle() {
        if (mCycling) {
            if (mNextStep != null) {
                mNextStep.cancel(false);
            }
            if (mInScanWindow) {
                // An open window ends at once, which reports completion and schedules the next
                // window by the new timings. Otherwise only the pending window is rescheduled.
                endScan();
            } else {
                scheduleScan(0);
            }
        }
    }

    private void scheduleScan(long defaultDelayMillis) {
        BleScanConfiguration configuration = BleScanConfigurationManager.getInstance().getScanConfiguration();
        // With timings set, the default is ignored. Example: duration 1000 ms and pause 4000 ms
        // give a 5000 ms period. Asked 2500 ms after the start, the call is past the 1000 ms
        // window, so the delay is 5000 - 2500 = 2500 ms.
        long delay = configuration == null ? defaultDelayMillis : configuration.getMillisUntilNextScan(System.nanoTime());
        // The future is kept so that stopCycling and restartCycle can cancel this step.
        mNextStep = XoneService.runOnServiceThread(new Runnable() {
            @Override
            public void run() {
                beginScan();
            }
        }, delay, TimeUnit.MILLISECONDS);
    }

    private synchronized void beginScan() {
        if (!mCycling) {
            return;
        }
        mInScanWindow = true;
        scanStateChanged(true);
        startScanning();
        BleScanConfiguration configuration = BleScanConfigurationManager.getInstance().getScanConfiguration();
        // The app's duration, when set, replaces the subclass's.
        int duration = configuration == null ? getScanDurationMilliseconds() : configuration.getScanDurationMillis();
        mNextStep = XoneService.runOnServiceThread(new Runnable() {
            @Override
            public void run() {
                endScan();
            }
        }, duration, TimeUnit.MILLISECONDS);
    }

    private synchronized void endScan() {
        if (!mCycling) {
            return;
        }
        mInScanWindow = false;
        stopScanning();
        scanStateChanged(false);
        // Completion is reported after scanning has stopped, so beacons not seen during this
        // window can exit.
        mScanResultListener.onScanCompleted();
        // The subclass's pause is used only when no app timings are set.
        scheduleScan(getBetweenScanDurationMilliseconds());
    }

    private static void scanStateChanged(boolean scanning) {
        XoneService service = XoneService.getInstance();
        // Without a service instance the scan start and stop notices are skipped.
        if (service != null) {
            if (scanning) {
                service.bluetoothScanStarting();
            } else {
                service.bluetoothScanStopping();
            }
        }
    }
}
