/*
 * Tracks the device location through the Google Play services fused location provider. Results are
 * delivered by a PendingIntent that starts XoneService; the service passes them back through
 * handleIntent once onConnected has registered this object. By default the request is passive
 * (no-power priority). requestLocationUpdate switches it to a balanced-accuracy request until the
 * next fix arrives, then handleIntent switches back to passive. Calls made before the client
 * connects are remembered and replayed in onConnected, and XoneService.getInstance() must be
 * non-null when the tracker is constructed.
 */
package com.pelvera.internal;

import android.app.PendingIntent;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.pelvera.internal.utilities.DebugLog;

import java.util.HashSet;
import java.util.Set;

/**
 * The Latitude / Longitude Tracker uses the Google Fused
 * Location Provider Api with different settings to monitor
 * the current location of the device once it's been started.
 */
class LatLongTracker implements IntentHandler, Controllable, LocationProvider {
    private static final String TAG = "LatLongTracker";
    /**
     * FLAG_CANCEL_CURRENT with this request code cancels any earlier PendingIntent for the same
     * service intent, so only the most recently built tracker's intent stays valid.
     */
    private static final int LATLONG_REQUEST_CODE = 222;

    /**
     * Set when an update is requested before the client has connected; onConnected checks it and
     * replays the request.
     */
    private boolean mHasPendingLocationUpdateRequest;
    /**
     * True from the switch to the active request until the next location arrives in handleIntent.
     */
    private boolean mIsActivelyTrackingLocation;
    /**
     * Set only in onConnected and cleared by onConnectionSuspended and stop; it gates every
     * fused-API call.
     */
    private boolean mConnected = false;
    /**
     * Holds the newest fix by timestamp, taken from either getLastLocation or a delivered update.
     */
    private Location mLastLocation;
    private PendingIntent mPendingIntent;
    private GoogleApiClient mApiClient;
    /**
     * A HashSet, so adding the same listener twice keeps one entry and notification order is
     * unspecified.
     */
    private Set<LocationListener> mListeners;

    public LatLongTracker() {
        // Location results are delivered to the service through this pending intent
        Intent intent = new Intent(XoneService.getInstance(), XoneService.getInstance().getClass());
        mPendingIntent =
                PendingIntent.getService(
                        XoneService.getInstance(),
                        LATLONG_REQUEST_CODE,
                        intent,
                        PendingIntent.FLAG_CANCEL_CURRENT
                );
        mIsActivelyTrackingLocation = false;
        mListeners = new HashSet<LocationListener>();
    }

