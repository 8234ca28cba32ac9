// Stand-in for Google Play services' availability check: available wherever Android's LocationManager is.
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {
    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        return context != null && context.getSystemService(Context.LOCATION_SERVICE) != null
                ? ConnectionResult.SUCCESS : ConnectionResult.SERVICE_MISSING;
    }

    /** A missing location service is nothing the user can install or update here. */
    public static boolean isUserRecoverableError(int errorCode) {
        return false;
    }
}
