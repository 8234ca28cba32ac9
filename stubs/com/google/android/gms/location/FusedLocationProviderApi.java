// Stand-in for Google Play services' fused location provider: hands on to Android's LocationManager.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

/**
 * Each request listens to the LocationManager provider that matches its priority, and sends each
 * fix as a LocationResult through the request's PendingIntent. A new request with the same
 * PendingIntent replaces the earlier one, as with the real provider.
 */
public class FusedLocationProviderApi {
    private final Map<PendingIntent, android.location.LocationListener> mRequests =
            new HashMap<PendingIntent, android.location.LocationListener>();

    FusedLocationProviderApi() {
    }

    public synchronized void requestLocationUpdates(final GoogleApiClient client,
            LocationRequest request, final PendingIntent callbackIntent) {
        removeLocationUpdates(client, callbackIntent);
        android.location.LocationListener listener = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                try {
                    callbackIntent.send(client.getContext(), 0, LocationResult.toIntent(location));
                } catch (PendingIntent.CanceledException e) {
                    removeLocationUpdates(client, callbackIntent);
                }
            }
        };
        String provider = request.getPriority() == LocationRequest.PRIORITY_NO_POWER
                ? LocationManager.PASSIVE_PROVIDER : LocationManager.NETWORK_PROVIDER;
        locationManager(client).requestLocationUpdates(provider, request.getMinUpdateMillis(), 0f,
                listener, Looper.getMainLooper());
        mRequests.put(callbackIntent, listener);
    }

    public synchronized void removeLocationUpdates(GoogleApiClient client, PendingIntent callbackIntent) {
        android.location.LocationListener listener = mRequests.remove(callbackIntent);
        if (listener != null) {
            locationManager(client).removeUpdates(listener);
        }
    }

    /** The newest fix any provider holds. */
    public Location getLastLocation(GoogleApiClient client) {
        LocationManager manager = locationManager(client);
        Location newest = null;
        for (String provider : manager.getAllProviders()) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        return newest;
    }

    private static LocationManager locationManager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }
}
