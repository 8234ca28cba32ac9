// Stand-in for a marker on the Google Maps map stand-in, which draws none.
package com.google.android.gms.maps.model;

public final class Marker {
}
