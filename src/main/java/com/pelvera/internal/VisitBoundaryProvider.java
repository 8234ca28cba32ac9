package com.pelvera.internal;

import android.location.Location;

/**
 * Interface which determines how close locations that occur after a user's initial location must
 * be, in order to be grouped with that initial location in the same Visit.
 */
public interface VisitBoundaryProvider {
    /**
     * Returns the cutoff distance between a start location and subsequent location updates, after
     * which the subsequent location update will not be grouped with the initial location in the
     * same visit, but will instead start a new visit.
     *
     * @param startLocation The initial location of the visit.
     * @return The cutoff distance in meters between subsequent locations and the visit start
     * location.
     */
    public float getBoundaryMeters(Location startLocation);
}
