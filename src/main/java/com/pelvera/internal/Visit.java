/*
 * Records one visit's locations in arrival order, so the first is the start and the last is the
 * end. A running LocationEstimate is combined from each location's latitude, longitude and
 * accuracy.
 */
package com.pelvera.internal;

import android.location.Location;

import com.pelvera.internal.utilities.LocationEstimate;

import java.util.ArrayList;
import java.util.List;

class Visit {
    private List<Location> mLocations;
    private LocationEstimate mLocationEstimate;

    public Visit(Location startLocation) {
        this(startLocation, null);
    }

    /**
     * A given estimate is not copied; the start location is combined into it, so the caller's
     * object changes.
     */
    Visit(Location startLocation, LocationEstimate locationEstimate) {
        mLocations = new ArrayList<Location>();
        mLocations.add(startLocation);
        mLocationEstimate = locationEstimate;
        if (mLocationEstimate == null) {
            mLocationEstimate = estimate(startLocation);
        } else {
            mLocationEstimate.combine(estimate(startLocation));
        }
    }

    public Location getStartLocation() {
        // The list is never empty, because the constructor always adds the start location.
        return mLocations.get(0);
    }

    public Location getEndLocation() {
        return mLocations.get(mLocations.size() - 1);
    }

    public int getLocationUpdateCount() {
        return mLocations.size();
    }

    public void addLocationUpdate(Location location) {
        mLocations.add(location);
        // Combines the new location's estimate into the running one.
        mLocationEstimate.combine(estimate(location));
    }

    public LocationEstimate getAverageLocation() {
        return mLocationEstimate;
    }

    private static LocationEstimate estimate(Location loc) {
        return new LocationEstimate(loc.getLatitude(), loc.getLongitude(), loc.getAccuracy());
    }
}
