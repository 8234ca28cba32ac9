/*
 * Shows the latitude, longitude, altitude and accuracy of GPSInfo.currentLocation, with two radio
 * groups for the units and the coordinate format. onCreate checks the buttons that match the
 * choices GPSInfo holds. settingsChanged writes the tapped choice back, saves it and redraws, so
 * the strings are formatted with the new setting. Location updates follow the map screen's
 * pattern, using infoResponsibleForUpdates.
 */
package com.gardelin.freegps;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

/**
 * Shows the current position, altitude and accuracy, and lets the user choose the units and the
 * coordinate format, which GPSInfo stores.
 */
public class InfoActivity extends Activity implements GPSDisplay {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_info);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		RadioGroup measurement = (RadioGroup) findViewById(R.id.radioGroupMeasurement);
		// Any value other than metric checks the customary button.
		if (GPSInfo.currentMeasurementType == GPSInfo.GPS_MEASUREMENT_METRIC)
			measurement.check(R.id.radioMetric);
		else
			measurement.check(R.id.radioCustomary);

		RadioGroup display = (RadioGroup) findViewById(R.id.radioGroupDisplay);
		// A display type that is neither degrees-minutes-seconds nor degrees-minutes checks the
		// plain degrees button.
		if (GPSInfo.currentDisplayType == GPSInfo.GPS_DISPLAY_DEGMINSEC)
			display.check(R.id.radioDegMinSec);
		else if (GPSInfo.currentDisplayType == GPSInfo.GPS_DISPLAY_DEGMIN)
			display.check(R.id.radioDegMin);
		else
			display.check(R.id.radioDeg);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Listener, start and flag follow the same order as on the map screen. The final
		// updateDisplay fills the fields at once when a location is already known.
		GPSInfo.setListener(this);
		GPSInfo.startUpdates();
		GPSInfo.infoResponsibleForUpdates = true;
		updateDisplay();
	}

	@Override
	public void onStop() {
		super.onStop();
		GPSInfo.infoResponsibleForUpdates = false;
		GPSInfo.stopUpdates();
	}

	/**
	 * onClick of every radio button in both groups: stores the tapped choice and redraws.
	 */
	public void settingsChanged(View view) {
		switch (view.getId()) {
		case R.id.radioCustomary: GPSInfo.currentMeasurementType = GPSInfo.GPS_MEASUREMENT_CUSTOMARY; break;
		case R.id.radioMetric: GPSInfo.currentMeasurementType = GPSInfo.GPS_MEASUREMENT_METRIC; break;
		case R.id.radioDeg: GPSInfo.currentDisplayType = GPSInfo.GPS_DISPLAY_DEG; break;
		case R.id.radioDegMin: GPSInfo.currentDisplayType = GPSInfo.GPS_DISPLAY_DEGMIN; break;
		case R.id.radioDegMinSec: GPSInfo.currentDisplayType = GPSInfo.GPS_DISPLAY_DEGMINSEC; break;
		}
		// saveInfo runs on every tap, including one whose id matched no case.
		GPSInfo.saveInfo();
		updateDisplay();
	}

	@Override
	public void updateDisplay() {
		// With no fix the fields keep whatever they showed before. A change of units or format
		// therefore becomes visible only once a location exists.
		if (GPSInfo.currentLocation == null)
			return;

		TextView latitudeTextView = (TextView) findViewById(R.id.latitudeTextView);
		latitudeTextView.setText(GPSInfo.stringWaypointLatitude(GPSInfo.currentLocation));
		TextView longitudeTextView = (TextView) findViewById(R.id.longitudeTextView);
		longitudeTextView.setText(GPSInfo.stringWaypointLongitude(GPSInfo.currentLocation));
		TextView altitudeTextView = (TextView) findViewById(R.id.altitudeTextView);
		altitudeTextView.setText(GPSInfo.stringAltitude());
		TextView accuracyTextView = (TextView) findViewById(R.id.accuracyTextView);
		accuracyTextView.setText(GPSInfo.stringLocationAccuracy());
	}

}
