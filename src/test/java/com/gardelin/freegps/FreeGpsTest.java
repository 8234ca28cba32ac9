/*
 * Robolectric tests that drive the FreeGPS screens through their views and check GPSInfo's static
 * state. GPS fixes and sensor events go in through the shadow LocationManager and SensorManager.
 * Clicks on buttons, list rows and dialog buttons start activities or change waypoints. The tests
 * then read the shown texts, view rotations and stored waypoints. Each test launches MainActivity
 * with Host after adding fake compass sensors, and stops it afterwards; the waypoint list begins
 * with the default Golden Gate Bridge, which many assertions count on.
 */
package com.gardelin.freegps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.NavUtils;
import android.view.Menu;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.Switch;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.pelvera.internal.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class FreeGpsTest {

    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private SensorManager sensors;

    @Before
    public void launch() {
        // Added before launch so that getDefaultSensor finds an accelerometer and a magnetometer
        // when the activity registers its compass listener.
        sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        controller = Host.launch();
        main = controller.get();
    }

    @After
    public void stop() {
        Host.stop();
    }

    /**
     * Gives the fix the current clock time. Idling the main looper lets listeners and posted
     * updates run before the caller asserts on the screen.
     */
    private static void fix(double latitude, double longitude, float speed, float bearing) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setSpeed(speed);
        location.setBearing(bearing);
        location.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Sends one event with the given values to every listener on the shadow SensorManager, using
     * the sensor added in launch for that type.
     */
    private void sense(int type, float... values) {
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(type)).setValues(values).build());
    }

    /**
     * Only the name and coordinates are set. waypointsTargetAndSettingsSurviveRestart builds one
     * of these to find a reloaded waypoint with contains, which goes through Waypoint's equals.
     */
    private static Waypoint waypoint(String name, double latitude, double longitude) {
        Waypoint waypoint = new Waypoint();
        waypoint.name = name;
        waypoint.setLatitude(latitude);
        waypoint.setLongitude(longitude);
        return waypoint;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    private static void check(Activity activity, int id, boolean checked) {
        ((Switch) activity.findViewById(id)).setChecked(checked);
    }

    /** Clicks the view and starts the activity that the click asked for. */
    private static <T extends Activity> T click(Activity activity, int id, Class<T> started) {
        // Robolectric records the started intent but does not launch it. So the target class is
        // asserted, and the activity is built from that same intent and taken through setup.
        activity.findViewById(id).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(started.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(started, intent).setup().get();
    }

    private static TableRow row(DisplayWaypointsActivity list, int index) {
        // Waypoint rows sit at odd child indexes, so row 0 is child 1 and row 1 is child 3. With
        // one waypoint the table has three children.
        return (TableRow) ((TableLayout) list.findViewById(R.id.displayLinear)).getChildAt(1 + 2 * index);
    }

    /**
     * Opens the row's AlertDialog, presses the given positive, negative or neutral button, then
     * idles the looper so posted effects land before asserting.
     */
    private static void answer(DisplayWaypointsActivity list, int index, int button) {
        row(list, index).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void mainScreenShowsFixesAndHeading() {
        View splash = main.findViewById(R.id.splashScreen);
        assertEquals(View.VISIBLE, splash.getVisibility());
        assertEquals("--", text(main, R.id.headingDisplayTextView));
        // Four seconds of looper time passes the splash delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(View.GONE, splash.getVisibility());

        // 0.01 degrees due south of the default waypoint, moving east at 10 m/s.
        fix(37.8102, -122.4788, 10, 90);
        // Worked values: 10 m/s shows as 22.36 mph, and 0.01 degrees of latitude, about 1.11 km,
        // shows as .69 miles. The waypoint is due north (bearing 0) and the course is 90, so the
        // arrow reads 0 − 90 = −90.
        assertEquals("90° E", text(main, R.id.headingDisplayTextView));
        assertEquals("22.36 mph", text(main, R.id.speedDisplayTextView));
        assertEquals(".69 miles", text(main, R.id.distanceTextView));
        assertEquals("Golden Gate Bridge", text(main, R.id.currentWaypointTextView));
        assertEquals(-90, main.findViewById(R.id.imageView2).getRotation(), 0.01);

        // Flat device, magnetic north along +x: the top of the device points west.
        sense(Sensor.TYPE_ACCELEROMETER, 0, 0, 9.81f);
        for (int i = 0; i < 100; i++)
            sense(Sensor.TYPE_MAGNETIC_FIELD, 30, 0, -40);
        assertEquals("270° W", text(main, R.id.headingDisplayTextView));
        // The waypoint lies due north, so the arrow turns right as far as the dial.
        assertEquals(90, main.findViewById(R.id.imageView2).getRotation(), 0.1);
        assertEquals(90, main.findViewById(R.id.imageView1).getRotation(), 0.1);
        // With no screen left that needs updates the compass sensors stop, and they start again.
        SensorEventListener compass = ReflectionHelpers.getStaticField(GPSInfo.class, "orientationListener");
        controller.pause().stop();
        assertFalse(shadowOf(sensors).hasListener(compass));
        controller.restart().resume();
        assertTrue(shadowOf(sensors).hasListener(compass));
        // Turning on west past a full circle, 30 degrees at a time: the dial follows without swinging round.
        for (int step = 4; step <= 15; step++) {
            // The field is rotated by this angle in the device plane, keeping its vertical part.
            // For step 4 it is about (26, −15, −40), which is 30 degrees left of the 270 heading
            // above. The arrow's expected rotation therefore climbs from 120 to 450.
            double azimuth = Math.toRadians(-30 * step);
            for (int i = 0; i < 20; i++) {
                sense(Sensor.TYPE_MAGNETIC_FIELD, (float) (-30 * Math.sin(azimuth)), (float) (30 * Math.cos(azimuth)), -40);
                // The 30-degree tolerance allows up to one step of lag while readings settle. The
                // expected value keeps growing past 360, so a rotation that dropped back by a full
                // turn would fail.
                assertEquals(30 * step, main.findViewById(R.id.imageView2).getRotation(), 30);
            }
        }

        LinearLayout parent = (LinearLayout) main.findViewById(R.id.parentView);
        // Compared by identity: the ad view must be the parent's last child.
        assertTrue(parent.getChildAt(parent.getChildCount() - 1) == main.findViewById(R.id.adView));
        // A PopupMenu supplies a real Menu for onCreateOptionsMenu to fill.
        Menu menu = new PopupMenu(main, parent).getMenu();
        main.onCreateOptionsMenu(menu);
        assertNotNull(menu.findItem(R.id.action_settings));
    }

    @Test
    public void waypointListSortsHighlightsAndGoesTo() {
        GPSInfo.addWaypoint(waypoint("Home", 37.80, -122.47));
        // Home lies 0.01 degrees north of the fix, .69 miles as above, which is nearer than the
        // default, so it sorts to row 0.
        fix(37.79, -122.47, 0, 0);
        DisplayWaypointsActivity list = click(main, R.id.button1, DisplayWaypointsActivity.class);
        assertEquals("Home", ((TextView) row(list, 0).getChildAt(0)).getText().toString());
        assertEquals(".69 miles", ((TextView) row(list, 0).getChildAt(1)).getText().toString());
        // Row 1 is the default waypoint, still the target at this point, and it is the row drawn
        // grey.
        assertEquals(Color.GRAY, ((ColorDrawable) row(list, 1).getBackground()).getColor());
        // Up: Robolectric does not carry out the navigation, so the parent it goes to is checked.
        assertTrue(list.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertEquals(MainActivity.class.getName(), NavUtils.getParentActivityIntent(list).getComponent().getClassName());

        // The positive button makes the row's waypoint the target, in GPSInfo and on the main
        // screen, and closes the list.
        answer(list, 0, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Home", GPSInfo.currentWaypoint.name);
        assertEquals("Home", text(main, R.id.currentWaypointTextView));
        assertTrue(list.isFinishing());
    }

    @Test
    public void waypointEditorSavesNewWaypoint() {
        DisplayWaypointsActivity list = click(main, R.id.button1, DisplayWaypointsActivity.class);
        // A row's dialog dismissed with Back leaves Add a blank editor.
        row(list, 0).performClick();
        // Back dismisses the dialog without choosing a waypoint, so Add must open an empty editor.
        ShadowDialog.getLatestDialog().onBackPressed();
        WaypointActivity editor = click(list, R.id.button, WaypointActivity.class);
        assertEquals("", text(editor, R.id.nameEditText));
        type(editor, R.id.nameEditText, "Pier");
        // The degrees-minutes format hides the decimal field and shows the minutes fields.
        editor.findViewById(R.id.radioDegMin).performClick();
        assertEquals(View.INVISIBLE, editor.findViewById(R.id.latitudeInputEditText).getVisibility());
        assertEquals(View.VISIBLE, editor.findViewById(R.id.longitudeInputDEGMIN2).getVisibility());
        // 40° 30′ is 40.5 and 74° 15′ is 74.25. With both hemisphere switches unchecked, latitude
        // stays positive and longitude is saved negative.
        type(editor, R.id.latitudeInputDEGMIN1, "40");
        type(editor, R.id.latitudeInputDEGMIN2, "30");
        type(editor, R.id.longitudeInputDEGMIN1, "74");
        type(editor, R.id.longitudeInputDEGMIN2, "15");
        editor.findViewById(R.id.button).performClick();
        assertTrue(editor.isFinishing());
        // The new waypoint is appended after the default, which stays at index 0.
        assertEquals("Golden Gate Bridge", GPSInfo.waypoints.get(0).name);
        Waypoint saved = GPSInfo.waypoints.get(1);
        assertEquals("Pier", saved.name);
        assertEquals(40.5, saved.getLatitude(), 1e-9);
        assertEquals(-74.25, saved.getLongitude(), 1e-9);

        list.findViewById(R.id.dismissButton).performClick();
        assertTrue(list.isFinishing());
    }

    @Test
    public void currentPositionBecomesWaypoint() {
        DisplayWaypointsActivity list = click(main, R.id.button1, DisplayWaypointsActivity.class);
        // With no fix yet, the current-position button starts nothing.
        list.findViewById(R.id.button2).performClick();
        assertNull(shadowOf(list).getNextStartedActivity());

        fix(-33.8568, 151.2153, 0, 0);
        WaypointActivity editor = click(list, R.id.button2, WaypointActivity.class);
        // With one waypoint stored, the suggested name is Waypoint 2. The latitude field shows the
        // magnitude, while the saved value keeps the negative sign.
        assertEquals("Waypoint 2", text(editor, R.id.nameEditText));
        assertEquals("33.8568", text(editor, R.id.latitudeInputEditText));
        editor.findViewById(R.id.button).performClick();
        assertEquals(2, GPSInfo.waypoints.size());
        assertEquals(-33.8568, GPSInfo.waypoints.get(1).getLatitude(), 1e-9);
        assertEquals(151.2153, GPSInfo.waypoints.get(1).getLongitude(), 1e-9);
    }

    @Test
    public void waypointsTargetAndSettingsSurviveRestart() {
        GPSInfo.addWaypoint(waypoint("Home", 1.5, 2.5));
        GPSInfo.addWaypoint(waypoint("Cabin", -3.25, 4.75));
        // Over 1 KB in each file.
        for (int i = 0; i < 60; i++)
            GPSInfo.addWaypoint(waypoint("Lakeside spot number " + i, 10 + i / 7.0, 20 + i / 3.0));
        // Index 2 is Cabin, after the default and Home.
        GPSInfo.setCurrentWaypoint(GPSInfo.waypoints.get(2));
        GPSInfo.currentMeasurementType = GPSInfo.GPS_MEASUREMENT_METRIC;
        GPSInfo.currentDisplayType = GPSInfo.GPS_DISPLAY_DEGMINSEC;
        // Saved before the deletion below, so the reload also checks that the deletion was stored.
        GPSInfo.saveInfo();
        // Deleting the target, nearest first in the list, makes the next nearest the target, shown and stored.
        fix(-3.25, 4.76, 0, 0);
        DisplayWaypointsActivity list = click(main, R.id.button1, DisplayWaypointsActivity.class);
        // The negative button deletes Cabin. Home, at about 2 degrees, is then nearer than any
        // Lakeside spot or the default.
        answer(list, 0, DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Home", text(main, R.id.currentWaypointTextView));

        // Launching again reloads the stored state: 1 default + Home + Cabin + 60 spots − Cabin =
        // 62.
        main = Host.launch().get();
        assertEquals(62, GPSInfo.waypoints.size());
        assertTrue(GPSInfo.waypoints.contains(waypoint("Lakeside spot number 59", 10 + 59 / 7.0, 20 + 59 / 3.0)));
        assertEquals("Home", GPSInfo.currentWaypoint.name);
        assertEquals(1.5, GPSInfo.currentWaypoint.getLatitude(), 1e-9);
        assertEquals(2.5, GPSInfo.currentWaypoint.getLongitude(), 1e-9);
        assertEquals(GPSInfo.GPS_MEASUREMENT_METRIC, GPSInfo.currentMeasurementType);
        assertEquals(GPSInfo.GPS_DISPLAY_DEGMINSEC, GPSInfo.currentDisplayType);
        // The restored metric setting shows the 0.01-degree distance, about 1.1 km, in km.
        fix(1.5, 2.51, 0, 0);
        assertEquals("Home", text(main, R.id.currentWaypointTextView));
        assertTrue(text(main, R.id.distanceTextView).endsWith(" km"));
    }

    @Test
    public void gpsInfoStringsFollowUnits() {
        // Before any fix, the heading text is a placeholder and the numeric heading is 0.
        assertEquals("Finding location...", GPSInfo.stringHeadingToCurrentWaypoint());
        assertEquals(0, GPSInfo.headingToCurrentWaypoint(), 0);
        // 250 m shows in feet. 1830 m, just over a mile, shows as 1.14 miles.
        assertEquals("820.00 feet", GPSInfo.stringFromDistance(250));
        assertEquals("1.14 miles", GPSInfo.stringFromDistance(1830));
        // −90 normalises to 270 and reads W, while 350 still reads N, so each letter covers a
        // sector around its point.
        assertEquals("270° W", GPSInfo.stringFromBearing(-90));
        assertEquals("350° N", GPSInfo.stringFromBearing(350));
        // 10 m/s × 3.6 gives 36.00 kph.
        fix(10, 10, 10, 0);
        GPSInfo.currentMeasurementType = GPSInfo.GPS_MEASUREMENT_METRIC;
        assertEquals("250.00 meters", GPSInfo.stringFromDistance(250));
        assertEquals("1.50 km", GPSInfo.stringFromDistance(1500));
        assertEquals("36.00 kph", GPSInfo.stringCurrentSpeed());
        // Without speed the text is "0.0", and without bearing it is "Unavailable".
        GPSInfo.currentLocation.removeSpeed();
        GPSInfo.currentLocation.removeBearing();
        assertEquals("0.0", GPSInfo.stringCurrentSpeed());
        assertEquals("Unavailable", GPSInfo.stringCurrentBearing());
        GPSInfo.currentDisplayType = GPSInfo.GPS_DISPLAY_DEGMIN;
        // 0.8568 × 60 = 51.408 minutes, and the negative latitude takes S.
        assertEquals("S 33:51.408", GPSInfo.stringWaypointLatitude(waypoint("Opera", -33.8568, 0)));
    }

    @Test
    public void editorFormatsAndHemispheres() {
        WaypointActivity editor = Robolectric.buildActivity(WaypointActivity.class).setup().get();
        // A newline in the name is saved as a hyphen.
        type(editor, R.id.nameEditText, "South\nEast");
        type(editor, R.id.latitudeInputEditText, "33.5");
        type(editor, R.id.longitudeInputEditText, "151.25");
        // Checked switches mean south and east: latitude becomes −33.5 and longitude stays
        // +151.25.
        check(editor, R.id.latitudeSwitch, true);
        check(editor, R.id.longitudeSwitch, true);
        editor.findViewById(R.id.button).performClick();
        Waypoint saved = GPSInfo.waypoints.get(1);
        assertEquals("South-East", saved.name);
        assertEquals(-33.5, saved.getLatitude(), 1e-9);
        assertEquals(151.25, saved.getLongitude(), 1e-9);

        // Edit from the list prefills every format and the switches; saving in seconds changes it in place.
        DisplayWaypointsActivity list = click(main, R.id.button1, DisplayWaypointsActivity.class);
        // The neutral button opens the editor for that row. Row 1 is the new waypoint, since row 0
        // is the default, as the prefilled values show.
        answer(list, 1, DialogInterface.BUTTON_NEUTRAL);
        Intent edit = shadowOf(list).getNextStartedActivity();
        editor = Robolectric.buildActivity(WaypointActivity.class, edit).setup().get();
        assertTrue(((Switch) editor.findViewById(R.id.latitudeSwitch)).isChecked());
        assertTrue(((Switch) editor.findViewById(R.id.longitudeSwitch)).isChecked());
        // 33.5 gives 30.0 minutes and 151.25 gives 15.0 minutes, filled in every format's fields.
        assertEquals("30.0", text(editor, R.id.latitudeInputDEGMIN2));
        assertEquals("15.0", text(editor, R.id.longitudeInputDEGMINSEC2));
        editor.findViewById(R.id.radioDegMinSec).performClick();
        type(editor, R.id.latitudeInputDEGMINSEC1, "40");
        type(editor, R.id.latitudeInputDEGMINSEC2, "30");
        // 40° 30′ 45″ = 40 + 0.5 + 45/3600 = 40.5125.
        type(editor, R.id.latitudeInputDEGMINSEC3, "45");
        check(editor, R.id.latitudeSwitch, false);
        check(editor, R.id.longitudeSwitch, false);
        editor.findViewById(R.id.button).performClick();
        // The edit changes the same object: the count stays 2, the earlier saved reference sees
        // the new values, and the editing selection is cleared.
        assertEquals(2, GPSInfo.waypoints.size());
        assertEquals(40.5125, saved.getLatitude(), 1e-9);
        assertEquals(-151.25, saved.getLongitude(), 1e-9);
        assertNull(GPSInfo.selectedWaypointForEditing);
    }

    @Test
    public void emptyFieldKeepsEditorOpen() {
        WaypointActivity editor = Robolectric.buildActivity(WaypointActivity.class).setup().get();
        // Latitude is left empty, so saving must be refused.
        type(editor, R.id.longitudeInputEditText, "151.25");
        editor.findViewById(R.id.button).performClick();
        assertFalse(editor.isFinishing());
        editor.findViewById(R.id.radioDegMinSec).performClick();
        // In degrees-minutes-seconds, degrees alone for one or both coordinates are still refused.
        type(editor, R.id.longitudeInputDEGMINSEC1, "151");
        editor.findViewById(R.id.button).performClick();
        assertFalse(editor.isFinishing());
        type(editor, R.id.latitudeInputDEGMINSEC1, "33");
        editor.findViewById(R.id.button).performClick();
        assertFalse(editor.isFinishing());
        // Degrees without minutes are refused in this format too.
        editor.findViewById(R.id.radioDegMin).performClick();
        type(editor, R.id.latitudeInputDEGMIN1, "33");
        type(editor, R.id.longitudeInputDEGMIN1, "151");
        editor.findViewById(R.id.button).performClick();
        assertFalse(editor.isFinishing());
        // Only the default remains, so nothing was saved.
        assertEquals(1, GPSInfo.waypoints.size());
        editor.findViewById(R.id.dismissButton).performClick();
        assertTrue(editor.isFinishing());
    }

    @Test
    public void deletingLastWaypointBringsDefaultBack() {
        GPSInfo.addWaypoint(waypoint("Home", 37.80, -122.47));
        DisplayWaypointsActivity list = click(main, R.id.button1, DisplayWaypointsActivity.class);
        // Row 0 is the default and also the target. Deleting it makes Home the target, and
        // deleting Home, the last waypoint, brings the default back as the target and only row.
        answer(list, 0, DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Home", GPSInfo.currentWaypoint.name);
        answer(list, 0, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, GPSInfo.waypoints.size());
        assertEquals("Golden Gate Bridge", GPSInfo.currentWaypoint.name);
        assertEquals("Golden Gate Bridge", ((TextView) row(list, 0).getChildAt(0)).getText().toString());
        // Three children: the single row at child 1 and the two children around it.
        assertEquals(3, ((TableLayout) list.findViewById(R.id.displayLinear)).getChildCount());
    }
}
