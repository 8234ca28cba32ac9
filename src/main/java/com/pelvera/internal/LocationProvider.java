/*
 * Contract for adding and removing LocationListeners, reading the last known Location and
 * requesting an update.
 */
package com.pelvera.internal;

import android.location.Location;

interface LocationProvider
{
    public void addListener(LocationListener listener);
    public void removeListener(LocationListener listener);
    public Location getLastKnownLocation();
    public void requestLocationUpdate();
}
