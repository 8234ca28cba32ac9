/*
 * Callback type with one method, update, receiving an Android Location.
 */
package com.pelvera.internal;

import android.location.Location;

interface LocationListener
{
    public void update(Location location);
}
