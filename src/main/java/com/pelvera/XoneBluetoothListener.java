package com.pelvera;

/**
 * Told on the main thread when a Bluetooth scan window opens and closes.
 */
public interface XoneBluetoothListener {
    void onBluetoothStart();

    void onBluetoothStop();
}
