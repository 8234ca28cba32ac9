package com.pelvera.internal;

import android.location.Location;

import com.pelvera.internal.utilities.Name;

import java.util.Objects;

/**
 * A circle the device must be in for a region's enter to count, as the server sends it with a
 * region: {"lat": degrees, "long": degrees, "radius": metres}. Fields only, so Json can read and
 * store it.
 */
class ProximityCondition {
    @Name("lat") Double latitude;
    @Name("long") Double longitude;
    Double radius;

    /**
     * An unknown location, or a condition missing a value, is not satisfied.
     */
    boolean isSatisfiedByLocation(Location location) {
        if (location == null || latitude == null || longitude == null || radius == null) {
            return false;
        }
        float[] results = new float[1];
        Location.distanceBetween(latitude, longitude, location.getLatitude(),
                location.getLongitude(), results);
        return results[0] <= radius;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof ProximityCondition) {
            ProximityCondition other = (ProximityCondition) o;
            return Objects.equals(latitude, other.latitude) &&
                    Objects.equals(longitude, other.longitude) &&
                    Objects.equals(radius, other.radius);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hash(latitude, longitude, radius);
    }
}
