/*
 * Holds the app's shared GPS state in static fields: the latest fix, the target waypoint, the
 * waypoint list and the unit and coordinate format settings, plus helpers that turn them into
 * display strings. initialize must run once before anything else; it creates the GPSListener,
 * loads waypoints from three private files or adds a default one, loads the format settings and
 * registers the compass sensors. GPSListener writes currentLocation and calls the one registered
 * GPSDisplay, and screens start and stop updates through the five responsibility flags. Waypoint
 * changes are written straight back to the files, and the target's name goes to MainActivity's
 * preferences.
 */
package com.gardelin.freegps;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;

public class GPSInfo {

	/**
	 * Each screen sets its flag while it holds location updates; startUpdates and stopUpdates act
	 * only when all five flags are false.
	 */
	public static boolean mainResponsibleForUpdates = false;
	public static boolean mapResponsibleForUpdates = false;
	public static boolean infoResponsibleForUpdates = false;
	public static boolean displayWaypointsResponsibleForUpdates = false;
	public static boolean interstitialResponsibleForUpdates = false;

	static boolean initialized=false;
	public static Location currentLocation;
	public static Waypoint currentWaypoint;
	public static ArrayList<Waypoint> waypoints;
	private static Context context;
	public static Activity currentActivity;
	private static GPSListener gpsListener;
	public static GPSDisplay listener;
	/**
	 * Codes for currentMeasurementType, written to and read back from the measurementType file.
	 */
	public static int GPS_MEASUREMENT_CUSTOMARY = 0;
	public static int GPS_MEASUREMENT_METRIC = 1;
	/**
	 * Codes for currentDisplayType, passed straight to Location.convert, whose degree, minute and
	 * second formats use these same values 0, 1 and 2.
	 */
	public static int GPS_DISPLAY_DEG = 0;
	public static int GPS_DISPLAY_DEGMIN = 1;
	public static int GPS_DISPLAY_DEGMINSEC = 2;
	public static int currentMeasurementType = GPS_MEASUREMENT_CUSTOMARY;
	public static int currentDisplayType = GPS_DISPLAY_DEG;
	/**
	 * Waypoint handed between screens for editing or for the go-to dialog; null means none is
	 * selected.
	 */
	public static Waypoint selectedWaypointForEditing;
	private static OrientationListener orientationListener;
	private static SensorManager mSensorManager;
	private static Sensor accelerometer, magnetic_field;
	

	public GPSInfo() {
		System.out.println("Hello from GPSInfo");
	}
	
	public static void initialize(Context newContext) {
		
		// Only the first call does anything, so the contexts passed on later calls are ignored.
		if (!initialized)
		{
			context = newContext;
			gpsListener = new GPSListener(context);
			System.out.println("Initialize!");
			initialized = true;
			// The list must exist before loadWaypoints runs, since that method adds to it and
			// picks the target from it.
			waypoints = new ArrayList<Waypoint>();
			// Any failure to read or parse the files, including a first run with no files, leads
			// to the default waypoint.
			if (!loadWaypoints()) {
				System.out.println("No saved waypoints...");
				addDefaultWaypoint();
			}
			loadInfo();
			orientationListener = new OrientationListener();
			// The sensors are registered at once, before any screen calls startUpdates.
			mSensorManager = (SensorManager) context.getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
			accelerometer = mSensorManager.getDefaultSensor(
					Sensor.TYPE_ACCELEROMETER);
			magnetic_field = mSensorManager.getDefaultSensor(
					Sensor.TYPE_MAGNETIC_FIELD);
			mSensorManager.registerListener(orientationListener,accelerometer, SensorManager.SENSOR_DELAY_FASTEST);		    
			mSensorManager.registerListener(orientationListener,magnetic_field, SensorManager.SENSOR_DELAY_FASTEST);		    
			
		}
	}
	
