package com.pelvera.internal;

import android.location.Location;

import java.util.ArrayList;
import java.util.List;

/**
 * The circles the server said its nearbyVenues answers covered: inside one, the venue cache
 * already holds every venue the server knows there.
 */
class RadiusCache {
    private final List<double[]> mCircles = new ArrayList<double[]>();

    private static class SingletonHolder {
        public static final RadiusCache INSTANCE = new RadiusCache();
    }

    public static RadiusCache getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private RadiusCache() {
    }

    public synchronized void addRadius(Location center, double radiusMeters) {
        mCircles.add(new double[] {center.getLatitude(), center.getLongitude(), radiusMeters});
    }

    public synchronized boolean containsLocation(Location location) {
        float[] results = new float[1];
        for (double[] circle : mCircles) {
            Location.distanceBetween(circle[0], circle[1], location.getLatitude(),
                    location.getLongitude(), results);
            if (results[0] <= circle[2]) {
                return true;
            }
        }
        return false;
    }
}
