package com.pelvera;

import android.bluetooth.BluetoothDevice;

import com.pelvera.internal.BaseExternalScanningManager;

/**
 * Returned by XoneManager.enableExternalScanning: the app feeds the BLE scan records it receives,
 * and tells when each of its scan cycles ends so that beacons no longer seen can exit.
 */
public class ExternalScanningManager extends BaseExternalScanningManager {

    public void onScanResult(BluetoothDevice device, byte[] scanRecord) {
        scanResultReceived(device, scanRecord);
    }

    public void onScanCycleCompleted() {
        scanCompleted();
    }
}
