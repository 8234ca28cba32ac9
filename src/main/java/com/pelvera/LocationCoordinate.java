package com.pelvera;

/**
 * The coordinate of a location, in degrees.
 */
public interface LocationCoordinate {

	double getLatitude();

	double getLongitude();
}