    /**
     * Starts passive tracking when possible.
     */
    @Override
    public void start() {
        // Without Play services no client is built and mConnected stays false, so
        // requestLocationUpdate only sets the pending flag.
        if (!isGooglePlayServicesAvailable()) {
            return;
        }

        // Don't start twice.
        if (mConnected) {
            return;
        }

        // Captured because inside the anonymous callbacks "this" refers to the callback object,
        // not the tracker.
        final LatLongTracker tracker = this;

        DebugLog.i(TAG, "Starting LatLongTracker");

        mApiClient = new GoogleApiClient.Builder(XoneService.getInstance())
                .addApi(LocationServices.API)
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {

                    /**
                     * Once we know we have connection to the service
                     * we can register ourselves as an intent handler
                     * and start tracking the passive location.
                     */
                    @Override
                    public void onConnected(Bundle bundle) {
                        // Drops a connection that completes after stop has cleared the client or
                        // after the service is gone.
                        if (mApiClient == null || XoneService.getInstance() == null) {
                            return;
                        }

                        mConnected = true;

                        XoneService.getInstance().registerIntentHandler(tracker);
                        LocationServices.FusedLocationApi.requestLocationUpdates(
                                mApiClient,
                                getPassiveLocationRequest(),
                                mPendingIntent
                        );
                        // Replays an active request that arrived before the connection was ready;
                        // requestLocationUpdate clears the flag.
                        if (mHasPendingLocationUpdateRequest) {
                            DebugLog.i(TAG, "Pending Location Update Request");
                            requestLocationUpdate();
                        }
                    }

                    @Override
                    public void onConnectionSuspended(int cause) {
                        // Clearing active mode here means an active request made before the
                        // suspension is not resumed; intents are ignored until onConnected runs
                        // again.
                        mConnected = false;
                        mIsActivelyTrackingLocation = false;

                        if (XoneService.getInstance() != null) {
                            XoneService.getInstance().unregisterIntentHandler(tracker);
                        }
                    }
                }).addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(ConnectionResult result) {
                        // Failure is only logged; no retry is scheduled here.
                        int errorCode = result.getErrorCode();
                        DebugLog.e(TAG, "Connection to Google Play services failed with error code " + errorCode);
                    }
                })
                .build();
        mApiClient.connect();
    }

    /**
     * Stops tracking and allows the caller to cleanup
     */
    @Override
    public void stop() {
        DebugLog.i(TAG, "Stopping LatLongTracker");

        if (mApiClient != null) {
            // Updates are removed and the handler unregistered only when connected, because
            // nothing was registered before onConnected.
            if (mConnected) {
                LocationServices.FusedLocationApi.removeLocationUpdates(mApiClient, mPendingIntent);
                if (XoneService.getInstance() != null) {
                    XoneService.getInstance().unregisterIntentHandler(this);
                }
            }
            mApiClient.disconnect();
            // Nulling the client makes a late onConnected return early at its null check.
            mApiClient = null;
            mConnected = false;
        }
    }

    @Override
    public Location getLastKnownLocation() {
        Location loc = null;
        // Queries the fused provider only while connected, and keeps the cached fix unless the new
        // one is strictly newer: for example, with a cached time of 1000 and a fused time of 900,
        // the cached fix is kept. The cached value is returned even while disconnected, and null
        // is returned if no fix was ever seen.
        if (mConnected && mApiClient != null) {
            loc = LocationServices.FusedLocationApi.getLastLocation(mApiClient);
        }
        if (loc != null) {
            if (mLastLocation == null || loc.getTime() > mLastLocation.getTime()) {
                mLastLocation = loc;
            }
        }
        return mLastLocation;
    }

    /**
     * Request a high precision location update. This method will switch our internal state to an
     * active location tracker until the next location update is received. This should only be
     * called when we truly need an updated user location.
     */
    @Override
    public void requestLocationUpdate() {
        if (mApiClient != null && mConnected) {
            mHasPendingLocationUpdateRequest = false;

            // While already in active mode a repeated call does nothing more, so at most one
            // active request is outstanding.
            if (!mIsActivelyTrackingLocation) {
                mIsActivelyTrackingLocation = true;
                DebugLog.i(TAG, "Switching to Active Lat Long tracking mode");

                LocationServices.FusedLocationApi.requestLocationUpdates(
                        mApiClient,
                        getActiveLocationRequest(),
                        mPendingIntent
                );
            }
        } else {
            // Deferred until onConnected; repeated calls while disconnected collapse into this
            // single flag.
            mHasPendingLocationUpdateRequest = true;
        }
    }

    /**
     * @param listener the listener to add
     */
    @Override
    public void addListener(LocationListener listener) {
        mListeners.add(listener);
    }

    /**
     * @param listener the listener to remove
     */
    @Override
    public void removeListener(LocationListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Handles location results delivered through the pending intent.
     */
    @Override
    public void handleIntent(Intent intent) {
        // Intents that arrive while disconnected are ignored, and intents without a LocationResult
        // leave the location null and change nothing.
        if (!mConnected || mApiClient == null) {
            return;
        }

        Location location = null;
        if (LocationResult.hasResult(intent)) {
            LocationResult result = LocationResult.extractResult(intent);
            location = result.getLastLocation();
        }

        if (location != null) {
            DebugLog.i(TAG, "Received location update: " + location);
            if (mLastLocation == null || location.getTime() > mLastLocation.getTime()) {
                mLastLocation = location;
            }
            // Listeners receive every delivered location, even one older than mLastLocation.
            updateListeners(location);

            if (mIsActivelyTrackingLocation) {
                mIsActivelyTrackingLocation = false;
                DebugLog.i(TAG, "Switching to Passive Lat Long tracking mode");
                // Registering the passive request on the same PendingIntent replaces the active
                // request, so one fix ends active mode.
                LocationServices.FusedLocationApi.requestLocationUpdates(
                        mApiClient,
                        getPassiveLocationRequest(),
                        mPendingIntent
                );
            }
        }
    }

    private boolean isGooglePlayServicesAvailable() {
        boolean playServicesAvailable = false;
        // Availability is checked against the XoneService context, which must already exist.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(XoneService.getInstance());

        if (resultCode == ConnectionResult.SUCCESS) {
            playServicesAvailable = true;
        } else {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                DebugLog.e(TAG, "Google Play Services reported a recoverable error");
            } else {
                DebugLog.e(TAG, "This device is not supported.");
            }
        }

        return playServicesAvailable;
    }

    /**
     * Returns a LocationRequest suitable for passive location
     * tracking.
     */
    private LocationRequest getPassiveLocationRequest() {
        LocationRequest locationRequest = new LocationRequest();
        // Passive mode (PRIORITY_NO_POWER) only receives fixes that other apps trigger; the
        // fastest interval caps how often they are delivered.
        locationRequest.setFastestInterval(ConfigManager.getInstance().locationRequestIntervalMilliseconds);
        locationRequest.setPriority(LocationRequest.PRIORITY_NO_POWER);

        return locationRequest;
    }

    /**
     * Returns a LocationRequest suitable for active location
     * tracking.
     */
    private LocationRequest getActiveLocationRequest() {
        LocationRequest locationRequest = new LocationRequest();
        // Active mode asks for fixes at the configured interval, bounded below by the configured
        // fastest interval, at balanced accuracy.
        locationRequest.setInterval(ConfigManager.getInstance().locationRequestIntervalMilliseconds);
        locationRequest.setFastestInterval(ConfigManager.getInstance().locationRequestFastestIntervalMilliseconds);
        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        return locationRequest;
    }

    private void updateListeners(Location location) {
        // A listener must not add or remove listeners from inside update, because the HashSet
        // iterator would throw ConcurrentModificationException.
        for (LocationListener listener : mListeners) {
            listener.update(location);
        }
    }
}
