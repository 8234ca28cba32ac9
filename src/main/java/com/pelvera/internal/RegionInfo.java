package com.pelvera.internal;

import java.util.Objects;

/**
 * The beacon region a beacon belongs to, as the venue cache knows it. Equality is by value, since
 * every lookup builds a new instance and a re-sighted region must not count as a different one.
 */
class RegionInfo {
    String identifier;
    Beacon beaconRegion;
    ProximityCondition proximityCondition;

    @Override
    public boolean equals(Object o) {
        if (o instanceof RegionInfo) {
            RegionInfo other = (RegionInfo) o;
            return Objects.equals(identifier, other.identifier) &&
                    Objects.equals(beaconRegion, other.beaconRegion) &&
                    Objects.equals(proximityCondition, other.proximityCondition);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hash(identifier, beaconRegion, proximityCondition);
    }

    @Override
    public String toString() {
        return identifier + " (" + beaconRegion + ")";
    }
}