	/**
	 * The compass sensors follow the location updates: they stop while no screen needs updates
	 * and start again with them.
	 */
	public static void startUpdates() {
		// Callers must call this before setting their own flag. Once any flag is set, later calls
		// do nothing, so a second screen doesn't request updates again.
		if (!mainResponsibleForUpdates && !mapResponsibleForUpdates && !infoResponsibleForUpdates && !displayWaypointsResponsibleForUpdates && !interstitialResponsibleForUpdates) {
			gpsListener.startUpdates();		
			mSensorManager.registerListener(orientationListener,accelerometer, SensorManager.SENSOR_DELAY_FASTEST);
			mSensorManager.registerListener(orientationListener,magnetic_field, SensorManager.SENSOR_DELAY_FASTEST);
		}
	}
	
	public static void stopUpdates() {
		// Callers clear their flag first, and updates stop only when no flag remains set.
		if (!mainResponsibleForUpdates && !mapResponsibleForUpdates && !infoResponsibleForUpdates && !displayWaypointsResponsibleForUpdates && !interstitialResponsibleForUpdates) {
			gpsListener.stopUpdates();		
			mSensorManager.unregisterListener(orientationListener);
		}
	}
	
	/**
	 * Adds a fixed waypoint at 37.8202, -122.4788, saves it and makes it the target.
	 */
	private static void addDefaultWaypoint() {
		Waypoint waypoint = new Waypoint();
		waypoint.setLatitude(37.8202);
		waypoint.setLongitude(-122.4788);
		waypoint.name = "Golden Gate Bridge";
		addWaypoint(waypoint);
		GPSInfo.setCurrentWaypoint(waypoint);
	}

	public static void setListener(GPSDisplay disp) {
		listener = disp;

	}

