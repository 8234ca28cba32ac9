/*
 * Integration tests of venue enter and exit, visits, experience content, turbo updates and opening
 * hours, run against the XoneServer stub. Before each test, ConfigManager gets the stub URL and
 * short delays, XoneManager is started, and the host is launched. Sightings are then fed to the
 * shadow LE scanner's callback and network fixes to the shadow LocationManager. Checks read the
 * enter, exit and update events the listener records, the requests the stub received, and the
 * current context. After each test, every config key the test changed is reset to the value held
 * by a newly built ConfigManager.
 */
package com.pelvera.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.pelvera.BeaconFilter;
import com.pelvera.ExperienceCallback;
import com.pelvera.ExperienceConfiguration;
import com.pelvera.ExperienceContent;
import com.pelvera.LocationContext;
import com.pelvera.LocationHours;
import com.pelvera.LocationHoursInterval;
import com.pelvera.XoneConfiguration;
import com.pelvera.XoneListener;
import com.pelvera.XoneManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import stubserver.XoneServer;

/**
 * Venues, visits, experience content, turbo updates and hours against the server stand-in, and the
 * venue rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class VenueTest {
    static final UUID XONE = UUID.fromString("f7826da6-4fa2-4e98-8024-bc5b71e0893e");
    /**
     * Static, so elapsed time keeps rising across every test in the same JVM, and no fix ever goes
     * back in time.
     */
    static long fixes;

    /**
     * Synchronized, so Host.waitFor's reads and the listener's additions need no other locking,
     * whichever threads they run on.
     */
    final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Collects every key set during a test, so stop knows which keys to reset. Each setValues call
     * passes the whole map.
     */
    final Map<String, Object> config = new HashMap<>();
    Application app;

    final XoneListener listener = new XoneListener() {
        public void onEnteredXoneLocation(final LocationContext context) {
            events.add("in " + id(context));
            // Each entered context gets an update listener that records its name at the time of
            // the update. That is how the turbo test sees the renamed venue.
            context.setUpdateListener(() -> events.add("update " + context.getLocationName()));
        }

        public void onExitedXoneLocation(LocationContext context) {
            events.add("out " + id(context));
        }
    };

    static String id(LocationContext context) {
        return ((LocationContextImpl) context).getIdentifier();
    }

    @Before
    public void launch() throws Exception {
        app = RuntimeEnvironment.getApplication();
        BluetoothAdapter.getDefaultAdapter().enable();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // There is no enter or exit delay and no event buffering. Venue exit is debounced for 1000
        // ms, and a beacon counts as gone after 1 s unseen.
        config("beaconServiceBaseUrl", Host.server(), "enterExitDelayMilliseconds", 0, "eventSendBufferSeconds", 0,
                "exitVenueDebounceDelayMilliseconds", 1000, "beaconExitThresholdSeconds", 1);
        Host.prepareService();
        // These four experience fields are what the experienceContent request later sends, in this
        // order.
        XoneManager.init(app, "KEY", new XoneConfiguration().setPrefetchExperienceContent(false)
                .setExperienceConfiguration(new ExperienceConfiguration().setAddress(true).setHours(true)
                        .setCoordinate(true).setPhotos(true)));
        Host.launch();
        XoneManager.setScanTimings(System.nanoTime(), 200, 200);
        XoneManager.locationPermissionGranted();
        XoneManager.setListener(listener);
        Host.settle();
    }

    @After
    public void stop() throws Exception {
        Host.stop();
        ConfigManager defaults = new ConfigManager();
        for (String key : config.keySet()) {
            // Each key must be a public field of ConfigManager, because its default is read from
            // that field on a new instance.
            config.put(key, ConfigManager.class.getField(key).get(defaults));
        }
        ConfigManager.getInstance().setValues(config);
    }

    void config(Object... keysAndValues) throws Exception {
        // Keys and values come in pairs; an odd count throws at i + 1. For example,
        // config("contextMaxAge", 0) adds one entry.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            config.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        ConfigManager.getInstance().setValues(config);
    }

    /** One sighting of an iBeacon with the configured UUID, through the LE scanner's callback. */
    void sight(int major, int minor) {
        // Waits until scanning has registered a callback; no sighting can be delivered before
        // that.
        Host.waitFor(() -> !scanner().getScanCallbacks().isEmpty());
        ScanCallback callback = scanner().getScanCallbacks().iterator().next();
        // The device address ends in "0" plus the minor, so minor 2 gives 00:11:22:33:55:02, and
        // each minor looks like its own device. The RSSI is -60.
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(
                "00:11:22:33:55:0" + minor), ScanRecord.parseFromBytes(BeaconScanningTest.iBeacon(XONE, major, minor)), -60, 0));
    }

    static ShadowBluetoothLeScanner scanner() {
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
    }

    /** A network fix, handed on by the fused-location stand-in to XoneService. */
    void fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(10);
        location.setTime(System.currentTimeMillis());
        // Fixes are 61 s apart on the elapsed clock: the first is at 61e9 ns, the second at 122e9
        // ns, and so on.
        location.setElapsedRealtimeNanos(++fixes * 61000000000L);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        Host.serveStarts();
    }

    void waitForEvents(String... expected) {
        // Waits for at least as many events as expected, then compares the whole list, so an extra
        // event that has already arrived fails the check.
        Host.waitFor(() -> events.size() >= expected.length);
        assertEquals(Arrays.asList(expected), events);
    }

    static List<Map<String, String>> asked(String endpoint, String text) {
        List<Map<String, String>> found = new ArrayList<>();
        for (Map<String, String> request : XoneServer.received(endpoint)) {
            // Matches on the request map's toString, so a fragment such as "\"lat\":44.4045"
            // matches any parameter that contains it.
            if (request.toString().contains(text)) {
                found.add(request);
            }
        }
        return found;
    }

    @Test
    public void beaconEntersVenueAndExitsAfterDebounceWithCurrentContext() throws Exception {
        assertNull(XoneManager.getCurrentContext());
        sight(100, 2);
        waitForEvents("in old-bookshop");
        LocationContext context = XoneManager.getCurrentContext();
        assertEquals("Old Bookshop", context.getLocationName());
        // The listing request sent on enter carries the SDK version.
        assertEquals("1.6.1", XoneServer.received("listing/old-bookshop").get(0).get("sdkVersion"));
        assertTrue(((LocationContextImpl) context).getHtml().contains("Maps and charts"));

        // Nothing sights the beacon again, so the exit comes after the 1 s threshold and the
        // debounce.
        waitForEvents("in old-bookshop", "out old-bookshop");
        assertNull(XoneManager.getCurrentContext());

        // Listing content that arrives after its region was exited enters nothing.
        config("htmlContentMaxAge", 0);
        ExecutorService web = ReflectionHelpers.getField(WebRequestManager.getInstance(), "mExecutor");
        ExecutorService held = Executors.newFixedThreadPool(1);
        CountDownLatch gate = new CountDownLatch(1);
        held.execute(() -> {
            try {
                gate.await();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        ReflectionHelpers.setField(WebRequestManager.getInstance(), "mExecutor", held);
        Object contextManager = ReflectionHelpers.getField(XoneService.getInstance(), "mContextManager");
        sight(100, 2);
        // Polls until the region is set and then cleared, so the exit is known to have happened
        // before any queued request runs.
        Host.waitFor(() -> ReflectionHelpers.getField(contextManager, "mCurrentRegionInfo") != null);
        Host.waitFor(() -> ReflectionHelpers.getField(contextManager, "mCurrentRegionInfo") == null);
        // The real executor is restored first. Opening the latch then lets the held requests run
        // on the held executor, which must finish within 10 s.
        ReflectionHelpers.setField(WebRequestManager.getInstance(), "mExecutor", web);
        gate.countDown();
        held.shutdown();
        assertTrue(held.awaitTermination(10, TimeUnit.SECONDS));
        Host.settle();
        // The late content produced no second enter; the events are the same as before.
        assertEquals(Arrays.asList("in old-bookshop", "out old-bookshop"), events);
        assertNull(XoneManager.getCurrentContext());
    }

    @Test
    public void exitIsDebouncedByResightingAndADifferentRegionExitsAtOnce() throws Exception {
        // With a 2 s threshold, the beacon counts as gone after 2 s unseen. The venue exit is
        // debounced by 1 s more.
        config("beaconExitThresholdSeconds", 2);
        BeaconScanningTest.Recorder beacons = new BeaconScanningTest.Recorder();
        XoneManager.registerBeaconListener(beacons, Arrays.asList(new BeaconFilter(XONE, 100, 2)));
        sight(100, 2);
        waitForEvents("in old-bookshop");
        // The beacon listener reports 100.2 as gone before the same beacon is sighted again.
        Host.waitFor(() -> beacons.events.contains("out 100.2"));
        long gone = System.currentTimeMillis();
        sight(100, 2);
        // Without the re-sighting the exit would come 1 s after the beacon left; with it, 3 s.
        while (System.currentTimeMillis() - gone < 2000) {
            // Keeps settling for 2 s, longer than the 1 s debounce, without any venue exit.
            Host.settle();
        }
        assertEquals(Arrays.asList("in old-bookshop"), events);

        // A different minor is another venue's region, so the old venue exits and the new one
        // enters without waiting for the debounce.
        sight(100, 1);
        waitForEvents("in old-bookshop", "out old-bookshop", "in harbour-cafe");
    }

    @Test
    public void proximityConditionWithholdsEnterUntilTheDeviceIsInside() {
        BeaconScanningTest.Recorder beacons = new BeaconScanningTest.Recorder();
        XoneManager.registerBeaconListener(beacons, Arrays.asList(new BeaconFilter(XONE, 100, 3)));
        sight(100, 3);
        Host.waitFor(() -> beacons.events.contains("out 100.3"));
        Host.settle();
        // The beacon came and went without any fix, and no enter was reported for sea-museum.
        assertTrue(events.isEmpty());

        // After a fix, a new sighting of the same beacon enters the venue.
        fix(44.4086, 8.9531);
        sight(100, 3);
        waitForEvents("in sea-museum");
    }

    @Test
    public void locationOutsideServerRadiusAsksNearbyVenuesAndInsideUsesTheCache() {
        fix(44.4045, 8.9060);
        // The first fix queries nearbyVenues with its latitude, and the lighthouse listing is
        // fetched from that answer.
        Host.waitFor(() -> !XoneServer.received("listing/lighthouse").isEmpty());
        List<Map<String, String>> nearby = asked("nearbyVenues", "\"lat\":44.4045");
        assertEquals(1, nearby.size());

        fix(44.4070, 8.9080);
        sight(100, 4);
        waitForEvents("in lighthouse");
        // The second fix is inside the radius the server returned, so no new nearbyVenues query is
        // sent. The beacon with minor 4 is resolved without lookupBeacons.
        assertTrue(asked("nearbyVenues", "\"lat\":44.407").isEmpty());
        assertTrue(asked("lookupBeacons", "minor\":4").isEmpty());
    }

    @Test
    public void staleVenuesInsideServerRadiusAreLookedUpAgain() throws Exception {
        fix(45.9760, 7.6580);
        Host.waitFor(() -> !XoneServer.received("listing/mountain-hut").isEmpty());
        assertTrue(asked("lookupBeacons", "major\":200").isEmpty());

        // With contextMaxAge at 0, the venues cached from the first fix count as stale. The next
        // fix inside the radius looks up beacons again with its own location, but sends no second
        // nearbyVenues query.
        config("contextMaxAge", 0);
        fix(45.9770, 7.6590);
        Host.waitFor(() -> !asked("lookupBeacons", "major\":200").isEmpty());
        assertTrue(asked("lookupBeacons", "major\":200").get(0).get("location").contains("45.977"));
        assertEquals(1, asked("nearbyVenues", "\"lat\":45.97").size());
    }

    @Test
    public void visitsEndWhenTheDeviceMovesAway() {
        fix(39.2238, 9.1217);
        // A second fix some way from the first ends the visit. The event batch naming the first
        // location includes androidVisitEnded.
        fix(39.2260, 9.1240);
        Host.waitFor(() -> !asked("sendEvents", "39.2238").isEmpty());
        assertTrue(asked("sendEvents", "39.2238").get(0).get("trackedEvents").contains("androidVisitEnded"));
    }

    @Test
    public void experienceContentIsLoadedForTheEnteredContext() {
        sight(100, 1);
        waitForEvents("in harbour-cafe");
        // A one-element array lets the callback hand its context out to the test.
        final LocationContext[] loaded = new LocationContext[1];
        XoneManager.getCurrentContext().loadExperienceContent(new ExperienceCallback() {
            public void onSuccess(LocationContext context) {
                loaded[0] = context;
            }

            public void onError(Exception exception) {
                throw new AssertionError(exception);
            }
        });
        Host.waitFor(() -> loaded[0] != null);
        // The callback receives the same object as the current context.
        assertSame(XoneManager.getCurrentContext(), loaded[0]);
        Map<String, String> request = XoneServer.received("experienceContent").get(0);
        assertEquals("101", request.get("xoneId"));
        assertEquals("[\"address\",\"hours\",\"coordinate\",\"photos\"]", request.get("fields"));

        ExperienceContent content = loaded[0].getExperienceContent();
        assertEquals("Molo Vecchio 12", content.getAddress());
        assertNull(content.getPhone());
        assertEquals(8.9263, content.getCoordinate().getLongitude(), 0);
        assertEquals(Host.server() + "/listing/harbour-cafe", content.getPhotos().iterator().next());
        // 25 December 2025 is a holiday in the hours the stub returns for this venue.
        assertTrue(content.getHours().isHoliday(new GregorianCalendar(2025, Calendar.DECEMBER, 25, 12, 0).getTime()));
    }

    @Test
    public void turboUpdatesChangeTheCurrentContext() {
        sight(100, 5);
        // The stub's turbo data renames the venue, so the update listener records the new name.
        waitForEvents("in fish-market", "update Fish Market and Oyster Bar");
        assertEquals("Fish Market and Oyster Bar", XoneManager.getCurrentContext().getLocationName());
        assertTrue(((LocationContextImpl) XoneManager.getCurrentContext()).getHtml().contains("Oysters until late"));
        // The first turbo request has no timestamp; the next one sends "1".
        assertNull(XoneServer.received("turbo/fish-market").get(0).get("timestamp"));
        Host.waitFor(() -> XoneServer.received("turbo/fish-market").size() > 1);
        assertEquals("1", XoneServer.received("turbo/fish-market").get(1).get("timestamp"));
    }

    @Test
    public void hoursFollowWeekdaysHolidaysAndIntervalsPastMidnight() throws Exception {
        // The day names are parsed in any case ("monday", "FRIDAY"). A holiday with no intervals
        // means closed, and 00:00 to 00:00 means open all day.
        LocationHours hours = LocationHoursParser.parseHours(new JSONObject("{\"hours\": ["
                + "{\"day\": \"monday\", \"intervals\": [{\"start\": \"07:30:00\", \"end\": \"19:00:00\"}]},"
                + "{\"day\": \"FRIDAY\", \"intervals\": [{\"start\": \"18:00:00\", \"end\": \"02:00:00\"},"
                + " {\"start\": \"07:30:00\", \"end\": \"14:00:00\"}]},"
                + "{\"day\": \"SATURDAY\", \"intervals\": [{\"start\": \"00:00:00\", \"end\": \"00:00:00\"}]}],"
                + "\"holidayHours\": [{\"date\": \"2025-12-22\", \"intervals\": []},"
                + " {\"date\": \"2025-12-28\", \"intervals\": [{\"start\": \"10:00:00\", \"end\": \"13:00:00\"}]}]}"));
        // Monday 15 December: 19:00 is still inside 07:30–19:00 and 19:01 is not, so the end
        // minute counts as open.
        assertTrue(open(hours, 2025, Calendar.DECEMBER, 15, 19, 0));
        assertFalse(open(hours, 2025, Calendar.DECEMBER, 15, 19, 1));
        // 22 December is a holiday with no intervals, so the day is closed even though it is a
        // Monday. It stays a holiday until 23:59.
        assertFalse(open(hours, 2025, Calendar.DECEMBER, 22, 12, 0));
        assertTrue(hours.isHoliday(new GregorianCalendar(2025, Calendar.DECEMBER, 22, 23, 59).getTime()));
        // On Friday 19 December, 01:30 counts as open under that Friday's 18:00–02:00 interval,
        // and 15:00 falls in neither interval.
        assertTrue(open(hours, 2025, Calendar.DECEMBER, 19, 1, 30));
        assertFalse(open(hours, 2025, Calendar.DECEMBER, 19, 15, 0));
        // The intervals come back ordered by opening hour, 7 then 18, although the JSON lists
        // 18:00 first.
        assertEquals(Arrays.asList(7, 18), Arrays.asList(
                hours.getRegularHours(LocationHours.DayOfWeek.FRIDAY).getIntervals().get(0).getOpenHour(),
                hours.getRegularHours(LocationHours.DayOfWeek.FRIDAY).getIntervals().get(1).getOpenHour()));
        // Saturday 20 December has 00:00–00:00, so it is open all day. Sunday 21 December has no
        // entry, so it is closed all day.
        assertTrue(hours.getEffectiveHours(new GregorianCalendar(2025, Calendar.DECEMBER, 20).getTime()).isOpenAllDay());
        assertTrue(hours.getEffectiveHours(new GregorianCalendar(2025, Calendar.DECEMBER, 21).getTime()).isClosedAllDay());
        // The 10:00–13:00 holiday hours on 28 December apply in place of Sunday's, which has none.
        assertTrue(open(hours, 2025, Calendar.DECEMBER, 28, 12, 0));
        assertFalse(hours.isEmpty());
        // An interval past midnight overlaps an early-morning one that opens before it closes.
        assertTrue(LocationHoursIntervalImpl.create(2, 0, 4, 0).overlaps(LocationHoursIntervalImpl.create(22, 0, 3, 0)));
    }

    /**
     * The date is open if any interval in that day's effective hours includes it. A day without
     * intervals gives false.
     */
    static boolean open(LocationHours hours, int year, int month, int day, int hour, int minute) {
        Date date = new GregorianCalendar(year, month, day, hour, minute).getTime();
        for (LocationHoursInterval interval : hours.getEffectiveHours(date).getIntervals()) {
            if (interval.includes(date)) {
                return true;
            }
        }
        return false;
    }
}
