/*
 * Checks the SDK's Bluetooth side under Robolectric: the location-permission prompt and its effect
 * on scanning, the start and stop rhythm of built-in scans, beacon enter and exit callbacks chosen
 * by filters, and results fed in through external scanning. Before each test the adapter is
 * enabled, fine location is granted, MainActivity is launched through Host, and scan timings are
 * shortened so scans cycle quickly. Beacons reach the built-in scanner through the LE scanner
 * shadow (inRange), or reach the external scanner by direct calls. Recorder instances collect
 * callbacks as strings that tests poll with Host.waitFor. After each test the listeners, external
 * scanning, the service's timings and the exit threshold are all put back.
 */
package com.pelvera.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;

import com.gardelin.freegps.GPSListener;
import com.pelvera.BeaconFilter;
import com.pelvera.BeaconListener;
import com.pelvera.BeaconTelemetry;
import com.pelvera.ExternalScanningManager;
import com.pelvera.IBeacon;
import com.pelvera.XoneBluetoothListener;
import com.pelvera.XoneManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** Permissions, Bluetooth scanning, beacon listeners and external scanning. */
@RunWith(RobolectricTestRunner.class)
public class BeaconScanningTest {
    /**
     * The UUID that the matching filters and advertisements share; filters meant not to match use
     * a random UUID instead.
     */
    static final UUID UUID_A = UUID.fromString("2f234454-cf6d-4a0f-adf2-f4911ba9ffa6");
    static final String FINE = Manifest.permission.ACCESS_FINE_LOCATION;

    Application app;
    Activity main;
    BluetoothAdapter adapter;
    /**
     * Every recorder made by register, so that stopService can unregister each one.
     */
    final List<Recorder> registered = new ArrayList<>();
    /**
     * Read when the test instance is built, before any test lowers it, so stopService can restore
     * the value that ConfigManager had.
     */
    final int exitThreshold = ConfigManager.getInstance().beaconExitThresholdSeconds;

    /** Records callbacks as short strings, and the telemetry each beacon came with. */
    static class Recorder implements BeaconListener, XoneBluetoothListener {
        /**
         * Synchronized so the test thread can poll it through waitFor while callbacks add to it.
         */
        final List<String> events = Collections.synchronizedList(new ArrayList<String>());
        /**
         * Milliseconds from System.nanoTime, added only by the start and stop callbacks. For a
         * recorder that is only a Bluetooth listener, an index in events therefore matches the
         * same index here.
         */
        final List<Long> times = new ArrayList<>();
        final Map<String, BeaconTelemetry> telemetry = new HashMap<>();

        public void enteredIBeacon(IBeacon b, BeaconTelemetry t) {
            // Keyed as "major.minor", the same form the event strings use, so a test can look up
            // the telemetry of the beacon it saw enter.
            telemetry.put(b.getMajor() + "." + b.getMinor(), t);
            events.add("in " + b.getMajor() + "." + b.getMinor());
        }

        public void exitedIBeacon(IBeacon b, BeaconTelemetry t) {
            events.add("out " + b.getMajor() + "." + b.getMinor());
        }

        public void onBluetoothStart() {
            times.add(System.nanoTime() / 1000000);
            events.add("start");
        }

        public void onBluetoothStop() {
            times.add(System.nanoTime() / 1000000);
            events.add("stop");
        }
    }

    @Before
    public void launch() {
        app = RuntimeEnvironment.getApplication();
        adapter = BluetoothAdapter.getDefaultAdapter();
        adapter.enable();
        shadowOf(app).grantPermissions(FINE);
        main = Host.launch().get();
        // Scans of 200 ms with pauses of 200 ms, starting now; the scan length comes first, as the
        // timing test below shows.
        XoneManager.setScanTimings(System.nanoTime(), 200, 200);
        Host.settle();
    }

    /** Leaves no listener, timing, threshold or service behind for the next test. */
    @After
    public void stopService() {
        for (Recorder recorder : registered) {
            XoneManager.unregisterBeaconListener(recorder);
        }
        XoneManager.disableExternalScanning();
        XoneService.getInstance().setScanTimings(null);
        // ConfigManager survives Host.launch, so the threshold one test lowers would otherwise
        // carry into the next.
        ConfigManager.getInstance().beaconExitThresholdSeconds = exitThreshold;
        Host.stop();
    }

