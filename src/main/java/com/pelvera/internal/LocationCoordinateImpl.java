/*
 * Holds a latitude and longitude pair that compares by value, using Double.compare so NaN equals
 * NaN and 0.0 differs from -0.0, with a hash built from the same two values.
 */
package com.pelvera.internal;

import com.pelvera.LocationCoordinate;

import java.util.Objects;

/**
 * Immutable coordinate with value equality, so changed experience content can be told apart.
 */
class LocationCoordinateImpl implements LocationCoordinate {
    private final double latitude;
    private final double longitude;

    LocationCoordinateImpl(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public double getLatitude() {
        return latitude;
    }

    @Override
    public double getLongitude() {
        return longitude;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof LocationCoordinateImpl) {
            LocationCoordinateImpl other = (LocationCoordinateImpl) o;
            return Double.compare(latitude, other.latitude) == 0 &&
                    Double.compare(longitude, other.longitude) == 0;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Objects.hash boxes to Double, whose equals follows the same rules as Double.compare, so
        // equal coordinates always give equal hashes.
        return Objects.hash(latitude, longitude);
    }
}
