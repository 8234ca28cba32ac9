/*
 * Starts and stops a single Controllable, held weakly, according to location permission and
 * service lifetime. The constructor registers this object with the permission manager and the
 * service, which call back on grant, denial and shutdown. mRunning keeps start and stop from
 * repeating, and after shutdown start never runs again.
 */
package com.pelvera.internal;

import android.annotation.TargetApi;
import android.os.Build;

import java.lang.ref.WeakReference;

@TargetApi(Build.VERSION_CODES.KITKAT)
public class LocationProviderController implements Controller, LocationPermissionManager.Listener, XoneServiceShutdownListener
{
    private WeakReference<Controllable> mLocationProvider;
    private boolean mRunning = false;
    private boolean mShutdown = false;
    
    public LocationProviderController() {
        LocationPermissionManager.getInstance().addListener(this);
        XoneService.getInstance().addServiceShutdownListener(this);
    }
    
    @Override
    public void control(Controllable controllable)
    {
        // Held weakly, so the provider can be garbage collected, after which start and stop do
        // nothing to it. Without permission, starting waits for locationPermissionGranted. While
        // already running, a newly passed controllable is not started.
        mLocationProvider = new WeakReference<Controllable>(controllable);
        if (LocationPermissionManager.getInstance().hasLocationPermission()) {
            start();
        }
    }
    
    @Override
    public void locationPermissionGranted()
    {
        start();
    }
    
    @Override
    public void locationPermissionDenied()
    {
        stop();
    }
    
    @Override
    public void onServiceShutdown()
    {
        stop();
        // Set after stopping, so no later permission grant can restart the provider.
        mShutdown = true;
    }
    
    private void start()
    {
        Controllable locationProvider = null;
        if (mLocationProvider != null) {
            locationProvider = mLocationProvider.get();
        }
        
        if ((locationProvider != null) && (!mRunning) && (!mShutdown)) {
            mRunning = true;
            locationProvider.start();
        }
    }
    
    private void stop()
    {
        // mRunning is cleared even when the provider has been collected.
        if (mRunning) {
            mRunning = false;
            Controllable locationProvider = null;
            if (mLocationProvider != null) {
                locationProvider = mLocationProvider.get();
            }
            
            if (locationProvider != null) {
                locationProvider.stop();
            }
        }
    }
}
