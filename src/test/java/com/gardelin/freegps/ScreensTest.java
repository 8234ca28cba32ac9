/*
 * Drives the app's screens under Robolectric. Each test launches MainActivity through Host, opens
 * another screen with open, and feeds GPS fixes with fix. It then reads the formatted text views
 * back. open follows the lifecycle order Android uses when one activity starts another, and fix
 * runs the main looper so listeners see the fix before any assertion. The GPSInfo flags checked
 * here are static state that Host.launch resets on every launch, and After stops the service so
 * none outlives a test.
 */
package com.gardelin.freegps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.pelvera.internal.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * Replaced by each Host.launch, including the relaunch inside infoShowsFixAndStoresChoices, so
     * open always clicks on the latest main screen.
     */
    private ActivityController<MainActivity> main;

    @Before
    public void launch() {
        main = Host.launch();
    }

    @After
    public void stop() {
        Host.stop();
    }

    private static LocationManager locationManager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Altitude 100 m and accuracy 5 m are fixed here, and the feet and meters assertions depend on
     * them. Idling the main looper delivers the simulated fix to the registered listeners before
     * the caller reads any view.
     */
    private static void fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAltitude(100);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        shadowOf(locationManager()).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Clicks the main screen's button, starts the screen it asked for and stops the main screen. */
    private <T extends Activity> T open(int button, Class<T> started) {
        main.get().findViewById(button).performClick();
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(started.getName(), intent.getComponent().getClassName());
        // The main screen is paused before the new one is set up and stopped only after it. This
        // mirrors Android's order, so whichever screen ends up holding location updates is decided
        // as it would be on a device.
        main.pause();
        T screen = Robolectric.buildActivity(started, intent).setup().get();
        main.stop();
        return screen;
    }

    @Test
    public void infoShowsFixAndStoresChoices() {
        InfoActivity info = open(R.id.button3, InfoActivity.class);
        assertTrue(((RadioButton) info.findViewById(R.id.radioCustomary)).isChecked());
        fix(37.5, -122.25);
        // Decimal degrees are shown with a hemisphere letter in place of the sign: -122.25 becomes
        // W 122.25.
        assertEquals("N 37.5", text(info, R.id.latitudeTextView));
        assertEquals("W 122.25", text(info, R.id.longitudeTextView));
        // Both expected values match 3.28 feet per metre: 100 gives 328.00 and 5 gives 16.40.
        assertEquals("328.00 feet", text(info, R.id.altitudeTextView));
        assertEquals("16.40 feet", text(info, R.id.accuracyTextView));

        info.findViewById(R.id.radioMetric).performClick();
        info.findViewById(R.id.radioDegMinSec).performClick();
        // In degrees-minutes-seconds, 37.5 becomes 37:30:0, since 0.5 degree is 30 minutes.
        assertEquals("N 37:30:0", text(info, R.id.latitudeTextView));
        assertEquals("100.00 meters", text(info, R.id.altitudeTextView));

        // After a restart the main screen and the info screen use the stored choices.
        main = Host.launch();
        fix(37.81, -122.4788);
        // The default waypoint lies at 37.8202 N, as the map test's fix shows. 37.81 is 0.0102
        // degree south of it, about 1.13 km, and it is shown in metric because that choice was
        // stored before the relaunch.
        assertEquals("1.13 km", text(main.get(), R.id.distanceTextView));
        info = open(R.id.button3, InfoActivity.class);
        assertTrue(((RadioButton) info.findViewById(R.id.radioMetric)).isChecked());
        assertTrue(((RadioButton) info.findViewById(R.id.radioDegMinSec)).isChecked());
    }

    @Test
    public void mapShowsTargetAndSetsMapType() {
        GPSMapActivity map = open(R.id.button2, GPSMapActivity.class);
        assertTrue(GPSInfo.mapResponsibleForUpdates);
        assertEquals("Golden Gate Bridge", text(map, R.id.waypointTextView));
        // 0.1 degrees due south of the default waypoint.
        fix(37.7202, -122.4788);
        // 0.1 degree of latitude is about 11.1 km, which is 6.89 miles. With the target due north,
        // the bearing reads 0° N.
        assertEquals("6.89 miles", text(map, R.id.distanceTextView));
        assertEquals("0° N", text(map, R.id.bearingTextView));

        int[] radios = {R.id.radioSatellite, R.id.radioHybrid, R.id.radioTerrain, R.id.radioStandard};
        int[] types = {GoogleMap.MAP_TYPE_SATELLITE, GoogleMap.MAP_TYPE_HYBRID, GoogleMap.MAP_TYPE_TERRAIN,
                GoogleMap.MAP_TYPE_NORMAL};
        // The two arrays are paired by index. Standard comes last, so the map ends on the normal
        // type.
        for (int i = 0; i < radios.length; i++) {
            map.findViewById(radios[i]).performClick();
            assertEquals(types[i], map.map.getMapType());
        }

        map.findViewById(R.id.showAllWaypointsButton).performClick();
        map.findViewById(R.id.waypointsButton).performClick();
        assertEquals(DisplayWaypointsActivity.class.getName(),
                shadowOf(map).getNextStartedActivity().getComponent().getClassName());
        // Dismiss is expected to finish the map screen itself, not start another one.
        map.findViewById(R.id.dismiss).performClick();
        assertTrue(map.isFinishing());
    }

    @Test
    public void droppedPinOpensEditorAtThatPoint() {
        GPSMapActivity map = open(R.id.button2, GPSMapActivity.class);
        // The camera shows the whole world: a press a quarter in from the top left is 45 N, 90 W.
        View mapView = map.getFragmentManager().findFragmentById(R.id.map).getView();
        mapView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN,
                mapView.getWidth() / 4f, mapView.getHeight() / 4f, 0));
        // Advancing the looper clock by a second runs the delayed work that the held press
        // scheduled, which is what starts the waypoint editor.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent intent = shadowOf(map).getNextStartedActivity();
        WaypointActivity editor = Robolectric.buildActivity(WaypointActivity.class, intent).setup().get();
        assertEquals("Waypoint 2", text(editor, R.id.nameEditText));
        // The editor shows both coordinates as unsigned 45.0 and 90.0, and the test expects both
        // switches to be off for this point.
        assertEquals("45.0", text(editor, R.id.latitudeInputEditText));
        assertEquals("90.0", text(editor, R.id.longitudeInputEditText));
        assertFalse(((Switch) editor.findViewById(R.id.latitudeSwitch)).isChecked());
        assertFalse(((Switch) editor.findViewById(R.id.longitudeSwitch)).isChecked());
    }

    @Test
    public void interstitialKeepsUpdatesOnWhileOpen() {
        // The main screen's resume showed the first one; once closed the next one is loaded.
        main.pause().stop();
        // With the main screen stopped, no screen holds location updates, so any listener that
        // appears next belongs to the interstitial.
        assertTrue(shadowOf(locationManager()).getLocationUpdateListeners().isEmpty());
        InterstitialHelper.callInterstitialAd();
        assertTrue(GPSInfo.interstitialResponsibleForUpdates);
        assertFalse(shadowOf(locationManager()).getLocationUpdateListeners().isEmpty());
        // Running the queued main-thread work is what clears the flag and removes the listener
        // again.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(GPSInfo.interstitialResponsibleForUpdates);
        assertTrue(shadowOf(locationManager()).getLocationUpdateListeners().isEmpty());
    }
}
