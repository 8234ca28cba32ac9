/*
 * Moves the scan records and cycle ends that the app supplies onto the service thread. There they
 * go to whichever ScanResultListener is set when each task runs.
 */
package com.pelvera.internal;

import android.bluetooth.BluetoothDevice;

/**
 * Hands scan results that the app supplies to the beacon tracker on the service thread. Nothing is
 * delivered while no tracker listens.
 */
public abstract class BaseExternalScanningManager {
    /**
     * Written from the caller's thread and read on the service thread, hence volatile.
     */
    private volatile ScanResultListener mScanResultListener;

    void setScanResultListener(ScanResultListener scanResultListener) {
        mScanResultListener = scanResultListener;
    }

    /**
     * The device and record are passed on as given; no copy is made here.
     */
    protected void scanResultReceived(final BluetoothDevice device, final byte[] scanRecord) {
        XoneService.runOnServiceThread(new Runnable() {
            @Override
            public void run() {
                // The listener is read once, when the task runs, not when it is posted. Results
                // queued before the listener is cleared are dropped, and a change between the
                // check and the call is not seen.
                ScanResultListener listener = mScanResultListener;
                if (listener != null) {
                    listener.onScanResultReceived(device, scanRecord);
                }
            }
        });
    }

    protected void scanCompleted() {
        XoneService.runOnServiceThread(new Runnable() {
            @Override
            public void run() {
                ScanResultListener listener = mScanResultListener;
                if (listener != null) {
                    listener.onScanCompleted();
                }
            }
        });
    }
}
