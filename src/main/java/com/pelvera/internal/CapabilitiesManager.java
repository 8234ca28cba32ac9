/*
 * Reports whether the device declares the Bluetooth Low Energy system feature, through the given
 * context's package manager.
 */
package com.pelvera.internal;

import android.content.Context;
import android.content.pm.PackageManager;

class CapabilitiesManager {
    static boolean hasBLE(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }
}
