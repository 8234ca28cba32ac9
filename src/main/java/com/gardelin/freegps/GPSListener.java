/*
 * Receives location fixes from the platform LocationManager, copies each into
 * GPSInfo.currentLocation and then tells GPSInfo's registered display to redraw. GPSInfo creates
 * one in initialize and starts or stops it as screens come and go.
 */
package com.gardelin.freegps;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import com.google.android.gms.location.LocationListener;

public class GPSListener implements LocationListener,
android.location.LocationListener {
	
	private LocationListener locationListener = this;

	private Context context;
	private LocationManager lManager;
	private int numberOfRequests=0;

	public GPSListener(Context newContext) {
		context = newContext;
		System.out.println("Using LocationManager");
		lManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);

	}

	public void startUpdates() {

		numberOfRequests++;
		System.out
				.println("Requesting updates with LocationManager");
		// The GPS and network providers both feed this listener, so currentLocation holds
		// whichever fix arrived last.
		lManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
				-1l, -1f, this);
		lManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
				-1l, -1f, this);

	}

	public void stopUpdates() {
			    
		// One call removes the requests for both providers.
		lManager.removeUpdates(this);

	}

	@Override
	public void onLocationChanged(Location location) {
		GPSInfo.currentLocation = location;
		// GPSInfo.listener must be set before the first fix arrives.
		GPSInfo.listener.updateDisplay();
	}

	@Override
	public void onProviderDisabled(String provider) {

	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

}
