package com.pelvera.internal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.gardelin.freegps.GPSInfo;
import com.gardelin.freegps.MainActivity;
import com.pelvera.XoneManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stubserver.XoneServer;

/**
 * Does the host's part for the app under Robolectric: starts the server stand-in on this machine,
 * launches MainActivity as the launcher does, and starts and binds XoneService when the app asks,
 * as Android would.
 */
public final class Host {

    static ServiceController<XoneService> service;
    /** After a stopService: the service that the next start creates, built (not created) so that a bind gets its binder. */
    private static ServiceController<XoneService> next;

    /** Starts the server stand-in once per JVM and points the SDK's base URL setting at it. */
    public static String server() {
        String url = System.getProperty("xone.server.url");
        if (url == null) {
            url = XoneServer.start(0);
            System.setProperty("xone.server.url", url);
        }
        return url;
    }

    /** Launches MainActivity and brings up the XoneService that its onStart asks for. */
    public static ActivityController<MainActivity> launch() {
        server();
        Application app = RuntimeEnvironment.getApplication();
        // The device has Bluetooth LE from the start, also for an init that a test posted before the launch.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        if (XoneService.getInstance() != null) {
            stop();
        }
        // A launch starts a new process: the app's and the SDK's process-wide state starts anew with it.
        ReflectionHelpers.setStaticField(holder("com.pelvera.XoneManager$SingletonHolder"), "INSTANCE", ReflectionHelpers.callConstructor(XoneManager.class));
        ReflectionHelpers.callStaticMethod(holder("com.pelvera.internal.BaseXoneManager$PendingServiceData"), "clear");
        ReflectionHelpers.setField(ActivityLifecycleManager.getInstance(), "mInitialized", false);
        ReflectionHelpers.setStaticField(GPSInfo.class, "initialized", false);
        GPSInfo.currentLocation = null;
        GPSInfo.selectedWaypointForEditing = null;
        GPSInfo.currentMeasurementType = GPSInfo.GPS_MEASUREMENT_CUSTOMARY;
        GPSInfo.currentDisplayType = GPSInfo.GPS_DISPLAY_DEG;
        GPSInfo.mainResponsibleForUpdates = GPSInfo.displayWaypointsResponsibleForUpdates = false;
        GPSInfo.interstitialResponsibleForUpdates = GPSInfo.mapResponsibleForUpdates = GPSInfo.infoResponsibleForUpdates = false;
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class);
        prepareService();
        main.setup();
        serveStarts();
        return main;
    }

    private static Class<?> holder(String name) {
        return ReflectionHelpers.loadClass(Host.class.getClassLoader(), name);
    }

    /** Creates the service and hands its binder to bindService, so a bind connects to it. */
    public static XoneService prepareService() {
        Application app = RuntimeEnvironment.getApplication();
        if (XoneService.getInstance() == null) {
            service = (next != null && next.get().getApplication() == app ? next : Robolectric.buildService(XoneService.class)).create();
            next = null;
        }
        bindTo(service);
        return service.get();
    }

    private static void bindTo(ServiceController<XoneService> controller) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, XoneService.class), controller.get().onBind(null));
    }

    /**
     * Carries out each stopService and startService the app sent for XoneService, in turn, then
     * lets the work settle.
     */
    public static void serveStarts() {
        Application app = RuntimeEnvironment.getApplication();
        if (XoneService.getInstance() == null && shadowOf(app).peekNextStartedService() != null) {
            prepareService();
        }
        settle();
        while (true) {
            Intent stopped = shadowOf(app).getNextStoppedService();
            Intent started = stopped == null ? shadowOf(app).getNextStartedService() : null;
            if (stopped == null && started == null) {
                return;
            }
            if (stopped != null && XoneService.getInstance() != null) {
                service.destroy();
                // As on Android, a bind made before the next start connects to the service that start creates.
                next = Robolectric.buildService(XoneService.class);
                bindTo(next);
            }
            if (started != null && XoneService.class.getName().equals(started.getComponent().getClassName())) {
                prepareService();
                service.get().onStartCommand(started, 0, 1);
            }
            settle();
        }
    }

    /** Destroys the service that launch brought up, so that no test inherits it. */
    public static void stop() {
        settle();
        if (XoneService.getInstance() != null) {
            service.destroy();
        }
        for (int i = 0; i < 25 && XoneService.getInstance() != null; i++) {
            settle();
        }
        // The OS tells bound clients when their service is gone.
        for (ServiceConnection connection : shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections()) {
            connection.onServiceDisconnected(null);
        }
    }

    /** Runs the main looper until the condition holds, for 10 s at most. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the main looper and waits for the service thread until both are idle for a while. */
    public static void settle() {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Future<?> done = XoneService.runOnServiceThread(new Runnable() {
                public void run() {
                }
            });
            try {
                if (done != null) {
                    done.get(10, TimeUnit.SECONDS);
                }
                Thread.sleep(20);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Host() {
    }
}
