/*
 * Checks the SDK's core against the stub server: init and the sticky restart, and sending queued
 * events while applying the config and disable answers that come back. It also covers opt-out and
 * opt-in, config listeners and reload from disk, queue retry and capping, soft disable, and the
 * disk-backed cache. XoneServer.control sets how the stub answers, and XoneServer.received lists
 * each endpoint's requests. sent and queued turn those requests and the local queue into "name
 * params" strings for assertions. tearDown resets the stub, restores the ConfigManager fields
 * tests change, opts back in if a test left the SDK opted out, and stops the service.
 */
package com.pelvera.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.pelvera.LocationContext;
import com.pelvera.XoneListener;
import com.pelvera.XoneManager;
import com.pelvera.internal.utilities.Json;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import stubserver.XoneServer;

/** Init, telemetry and server control, opt-out / opt-in, and the rules under them. */
@RunWith(RobolectricTestRunner.class)
public class SdkCoreTest {
    Application app;
    /**
     * The service's preferences, where a soft disable is stored under SOFT_DISABLED.
     */
    SharedPreferences servicePrefs;

    @Before
    public void setUp() {
        Host.server();
        app = RuntimeEnvironment.getApplication();
        servicePrefs = app.getSharedPreferences("com.pelvera.xoneservice", Context.MODE_PRIVATE);
        XoneServer.received("sendEvents").clear();
        XoneServer.received("checkSoftDisable").clear();
    }

    @After
    public void tearDown() throws Exception {
        // An empty control object puts the stub back to its plain answers.
        XoneServer.control(new JSONObject());
        ConfigManager config = ConfigManager.getInstance();
        config.beaconServiceBasePath = "/xone/";
        config.maxTrackedEventsToRecord = 100;
        config.maxListingPreload = 2;
        config.configVersion = null;
        // Opting back in and serving the start leaves the next test with an opted-in SDK.
        if (!XoneManager.isOptedIn(app)) {
            XoneManager.optIn(app);
            Host.serveStarts();
        }
        Host.stop();
    }

