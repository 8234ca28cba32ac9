/*
 * Pairs a latitude and longitude with a user-given name, storing both in a Location whose provider
 * is "user"; two waypoints are equal when both coordinates and the name match.
 */
package com.gardelin.freegps;

import android.location.Location;

public class Waypoint extends Location {
    public String name;

    public Waypoint() {
        super("user");
    }

    /**
     * Only latitude and longitude are copied from the given position.
     */
    public Waypoint(Location _currentPosition, String _name) {
        super("user");
        this.name = _name;
        setLatitude(_currentPosition.getLatitude());
        setLongitude(_currentPosition.getLongitude());
    }

    @Override // android.location.Location
    public boolean equals(Object other) {
        if (!(other instanceof Waypoint)) {
            return false;
        }
        Waypoint wp = (Waypoint) other;
        // Coordinates are compared with exact double equality.
        if (wp.getLatitude() == getLatitude() && wp.getLongitude() == getLongitude() && name.equals(wp.name)) {
            return true;
        }
        return false;
    }
}