    Recorder register(BeaconFilter filter) {
        Recorder recorder = new Recorder();
        registered.add(recorder);
        XoneManager.registerBeaconListener(recorder, Arrays.asList(filter));
        return recorder;
    }

    /** iBeacon advertisement, tx power byte 0xC5 (-59). */
    static byte[] iBeacon(UUID uuid, int major, int minor) {
        // 9 header bytes, 16 UUID bytes, 2 bytes each for major and minor, and 1 tx-power byte
        // fill exactly the 30 bytes allocated. Major and minor are written big-endian as 16-bit
        // values.
        return ByteBuffer.allocate(30).put(new byte[] {2, 1, 6, 0x1A, (byte) 0xFF, 0x4C, 0, 2, 0x15})
                .putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits())
                .putShort((short) major).putShort((short) minor).put((byte) 0xC5).array();
    }

    static final byte[] KONTAKT_BATTERY_90 = {0x0A, 0x16, 0x0D, (byte) 0xD0, 1, 2, 3, 4, 5, 6, 0x5A};
    static final byte[] SBEACON_BATTERY_66_TEMP_23 = {0x14, (byte) 0xFF, (byte) 0xF9, 0, 0x10, 0x11, 0x12, 0x13,
            0x14, 0x15, 0x16, 0x17, 0x18, 0x19, 0x1A, 0x1B, 0x1C, 0x1D, 0x78, 0x17, 0};

    BluetoothDevice device(int n) {
        // n must be 0 to 9, because the address ends in "0" followed by n; a two-digit n would not
        // form a valid address.
        return adapter.getRemoteDevice("00:11:22:33:44:0" + n);
    }

    /** In range: the LE scanner shadow hands the record to every scan that starts. */
    void inRange(BluetoothDevice device, byte[] record) {
        // Signal strength -60 and timestamp 0 are the same for every result added this way.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
                new ScanResult(device, ScanRecord.parseFromBytes(record), -60, 0));
    }

    static void assertTelemetry(BeaconTelemetry t, Integer power, Integer battery, Integer temperature) {
        // Comparing the three values as lists lets null match null and shows all three values in
        // one failure message.
        assertEquals(Arrays.asList(power, battery, temperature),
                Arrays.asList(t.getTransmissionPower(), t.getBatteryLevel(), t.getTemperature()));
    }

    @Test
    public void permissionPromptAcceptedStartsScanning() {
        // With permission granted at launch, the SDK asks for location updates. Waiting for that
        // first makes the later emptiness check show that they were removed.
        Host.waitFor(() -> !sdkLocationRequests().isEmpty());
        shadowOf(app).denyPermissions(FINE);
        // The shadow's denial alone is not what the test relies on. The SDK is told of the denial,
        // and after that, scanning and its location requests stop.
        XoneManager.locationPermissionDenied();
        Host.settle();
        assertFalse(XoneManager.isBluetoothScanning());
        assertTrue(sdkLocationRequests().isEmpty());

        XoneManager.askForPermissionsIfNeeded("Finds venues near you", main);
        Host.settle();
        // Robolectric only records the start of PermissionActivity, so the test builds the
        // activity itself from the recorded intent.
        Intent prompt = shadowOf(main).getNextStartedActivity();
        assertEquals(PermissionActivity.class.getName(), prompt.getComponent().getClassName());
        PermissionActivity activity = Robolectric.buildActivity(PermissionActivity.class, prompt).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Finds venues near you", shadowOf(dialog).getMessage().toString());
        // Accepting the rationale dialog is what makes the activity request FINE, as the next
        // assertion checks.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Arrays.asList(FINE), Arrays.asList(request.requestedPermissions));

        // The grant is applied to the shadow before the result is delivered, so the SDK finds the
        // permission held when it reacts.
        shadowOf(app).grantPermissions(FINE);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(activity.isFinishing());
        Host.waitFor(() -> XoneManager.isBluetoothScanning() && !sdkLocationRequests().isEmpty());
    }

    /** The SDK's requests, as the fused-location stand-in hands them to the LocationManager. */
    List<android.location.LocationListener> sdkLocationRequests() {
        List<android.location.LocationListener> requests = new ArrayList<>(
                shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).getLocationUpdateListeners());
        // GPSListener is the app's own listener, so removing it leaves only the requests the SDK
        // made.
        requests.removeIf(listener -> listener instanceof GPSListener);
        return requests;
    }

    @Test
    public void permissionPromptIsRateLimitedNeedsRationaleAndDeclineStopsScanning() {
        // A rationale made only of whitespace is rejected with an exception, before any prompt is
        // started.
        assertThrows(IllegalArgumentException.class, () -> XoneManager.askForPermissionsIfNeeded(" ", main));
        shadowOf(app).denyPermissions(FINE);
        XoneManager.askForPermissionsIfNeeded("Finds venues near you", main);
        XoneManager.askForPermissionsIfNeeded("Finds venues near you", main);
        Host.settle();
        Intent prompt = shadowOf(main).getNextStartedActivity();
        // Two asks in a row start only one prompt.
        assertNull(shadowOf(main).getNextStartedActivity());

        // Scanning still runs while the prompt is pending; only declining it stops scanning.
        Host.waitFor(() -> XoneManager.isBluetoothScanning());
        PermissionActivity activity = Robolectric.buildActivity(PermissionActivity.class, prompt).setup().get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        Host.settle();
        assertFalse(XoneManager.isBluetoothScanning());
    }

    @Test
    public void bluetoothListenerFollowsScanTimings() {
        Recorder recorder = new Recorder();
        XoneManager.setBluetoothListener(recorder);
        XoneManager.setScanTimings(System.nanoTime(), 200, 1000);
        Host.settle();
        recorder.events.clear();
        recorder.times.clear();
        Host.waitFor(() -> recorder.times.size() >= 5);
        // The first event after the clear may be a stop from a window that was open at that
        // moment. Starting at index 2 then makes the three-event slice begin with a start, and
        // five awaited entries ensure index i + 1 exists in times either way.
        int i = recorder.events.get(0).equals("stop") ? 2 : 1;
        assertEquals(Arrays.asList("start", "stop", "start"), recorder.events.subList(i - 1, i + 2));
        long scan = recorder.times.get(i) - recorder.times.get(i - 1);
        long pause = recorder.times.get(i + 1) - recorder.times.get(i);
        // The timings are 200 ms scanning and 1000 ms pause; the bounds leave room for looper and
        // thread scheduling.
        assertTrue("scan " + scan, scan >= 150 && scan < 800);
        assertTrue("pause " + pause, pause >= 800 && pause < 1800);

        // Just before a window opens (before the start, and between windows) the wait is rounded up; inside, 0.
        BleScanConfiguration timings = new BleScanConfiguration(10_000_000L, 600, 300);
        assertEquals(1, timings.getMillisUntilNextScan(9_400_000L));
        assertEquals(1, timings.getMillisUntilNextScan(909_400_000L));
        assertEquals(0, timings.getMillisUntilNextScan(910_000_000L));
        assertEquals(0, timings.getMillisUntilNextScan(1_509_400_000L));
    }

    @Test
    public void bluetoothOffExitsEveryBeacon() {
        // While the service is not running (opted out, then opted in before it starts): not scanning, and a
        // filter with no UUID is held until the service starts.
        XoneManager.optOut(app);
        // Carries out the stopService that the opt-out sent, so no service is running.
        Host.serveStarts();
        assertFalse(XoneManager.isBluetoothScanning());
        Recorder recorder = register(new BeaconFilter(null));
        XoneManager.optIn(app);
        assertFalse(XoneManager.isBluetoothScanning());
        // Only once this start is served does the filter without a UUID reach the new service.
        Host.serveStarts();
        XoneManager.setBluetoothListener(recorder);
        // Both results are handed to every scan that starts, so each beacon enters.
        inRange(device(1), iBeacon(UUID_A, 1, 1));
        inRange(device(2), iBeacon(UUID_A, 1, 2));
        Host.waitFor(() -> recorder.events.contains("in 1.1") && recorder.events.contains("in 1.2"));
        // -59 comes from the advertisement's tx-power byte. Battery and temperature stay null
        // because no telemetry packet was seen.
        assertTelemetry(recorder.telemetry.get("1.1"), -59, null, null);

        adapter.disable();
        // The SDK reacts to this broadcast: every entered beacon exits and scanning stops, with a
        // final stop reported to the Bluetooth listener.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        Host.waitFor(() -> recorder.events.contains("out 1.1") && recorder.events.contains("out 1.2"));
        Host.settle();
        assertFalse(XoneManager.isBluetoothScanning());
        assertTrue(recorder.events.lastIndexOf("stop") > recorder.events.lastIndexOf("start"));
    }

    @Test
    public void beaconListenersMatchFiltersAndExitAfterThreshold() throws Exception {
        // One second, so that the exit can be seen after the 1.1 s sleep below.
        ConfigManager.getInstance().beaconExitThresholdSeconds = 1;
        Recorder byUuid = register(new BeaconFilter(UUID_A));
        // This filter matches UUID, major 7 and minor 8. otherMinor differs only in minor 9, so it
        // must stay silent.
        Recorder byMinor = register(new BeaconFilter(UUID_A, 7, 8));
        Recorder otherMinor = register(new BeaconFilter(UUID_A, 7, 9));
        Recorder otherUuid = register(new BeaconFilter(UUID.randomUUID()));
        Host.settle();
        // With external scanning, results arrive only through this scanner's calls. Enter and exit
        // are decided when onScanCycleCompleted is called.
        ExternalScanningManager scanner = XoneManager.enableExternalScanning();

        byte[] record = iBeacon(UUID_A, 7, 8);
        // The telemetry packet is appended after the 30 iBeacon bytes, so one result carries both.
        // Its battery 66 and temperature 23 join the beacon's -59 tx power.
        record = Arrays.copyOf(record, record.length + SBEACON_BATTERY_66_TEMP_23.length);
        System.arraycopy(SBEACON_BATTERY_66_TEMP_23, 0, record, 30, SBEACON_BATTERY_66_TEMP_23.length);
        scanner.onScanResult(device(3), record);
        scanner.onScanCycleCompleted();
        Host.settle();
        assertEquals(Arrays.asList("in 7.8"), byUuid.events);
        assertEquals(Arrays.asList("in 7.8"), byMinor.events);
        assertTelemetry(byMinor.telemetry.get("7.8"), -59, 66, 23);

        // Sleeping past the one-second threshold and then completing a cycle with no new result
        // makes 7.8 exit for both matching filters.
        Thread.sleep(1100);
        scanner.onScanCycleCompleted();
        Host.settle();
        assertEquals(Arrays.asList("in 7.8", "out 7.8"), byUuid.events);
        assertEquals(byUuid.events, byMinor.events);
        assertTrue(otherMinor.events.isEmpty() && otherUuid.events.isEmpty());
    }

    @Test
    public void externalScanningReplacesBuiltInAndMergesTelemetryByMac() {
        Recorder recorder = register(new BeaconFilter(UUID_A));
        // Built-in scanning is running before external scanning is enabled and is off afterwards.
        Host.waitFor(() -> XoneManager.isBluetoothScanning());
        ExternalScanningManager scanner = XoneManager.enableExternalScanning();
        Host.settle();
        assertFalse(XoneManager.isBluetoothScanning());

        // Telemetry before and after the beacon packet from the same MAC joins that beacon.
        scanner.onScanResult(device(4), SBEACON_BATTERY_66_TEMP_23);
        scanner.onScanResult(device(5), iBeacon(UUID_A, 3, 3));
        scanner.onScanResult(device(4), iBeacon(UUID_A, 4, 4));
        scanner.onScanResult(device(4), KONTAKT_BATTERY_90);
        Host.settle();
        assertEquals(Arrays.asList("in 3.3", "in 4.4"), recorder.events);
        assertTelemetry(recorder.telemetry.get("3.3"), -59, null, null);
        assertTelemetry(recorder.telemetry.get("4.4"), -59, 90, 23);

        // With external scanning off, built-in scanning resumes and picks up the shadow's result
        // for device 6.
        XoneManager.disableExternalScanning();
        inRange(device(6), iBeacon(UUID_A, 6, 6));
        Host.waitFor(() -> recorder.events.contains("in 6.6"));
    }
}
