// Stand-in for Google Play services' LocationRequest, read by the fused-location stand-in.
package com.google.android.gms.location;

public final class LocationRequest {
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;
    public static final int PRIORITY_NO_POWER = 105;

    private long mInterval = 3600000L;
    private Long mFastestInterval;
    private int mPriority = PRIORITY_BALANCED_POWER_ACCURACY;

    public LocationRequest setInterval(long millis) {
        mInterval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        mFastestInterval = millis;
        return this;
    }

    public LocationRequest setPriority(int priority) {
        mPriority = priority;
        return this;
    }

    /** The shortest time between two fixes: the fastest interval, else the interval. */
    long getMinUpdateMillis() {
        return mFastestInterval != null ? mFastestInterval : mInterval;
    }

    int getPriority() {
        return mPriority;
    }
}