	/**
	 * w must not be null, because its name is printed and stored. MainActivity.mainActivity must
	 * also be set, since the name is kept in its preferences under currentWaypointTitle so that
	 * loadWaypoints can restore the target by name.
	 */
	public static void setCurrentWaypoint(Waypoint w) {
		currentWaypoint = w;
		if (listener != null)
			listener.updateDisplay();
		System.out.println("waypoint title is " + w.name);
		SharedPreferences settings = MainActivity.mainActivity.getPreferences(Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("currentWaypointTitle",w.name);
		editor.commit();
	}

	public static void addWaypoint(Waypoint w) {
		addWaypoint(w, true);
	}

	/**
	 * A waypoint already in the list, as judged by equals, is not added again, but the files are
	 * still saved. save is false while loading, so the files aren't rewritten in the middle of a
	 * read.
	 */
	static void addWaypoint(Waypoint w, boolean save) {
		if (!waypoints.contains(w)) {
			waypoints.add(w);
		}
		if (save)
			saveWaypoints();
	}

	/**
	 * The list is never left empty. If the deleted waypoint was the target, index 0 becomes the
	 * target.
	 */
	static void deleteWaypoint(Waypoint w) {
		waypoints.remove(w);
		// Refilling before the target check makes sure index 0 exists below.
		if (waypoints.size() == 0) {
			addDefaultWaypoint();
		}
		if (w.equals(currentWaypoint)) {
			setCurrentWaypoint(waypoints.get(0));
		}
		saveWaypoints();
	}
	

	/**
	 * Shows a placeholder until the first fix and assumes a target is set.
	 */
	public static String stringDistanceToCurrentWaypoint() {
		if (currentLocation == null)
			return "Finding location...";
		
		return stringFromDistance(currentLocation.distanceTo(currentWaypoint));
	}
	
	public static String stringDistanceTo(Waypoint waypoint) {
		if (currentLocation == null)
			return "Finding location...";

		return stringFromDistance(currentLocation.distanceTo(waypoint));

	}

	/**
	 * value is in meters. Below 300 m it shows feet or meters, otherwise miles or km. For example,
	 * 100 m gives "328.00 feet" or "100.00 meters", and 2000 m gives 2000*3.28/5280 = "1.24 miles"
	 * or "2.00 km". Any other unit code falls back to miles.
	 */
	static String stringFromDistance(double value) {
		DecimalFormat df = new DecimalFormat("#.00");
		double threshold = 300;
		if (GPS_MEASUREMENT_CUSTOMARY == currentMeasurementType)
			return value < threshold ? df.format(value*3.28)+ " feet" : df.format(value*3.28/5280)+ " miles";
		else if (currentMeasurementType == GPS_MEASUREMENT_METRIC)
			return value < threshold ? df.format(value) + " meters" : df.format(value/1000) + " km";
		else
			return df.format(value*3.28/5280) + " miles";
	}
	/**
	 * The bearing comes from Location.bearingTo in degrees east of true north and is shown
	 * unformatted.
	 */
	public static String stringHeadingToCurrentWaypoint() {
		if (currentWaypoint == null || currentLocation == null)
			return "Finding location...";
			return "Heading to Waypoint:" + currentLocation.bearingTo(currentWaypoint);
	}
	/**
	 * Returns 0.0 when there is no fix or no target, the same value as due north.
	 */
	public static double headingToCurrentWaypoint() {
		if (currentWaypoint == null || currentLocation == null)
			return 0.0;
			return currentLocation.bearingTo(currentWaypoint);
	}

	/**
	 * Normalises the bearing to [0, 360) and rounds it to the nearest 45° sector. For example, -30
	 * becomes 330, and 330/45 = 7.33 rounds to 7, giving "330° NW". 350/45 = 7.78 rounds to 8,
	 * which also maps to N, so the sector around 360 wraps.
	 */
	public static String stringFromBearing(float bearing) {

		while (bearing < 0)
			bearing += 360;
		while (bearing >= 360)
			bearing-= 360;
		String dir = new String();
		int bearingIndex = (int)(Math.round(bearing/45.0));
		switch (bearingIndex) {
		case 0: dir = "N"; break;
		case 1: dir = "NE"; break;
		case 2: dir = "E"; break;
		case 3: dir = "SE"; break;
		case 4: dir = "S"; break;
		case 5: dir = "SW"; break;
		case 6: dir = "W"; break;
		case 7: dir = "NW"; break;
		case 8: dir = "N"; break;
		}
		return (int)bearing + "° " + dir;
		
	}
	/**
	 * Uses the compass heading when the orientation listener has it enabled, otherwise the fix's
	 * GPS bearing, then formats it as stringFromBearing does. A fix is needed when the compass is
	 * off.
	 */
	public static String stringCurrentBearing() {
		float bearing;
		if (orientationListener.orientationEnabled)
			bearing = orientationListener.orientation;
		else if (!currentLocation.hasBearing())
			return "Unavailable";
		else
			bearing = currentLocation.getBearing();

		while (bearing < 0)
			bearing += 360;
		while (bearing >= 360)
			bearing-= 360;
		String dir = new String();
		int bearingIndex = (int)(Math.round(bearing/45.0));
		switch (bearingIndex) {
		case 0: dir = "N"; break;
		case 1: dir = "NE"; break;
		case 2: dir = "E"; break;
		case 3: dir = "SE"; break;
		case 4: dir = "S"; break;
		case 5: dir = "SW"; break;
		case 6: dir = "W"; break;
		case 7: dir = "NW"; break;
		case 8: dir = "N"; break;
		}
		return (int)bearing + "° " + dir;
	}

	/**
	 * getSpeed is in meters per second, so 10 m/s gives 10*3.28*3600/5280 = "22.36 mph" or "36.00
	 * kph". Without a speed the result is "0.0" with no unit. A fix is needed.
	 */
	public static String stringCurrentSpeed() {
		String result;
		if (!currentLocation.hasSpeed())
			result = "0.0";
		else {
			DecimalFormat df = new DecimalFormat("#.00");
			if (currentMeasurementType == GPS_MEASUREMENT_CUSTOMARY)
				result = df.format(currentLocation.getSpeed()*3.28*60*60/5280) + " mph";
			else
				result = df.format((60*60*currentLocation.getSpeed())/1000.0) + " kph";
		}
		return result;
	}

	public static String stringCurrentWaypointName() {
		return currentWaypoint.name;
	}
	/**
	 * Values at or beyond ±180 are shown as plain numbers. Otherwise a positive value is N and
	 * zero or negative is S, with the sign dropped before Location.convert formats it in the
	 * chosen style.
	 */
	public static String stringWaypointLatitude(Location waypoint) {
		if (waypoint.getLatitude() >= 180 || waypoint.getLatitude() <= -180)
			return String.valueOf(waypoint.getLatitude());
		else if (waypoint.getLatitude() > 0)
			return "N " + Location.convert(waypoint.getLatitude(),currentDisplayType);
		else
			return "S " +  Location.convert(-waypoint.getLatitude(),currentDisplayType);

	}
	/**
	 * Same scheme as the latitude: E for a positive value, W for zero or negative.
	 */
	public static String stringWaypointLongitude(Location waypoint) {
		if (waypoint.getLongitude() >= 180 || waypoint.getLongitude() <= -180)
			return String.valueOf(waypoint.getLongitude());
		else if (waypoint.getLongitude() > 0)
			return "E " + Location.convert(waypoint.getLongitude(),currentDisplayType);
		else
			return "W " +  Location.convert(-waypoint.getLongitude(),currentDisplayType);
	}
	
	/**
	 * Altitude and accuracy are in meters and use the same unit switch as distances; both need a
	 * fix.
	 */
	public static String stringAltitude() {
		return stringFromDistance(currentLocation.getAltitude());
	}
	
	public static String stringLocationAccuracy() {
		return stringFromDistance(currentLocation.getAccuracy());
	}
	
	public static double currentHeading() {
		return orientationListener.orientationEnabled ? orientationListener.orientation : currentLocation.getBearing();
		
	}

	/**
	 * Returns 0 without a fix, so sortWaypoints then keeps the current order.
	 */
	public static double distanceTo(Waypoint waypoint) {
		if (currentLocation == null)
			return 0;

		return currentLocation.distanceTo(waypoint);

	}
	
	/**
	 * Writes three parallel files, latitudes, longitudes and names, one line per waypoint in list
	 * order, and loadWaypoints pairs them by line index. Errors are printed and otherwise ignored.
	 */
	public static void saveWaypoints() {
		String filename1 = "latitudes";
		String filename2 = "longitudes";
		String filename3 = "names";
		String string1 = "";
		String string2 = "";
		String string3 = "";
		for (int i=0;i<waypoints.size();i++) {
			string1 = string1 + String.valueOf(waypoints.get(i).getLatitude()) + "\n";
			string2 = string2 + String.valueOf(waypoints.get(i).getLongitude()) + "\n";
			string3 = string3 + waypoints.get(i).name + "\n";
		}
		
        FileOutputStream outputStream;
        try {
          outputStream = context.getApplicationContext().openFileOutput(filename1, Context.MODE_PRIVATE);
          outputStream.write(string1.getBytes());
          outputStream.close();
          outputStream = context.getApplicationContext().openFileOutput(filename2, Context.MODE_PRIVATE);
          outputStream.write(string2.getBytes());
          outputStream.close();
          outputStream = context.getApplicationContext().openFileOutput(filename3, Context.MODE_PRIVATE);
          outputStream.write(string3.getBytes());
          outputStream.close();
          System.out.println("Waypoints saved");


        } catch (Exception e) {
          e.printStackTrace();
        }
       

	}

	/**
	 * Stores each setting code as decimal text in its own file for loadInfo to read back.
	 */
	public static void saveInfo() {
		String filename1 = "displayType";
		String filename2 = "measurementType";
		
        FileOutputStream outputStream;
        try {
          outputStream = context.getApplicationContext().openFileOutput(filename1, Context.MODE_PRIVATE);
          outputStream.write(String.valueOf(currentDisplayType).getBytes());
          outputStream.close();
          outputStream = context.getApplicationContext().openFileOutput(filename2, Context.MODE_PRIVATE);
          outputStream.write(String.valueOf(currentMeasurementType).getBytes());
          outputStream.close();
        } catch (Exception e) {
          e.printStackTrace();
        }
       

	}

	/**
	 * Returns false and keeps the current settings if either file can't be opened or read.
	 */
	public static boolean loadInfo() {
		boolean returnval=true;
		String filename1 = "displayType";
		String filename2 = "measurementType";
		StringBuffer string1 = new StringBuffer("");
		StringBuffer string2 = new StringBuffer("");		
		
		FileInputStream inputStream1;
		FileInputStream inputStream2;
        try {
          inputStream1 = context.getApplicationContext().openFileInput(filename1);
          inputStream2 = context.getApplicationContext().openFileInput(filename2);

		  byte[] buffer1 = new byte[1024];
		  while ((inputStream1.read(buffer1)) != -1){
		      string1.append(new String(buffer1));
		  }
		  byte[] buffer2 = new byte[1024];
		  while ((inputStream2.read(buffer2)) != -1){
		      string2.append(new String(buffer2));
		  }
		  inputStream1.close();
		  inputStream2.close();
        } catch (Exception e) {
           e.printStackTrace();
           returnval = false;
           return returnval;
        }
        // Only the first character holds the stored value
        string1.delete(1, string1.length());
        string2.delete(1, string2.length());

        currentMeasurementType = Integer.parseInt(string2.toString());
        currentDisplayType = Integer.parseInt(string1.toString());
        return returnval;

		
		
	}
	
	/**
	 * Rebuilds waypoints from the three files written by saveWaypoints, then restores the target
	 * by matching the name kept in preferences. Any exception, such as a missing file or a line
	 * that doesn't parse as a number, returns false.
	 */
	public static boolean loadWaypoints() {
		boolean returnval=true;
		String filename1 = "latitudes";
		String filename2 = "longitudes";
		String filename3 = "names";
		StringBuffer string1 = new StringBuffer("");
		StringBuffer string2 = new StringBuffer("");
		StringBuffer string3 = new StringBuffer("");
		
		
		FileInputStream inputStream1;
		FileInputStream inputStream2;
		FileInputStream inputStream3;
       try {
         inputStream1 = context.getApplicationContext().openFileInput(filename1);
         inputStream2 = context.getApplicationContext().openFileInput(filename2);
         inputStream3 = context.getApplicationContext().openFileInput(filename3);

		  byte[] buffer1 = new byte[1024];
		  int count;
		  while ((count = inputStream1.read(buffer1)) != -1){
		      string1.append(new String(buffer1, 0, count));
		  }
		  byte[] buffer2 = new byte[1024];
		  while ((count = inputStream2.read(buffer2)) != -1){
		      string2.append(new String(buffer2, 0, count));
		  }
		  byte[] buffer3 = new byte[1024];
		  while ((count = inputStream3.read(buffer3)) != -1){
		      string3.append(new String(buffer3, 0, count));
		  }

		  // Line i of each file belongs to waypoint i, and the loop runs over the latitudes.
		  String[] latitudes = string1.toString().split("\n");
		  String[] longitudes = string2.toString().split("\n");
		  String[] names = string3.toString().split("\n");
		  
		  for (int i=0;i<latitudes.length;i++) {
			  Waypoint waypoint = new Waypoint();
			  waypoint.name = names[i];
			  waypoint.setLatitude(Double.parseDouble(latitudes[i]));
			  waypoint.setLongitude(Double.parseDouble(longitudes[i]));
			  addWaypoint(waypoint,false);
		  }
          inputStream1.close();
          inputStream2.close();
          inputStream3.close();

          // This local hides the static field. If several waypoints share the stored name, the
          // last one wins; with no match, index 0 becomes the target.
          Waypoint currentWaypoint = null;
          // MainActivity.mainActivity must be set before initialize runs.
          SharedPreferences settings = MainActivity.mainActivity.getPreferences(Context.MODE_PRIVATE);
          String currentWaypointString = settings.getString("currentWaypointTitle", null);           
          System.out.println("currentWaypointString: " + currentWaypointString);
          for (Waypoint w: waypoints) {
        	  if (w.name.equals(currentWaypointString))
        	  {
        		  currentWaypoint = w;
        	  }
          }
          if (currentWaypoint == null)
        	  setCurrentWaypoint(waypoints.get(0));
          else
        	  setCurrentWaypoint(currentWaypoint);       
          
       } catch (Exception e) {
          e.printStackTrace();
          returnval = false;
          return returnval;

       }
       return returnval;
	}

}
