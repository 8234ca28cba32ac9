// Stand-in for Google Play services' LocationResult, carried in the intent the fused-location stand-in sends.
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;

import java.util.ArrayList;
import java.util.List;

public final class LocationResult {
    static final String EXTRA_LOCATIONS = "com.google.android.gms.location.EXTRA_LOCATION_RESULT";

    private final List<Location> mLocations;

    private LocationResult(List<Location> locations) {
        mLocations = locations;
    }

    static Intent toIntent(Location location) {
        ArrayList<Location> locations = new ArrayList<Location>();
        // Each result here holds one fix, where the real provider can batch several into one
        // result.
        locations.add(location);
        return new Intent().putParcelableArrayListExtra(EXTRA_LOCATIONS, locations);
    }

    public static boolean hasResult(Intent intent) {
        return intent != null && intent.hasExtra(EXTRA_LOCATIONS);
    }

    public static LocationResult extractResult(Intent intent) {
        if (!hasResult(intent)) {
            return null;
        }
        ArrayList<Location> locations = intent.getParcelableArrayListExtra(EXTRA_LOCATIONS);
        return new LocationResult(locations);
    }

    /** The newest fix, or null if there is none. */
    public Location getLastLocation() {
        return mLocations == null || mLocations.isEmpty() ? null : mLocations.get(mLocations.size() - 1);
    }
}
