package com.pelvera.internal;

import android.bluetooth.BluetoothDevice;

/**
 * Receives scan records and the end of each scan window, on the service thread.
 */
interface ScanResultListener {
    void onScanResultReceived(BluetoothDevice device, byte[] scanRecord);

    void onScanCompleted();

    void onUnrecoverableStateDetected();
}
