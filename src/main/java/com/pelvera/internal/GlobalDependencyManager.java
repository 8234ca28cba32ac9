/*
 * Builds one LatLongTracker, hands it to a LocationProviderController, and then returns that same
 * tracker to every caller that asks for the location provider.
 */
package com.pelvera.internal;

/**
 * Maintains global dependencies, to help break singleton dependencies.
 */
class GlobalDependencyManager implements GlobalDependencyProvider {
    private LocationProviderController mLocationProviderController;
    private LatLongTracker mLatLongTracker;

    public GlobalDependencyManager() {
        mLatLongTracker = new LatLongTracker();
        mLocationProviderController = new LocationProviderController();
        mLocationProviderController.control(mLatLongTracker);
    }

    @Override
    public LocationProvider getLocationProvider() {
        return mLatLongTracker;
    }
}
