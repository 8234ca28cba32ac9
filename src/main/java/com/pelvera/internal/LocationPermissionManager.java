/*
 * Answers whether fine location may be used and passes the app's reported permission answers to
 * registered listeners. Before Android M permissions are granted at install, so the check passes
 * without asking; from M on it checks fine location for this process. The grant and denial methods
 * only notify listeners and do not change what hasLocationPermission returns.
 */
package com.pelvera.internal;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Whether the SDK may use location, read from the service's runtime permission, and the listeners
 * told when the app reports a grant or denial.
 */
class LocationPermissionManager {
    interface Listener {
        void locationPermissionGranted();

        void locationPermissionDenied();
    }

    private static final LocationPermissionManager sInstance = new LocationPermissionManager();

    private final Set<Listener> mListeners = new CopyOnWriteArraySet<>();

    static LocationPermissionManager getInstance() {
        return sInstance;
    }

    static boolean getRuntimePermissionsEnabled(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    static boolean hasLocationPermission(Context context) {
        // Checking with this process's pid and uid asks about the app's own grant.
        return context.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, Process.myPid(), Process.myUid())
                == PackageManager.PERMISSION_GRANTED;
    }

    boolean hasLocationPermission() {
        Context context = XoneService.getInstance();
        // False when the service has not been created, since there is no context to ask.
        return context != null && (!getRuntimePermissionsEnabled(context) || hasLocationPermission(context));
    }

    void locationPermissionGranted() {
        for (Listener listener : mListeners) {
            listener.locationPermissionGranted();
        }
    }

    void locationPermissionDenied() {
        for (Listener listener : mListeners) {
            listener.locationPermissionDenied();
        }
    }

    void addListener(Listener listener) {
        mListeners.add(listener);
    }
}
