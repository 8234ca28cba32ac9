/*
 * Shows a map with a marker for every waypoint in GPSInfo.waypoints and one for the current
 * position, plus text views for the target's name, distance and bearing. onResume makes this
 * activity the GPSInfo listener, starts updates, raises mapResponsibleForUpdates and draws once.
 * onStop lowers the flag and stops updates. updateDisplay clears and rebuilds all markers on each
 * call. A long press hands a new Waypoint to WaypointActivity through
 * GPSInfo.selectedWaypointForEditing.
 */
package com.gardelin.freegps;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.OnMapLongClickListener;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Shows the waypoints and the current position on a map, with the target's name, distance and
 * bearing. A long press on the map drops a pin that opens the waypoint editor.
 */
public class GPSMapActivity extends Activity implements GPSDisplay, OnMapLongClickListener {

	GoogleMap map;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gpsmap);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// Every handler below uses map without a null check, so it must be set here before any of
		// them can run.
		map = ((MapFragment) getFragmentManager().findFragmentById(R.id.map)).getMap();
		// Long presses on the map now reach onMapLongClick.
		map.setOnMapLongClickListener(this);

		// The banner sits last in parentView, as on the main screen.
		AdView adView = (AdView) findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder()
				.addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
				.build();
		adView.loadAd(adRequest);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The flag is raised after startUpdates, the same order the interstitial listener keeps.
		// The closing updateDisplay draws the state GPSInfo already holds without waiting for a
		// callback.
		GPSInfo.setListener(this);
		GPSInfo.startUpdates();
		GPSInfo.mapResponsibleForUpdates = true;
		updateDisplay();
	}

	@Override
	public void onStop() {
		super.onStop();
		// This mirrors onResume in reverse: the flag is lowered first, then updates are stopped.
		GPSInfo.mapResponsibleForUpdates = false;
		GPSInfo.stopUpdates();
	}

	/**
	 * onClick of the four map type radio buttons.
	 */
	public void mapTypeChanged(View view) {
		// An id that is not one of the four cases leaves the map type unchanged.
		switch (view.getId()) {
		case R.id.radioStandard: map.setMapType(GoogleMap.MAP_TYPE_NORMAL); break;
		case R.id.radioSatellite: map.setMapType(GoogleMap.MAP_TYPE_SATELLITE); break;
		case R.id.radioHybrid: map.setMapType(GoogleMap.MAP_TYPE_HYBRID); break;
		case R.id.radioTerrain: map.setMapType(GoogleMap.MAP_TYPE_TERRAIN); break;
		}
	}

	public void showWaypoints(View view) {
		Intent intent = new Intent(this, DisplayWaypointsActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(intent);
	}

	public void showAllWaypoints(View view) {
		LatLngBounds.Builder builder = new LatLngBounds.Builder();
		for (Waypoint w : GPSInfo.waypoints)
			builder.include(new LatLng(w.getLatitude(), w.getLongitude()));
		// The 50 is the padding in pixels kept around the bounds, so the outermost markers do not
		// sit on the map's edge.
		map.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 50));
	}

	/**
	 * Opens the editor prefilled with the pressed point, named as makeCurrentPositionWaypoint
	 * names the current position.
	 */
	@Override
	public void onMapLongClick(LatLng point) {
		Waypoint pin = new Waypoint();
		pin.setLatitude(point.latitude);
		pin.setLongitude(point.longitude);
		// The name counts the stored waypoints. With 3 in GPSInfo.waypoints the pin is named
		// "Waypoint 4". The pin is not added to the list here; it is only prepared for editing.
		pin.name = "Waypoint " + (GPSInfo.waypoints.size() + 1);
		// The pin reaches the editor through this shared static field, not through the intent.
		GPSInfo.selectedWaypointForEditing = pin;
		Intent intent = new Intent(this, WaypointActivity.class);
		startActivity(intent);
	}

	public void dismiss(View button) {
		finish();
	}

	@Override
	public void updateDisplay() {
		// clear also removes the current-position marker, so each call rebuilds every marker from
		// GPSInfo. Repeated calls therefore never stack duplicates.
		map.clear();
		for (Waypoint w : GPSInfo.waypoints)
			map.addMarker(new MarkerOptions().position(new LatLng(w.getLatitude(), w.getLongitude())).title(w.name));

		TextView waypointTextView = (TextView) findViewById(R.id.waypointTextView);
		// Name and distance are written even before there is a fix.
		waypointTextView.setText(GPSInfo.stringCurrentWaypointName());
		TextView distanceTextView = (TextView) findViewById(R.id.distanceTextView);
		distanceTextView.setText(GPSInfo.stringDistanceToCurrentWaypoint());
		// The bearing needs a fix; until then it keeps its layout text.
		if (GPSInfo.currentLocation == null)
			return;

		map.addMarker(new MarkerOptions().position(new LatLng(GPSInfo.currentLocation.getLatitude(),
				GPSInfo.currentLocation.getLongitude())).title(getString(R.string.current_position)));
		TextView bearingTextView = (TextView) findViewById(R.id.bearingTextView);
		// The heading is narrowed to float before it is formatted.
		bearingTextView.setText(GPSInfo.stringFromBearing((float) GPSInfo.headingToCurrentWaypoint()));
	}

}