    static List<String> names(JSONArray items) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            // An item with no params object prints as "null"; a recorded event with no params
            // prints as "{}".
            names.add(item.optString("name") + " " + item.optJSONObject("params"));
        }
        return names;
    }

    /** The events the server stand-in received, as "name params". */
    static String sent() {
        List<String> names = new ArrayList<>();
        for (String endpoint : new String[] {"sendEvents", "checkSoftDisable"}) {
            for (Map<String, String> request : XoneServer.received(endpoint)) {
                try {
                    // Each request's trackedEvents parameter holds the JSON array of events it
                    // carried.
                    names.addAll(names(new JSONArray(request.get("trackedEvents"))));
                } catch (JSONException e) {
                    throw new AssertionError(e);
                }
            }
        }
        return names.toString();
    }

    /** The queued events, left queued. */
    static List<String> queued() {
        JSONArray items = TrackedEventsManager.getInstance().fetchItemsToSend();
        // Handing the fetched items back as failed leaves the queue as it was, so reading it
        // neither sends nor loses anything.
        TrackedEventsManager.getInstance().itemsFailedToSend(items);
        return names(items);
    }

    /** The OS restarts the sticky service with no intent. */
    static void restartSticky() {
        Host.service.destroy();
        Host.waitFor(() -> XoneService.getInstance() == null);
        // A null intent is how Android restarts a sticky service; 2 is the new start id.
        Host.prepareService().onStartCommand(null, 0, 2);
        Host.settle();
    }

    static void sendQueued() {
        XoneService.runOnServiceThread(() -> TrackedEventsManager.getInstance().sendItems());
        Host.settle();
    }

    @Test
    public void initStartsTheServiceQueuesSdkInitAndRestartsFromSavedSettings() {
        Host.launch();
        assertNotNull(XoneService.getInstance());
        Host.waitFor(() -> sent().contains("experienceFields"));
        assertTrue(queued().toString().contains("sdkInit {\"willRedeliverEnterOnListenerChange\":false"));

        restartSticky();
        // Splitting gives one more part than there are occurrences, so 3 parts mean the marker was
        // sent twice: once after launch and once after the restart.
        Host.waitFor(() -> sent().split("experienceFields").length == 3); // sent twice

        // Without Bluetooth LE, the SDK reports itself as unsupported.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        assertFalse(XoneManager.isSupported(app));
    }

    @Test
    public void eventsAndMetricsReachTheServerWhoseConfigAndDisableTakeEffect() throws Exception {
        Host.launch();
        XoneServer.control(new JSONObject("{\"config\":{\"configVersion\":\"v2\"}}"));
        sendQueued();
        Host.waitFor(() -> "v2".equals(ConfigManager.getInstance().configVersion));
        Map<String, String> request = XoneServer.received("sendEvents").stream()
                .filter(r -> r.get("trackedEvents").contains("sdkInit")).findFirst().get();
        // The request that carried sdkInit also carried metrics, with at least one service-thread
        // task counted.
        assertTrue(new JSONObject(request.get("metrics")).getJSONObject("serviceThreadTask").getInt("count") > 0);

        // The stub's disable answer to the next send becomes a hard opt-out. serveStarts then
        // carries out the stopService that results.
        XoneServer.control(new JSONObject("{\"disable\":true}"));
        new TrackedEvent("appOpen").record(true);
        Host.waitFor(() -> !XoneManager.isOptedIn(app));
        Host.serveStarts();
        Host.waitFor(() -> sent().contains("disable {\"reason\":\"hard\"}"));
        List<Map<String, String>> requests = XoneServer.received("sendEvents");
        // The last request still carries v2, so the config version survives the disable.
        assertEquals("v2", requests.get(requests.size() - 1).get("configVersion"));
    }

    @Test
    public void optOutStopsTheServiceAndOptInStartsIt() {
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false); // as Android does
        Host.launch();
        XoneManager.optOut(app);
        Host.serveStarts();
        assertNull(XoneService.getInstance());
        assertFalse(XoneManager.isOptedIn(app));
        // The opt-out is stored as DISABLED in the manager's preferences, separate from the
        // service's.
        assertTrue(app.getSharedPreferences("com.pelvera.xonemanager", Context.MODE_PRIVATE).getBoolean("DISABLED", false));
        Host.waitFor(() -> sent().contains("disable {\"reason\":\"hard\"}"));
        XoneListener listener = new XoneListener() {
            public void onEnteredXoneLocation(LocationContext context) {
            }

            public void onExitedXoneLocation(LocationContext context) {
            }
        };
        // A listener set while opted out is handed to the service that optIn starts.
        XoneManager.setListener(listener);
        XoneManager.optIn(app);
        Host.serveStarts();
        assertTrue(XoneManager.isOptedIn(app));
        assertSame(listener, XoneService.getInstance().getListener());
        assertTrue(queued().contains("enable {\"reason\":\"hard\"}"));
    }

    @Test
    public void configIsAppliedWithOldValuesToListenersAndReloadedFromDisk() throws Exception {
        Host.prepareService();
        List<String> changes = Collections.synchronizedList(new ArrayList<>());
        // Records each change as the old maxListingPreload, then ">", then the new one.
        ConfigManager.ConfigListener listener = (now, old) -> changes.add(old.maxListingPreload + ">" + now.maxListingPreload);
        ConfigManager.getInstance().addListener(listener);
        // Traced from the default of 2: this update gives 2>4, and the unknown key is ignored.
        // "many" is not a number, so no change is reported. setValues gives 4>9, and reloading
        // from disk gives 9>4, because the disk holds what updateConfig saved, not the setValues
        // value.
        ConfigManagerHelper.updateConfig(new JSONObject("{\"maxListingPreload\":4,\"noSuchKey\":1}"));
        ConfigManagerHelper.updateConfig(new JSONObject("{\"maxListingPreload\":\"many\"}"));
        ConfigManager.getInstance().setValues(Map.of("maxListingPreload", 9));
        ConfigManagerHelper.loadConfigManagerFromDisk();
        ConfigManager.getInstance().removeListener(listener);
        assertEquals("[2>4, 4>9, 9>4]", changes.toString());
        assertEquals(4, ConfigManager.getInstance().maxListingPreload);
    }

    @Test
    public void itemsAreRequeuedWhenASendFailsOrIsRejected() throws Exception {
        Host.launch();
        // Empties the queue so that only the events this test records are in it.
        TrackedEventsManager.getInstance().fetchItemsToSend();
        // With the base path pointed at /missing/, the send fails, and the test then expects
        // "lost" back in the queue.
        ConfigManager.getInstance().beaconServiceBasePath = "/missing/";
        new TrackedEvent("lost").record(true);
        Host.waitFor(() -> queued().toString().contains("lost"));

        ConfigManager.getInstance().beaconServiceBasePath = "/xone/";
        // Now the request reaches the stub, which rejects the events, so they appear in sent yet
        // stay queued.
        XoneServer.control(new JSONObject("{\"rejectedEvents\":true}"));
        sendQueued();
        Host.waitFor(() -> sent().contains("lost") && queued().toString().contains("lost"));
    }

    @Test
    public void queueKeepsTheNewestItemsUpToItsCapInMemoryAndOnDisk() throws Exception {
        Host.launch();
        TrackedEventsManager.getInstance().fetchItemsToSend();
        // A cap of 2 for a, b and c keeps b and c, the newest two.
        ConfigManager.getInstance().maxTrackedEventsToRecord = 2;
        for (String name : new String[] {"a", "b", "c"}) {
            new TrackedEvent(name).record();
        }
        Host.settle();
        // Returning an older item as failed into a full queue drops that item instead of one
        // already queued.
        TrackedEventsManager.getInstance().itemsFailedToSend(new JSONArray("[{\"name\":\"old\"}]"));
        assertEquals("[b {}, c {}]", queued().toString());
        Host.settle();
        // The queue's file is a private field, read by reflection to check what was saved.
        Field file = TrackedItemManager.class.getDeclaredField("mFile");
        file.setAccessible(true);
        String onDisk = new DiskManager().readFile((File) file.get(TrackedEventsManager.getInstance()));
        assertEquals("[b {}, c {}]", names(new JSONArray(onDisk)).toString());
    }

    @Test
    public void softDisableIsCappedKeptAcrossARestartAndCheckedAfterItEnds() throws Exception {
        Host.launch();
        VersionChangeHelper.getVersionChange(XoneService.class.getName());
        long now = System.currentTimeMillis() / 1000;
        // The stub asks for a soft disable 864000 s (ten days) ahead. The stored end is now +
        // 86400, one day, so the length is capped, and the delta of 5 allows for time passing
        // between now and the store.
        XoneServer.control(new JSONObject().put("softDisableUntilSecondsSinceEpoch", now + 864000));
        sendQueued();
        Host.waitFor(() -> servicePrefs.contains("SOFT_DISABLED"));
        assertEquals(now + 86400, servicePrefs.getInt("SOFT_DISABLED", 0), 5);
        assertTrue(shadowOf(Host.service.get()).isStoppedBySelf());
        Host.waitFor(() -> sent().contains("disable {\"reason\":\"soft\"}"));

        XoneServer.control(new JSONObject());
        restartSticky();
        Host.settle();
        assertTrue(shadowOf(Host.service.get()).isStoppedBySelf());
        // Restarting inside the window stops the service again without asking the server.
        assertTrue(XoneServer.received("checkSoftDisable").isEmpty());

        // Moving the end one second into the past makes the next restart clear the flag and ask
        // the server exactly once.
        servicePrefs.edit().putInt("SOFT_DISABLED", (int) now - 1).commit();
        restartSticky();
        Host.waitFor(() -> !servicePrefs.contains("SOFT_DISABLED"));
        assertEquals(1, XoneServer.received("checkSoftDisable").size());
    }

    /**
     * A CachedObject whose fields span a String, an int, a char, a Number and a Map, so one disk
     * round trip exercises each kind.
     */
    static class Entry extends CachedObject<String> {
        static final Entry NONE = new Entry("none", 0);
        String key;
        int maxAge;
        char grade;
        Number rating;
        Map<String, Integer> counts;

        Entry() {
        }

        Entry(String key, int maxAge) {
            this.key = key;
            this.maxAge = maxAge;
        }

        public String getCacheKey() {
            return key;
        }

        public int getMaxAgeSeconds() {
            return maxAge;
        }
    }

    @Test
    public void diskCacheKeepsItsCapacitiesAndCreationTimes() throws Exception {
        Host.prepareService();
        // Memory capacity 1 and disk capacity 2 (the last two arguments, as the size and
        // file-count checks show), stored under the cache directory CoreTest.
        DiskBackedCache<String, Entry> cache = new DiskBackedCache<>(Entry.class, "CoreTest", "t", ".c", 1, 2);
        cache.init();
        Entry old = new Entry("old", 60);
        // Created 61 s ago with a 60 s maximum age, so the entry is already expired when it is
        // put.
        old.mCreatedMillis -= 61000;
        Entry b = new Entry("b", 60);
        b.grade = 'B';
        b.rating = 4.5;
        b.counts = Collections.singletonMap("visits", 3);
        for (Entry entry : new Entry[] {new Entry("a", 60), old, b}) {
            cache.put(entry.key, entry);
        }
        assertEquals(1, cache.getAllFromMemory().size());

        DiskBackedCache<String, Entry> reopened = new DiskBackedCache<>(Entry.class, "CoreTest", "t", ".c", 5, 5);
        reopened.init();
        // The disk keeps the two newest entries, old and b, so a is gone after reopening.
        assertNull(reopened.get("a"));
        // Expiry still holds after reopening, so creation times are stored along with the entries.
        assertTrue(reopened.get("old").isExpired());
        assertFalse(reopened.get("b").isExpired());
        assertEquals('B', reopened.get("b").grade);
        assertEquals(4.5, reopened.get("b").rating);
        assertEquals(b.counts, reopened.get("b").counts);
        // JSON nulls come back as null fields, not as defaults.
        Entry nulls = Json.deserialize(Entry.class, new JSONObject("{\"key\": null, \"rating\": null}"));
        assertNull(nulls.key);
        assertNull(nulls.rating);
        // Lowering the disk capacity to 1 trims the directory to a single file.
        reopened.setDiskCapacity(1);
        assertEquals(1, new File(app.getCacheDir(), "CoreTest").list().length);
    }
}
