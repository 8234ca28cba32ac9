/*
 * Robolectric tests of the tip overlay that appears over an activity when a venue is entered.
 * Enter and exit events are handed straight to XoneService's context manager callbacks through
 * reflection, and the main looper is advanced so posted work runs. The tests then check the shown
 * views, the ListingActivity a tap starts, the rules AutoTipper applies, and BaseXoneManager's
 * guards. Host.stop runs after every test, including failed ones, as JUnit's @After does.
 */
package com.pelvera.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.gardelin.freegps.MainActivity;
import com.pelvera.R;
import com.pelvera.XoneManager;
import com.pelvera.XoneTipStyle;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TipsTest {

    @After
    public void stop() {
        Host.stop();
    }

    /** Records each pause, and leaves the lifecycle manager while it is told of one. */
    static class LeavesOnPause implements ActivityLifecycleManager.Listener {
        /**
         * Activities in the order onPause reported them.
         */
        final List<Activity> paused = new ArrayList<>();

        public void didEnterBackground() {
        }

        public void didEnterForeground() {
        }

        public void onResume(Activity activity) {
        }

        public void onPause(Activity activity) {
            paused.add(activity);
            // Removing itself inside the callback changes the manager's listener list while that
            // list is being dispatched, which is the case the first test checks.
            ActivityLifecycleManager.getInstance().removeListener(this);
        }
    }

    @Test
    public void enterShowsTipOverMainActivityAndCloseDismissesIt() {
        // The controller is kept so the test can pause the same activity later.
        ActivityController<MainActivity> controller = Host.launch();
        MainActivity main = controller.get();
        LocationContextImpl context = venue("tip-1");

        // deliver with true runs didEnter and idles the main looper for 10 s, so the tip view is
        // expected to be attached by the next line.
        deliver(context, true);
        TextView name = (TextView) main.findViewById(R.id.locationNameTextView);
        assertEquals("Corner Cafe", name.getText().toString());

        // The close button takes the tip view out of the activity and marks the context as
        // dismissed by the user.
        main.findViewById(R.id.closeButton).performClick();
        idle();
        assertNull(main.findViewById(R.id.locationNameTextView));
        assertTrue(context.getDismissedByUser());

        // A listener may leave while a pause is dispatched, and the next one is still told.
        LeavesOnPause first = new LeavesOnPause();
        LeavesOnPause second = new LeavesOnPause();
        ActivityLifecycleManager.getInstance().addListener(first);
        ActivityLifecycleManager.getInstance().addListener(second);
        // Only one pause happens, so each list should hold MainActivity exactly once. That
        // includes the second listener, which is notified after the first one has removed itself.
        controller.pause();
        Host.settle();
        assertEquals(Arrays.asList(main), first.paused);
        assertEquals(Arrays.asList(main), second.paused);
    }

    @Test
    public void tappedTipOpensPreloadedListingAndExitReleasesIt() {
        MainActivity main = launch();
        LocationContextImpl context = venue("listing-1");
        // Preset HTML is what the listing page later loads, after an injected script is put in
        // front of it.
        context.setHtml("<html><head></head><body>Menu</body></html>");
        deliver(context, true);
        // Clears earlier starts so that the next getNextStartedActivity returns the intent from
        // the tap below.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();

        main.findViewById(R.id.frameLayoutViewGroup).performClick();
        Host.settle();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The listing activity is built from the intent the tap produced, as the system would
        // start it.
        ListingActivity listing = Robolectric.buildActivity(ListingActivity.class, intent).setup().get();
        WebView webView = (WebView) ((ViewGroup) listing.findViewById(R.id.webViewContainer)).getChildAt(0);
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(webView).getLastLoadDataWithBaseURL();
        // The base URL is the venue's listing URL. The data starts with the injected script, which
        // mentions XoneBridge.reportError, and ends with the body set above.
        assertEquals("http://127.0.0.1/listing/1", page.baseUrl);
        assertTrue(page.data.startsWith("<html><head><script>"));
        assertTrue(page.data.contains("XoneBridge.reportError") && page.data.endsWith("<body>Menu</body></html>"));

        listing.findViewById(R.id.closeButton).performClick();
        assertTrue(listing.isFinishing());

        // Exiting the venue after the listing closed drops the context's web view wrapper and
        // destroys that web view.
        deliver(context, false);
        assertNull(context.getWebViewWrapper());
        assertTrue(shadowOf(webView).wasDestroyCalled());
        assertNull(main.findViewById(R.id.locationNameTextView));
    }

    @Test
    public void tipRespectsDismissalDisabledActivitiesAndPackagesAndActivityStyles() {
        // Only the service is prepared and no MainActivity is launched, so the tip can only go on
        // the plain Activity built below.
        Host.prepareService();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        XoneTipStyle bottom = XoneTipStyle.newBuilder().build();
        LocationContextImpl context = venue("rules-1");

        // A new tipper is built for each rule so no setting carries over from the case before. The
        // default style puts the tip at the bottom.
        AutoTipper tipper = new AutoTipper(activity, bottom, null);
        tipper.disableActivity(Activity.class);
        assertFalse(showsTip(tipper, activity, context));

        tipper = new AutoTipper(activity, bottom, null);
        // Activity lives in android.app, so disabling that package blocks the tip as disabling the
        // class did.
        tipper.disablePackage("android.app");
        assertFalse(showsTip(tipper, activity, context));

        tipper = new AutoTipper(activity, bottom, null);
        // A style set for this activity class overrides the bottom default, so the tip frame is
        // laid out with TOP gravity.
        tipper.configureActivity(Activity.class, XoneTipStyle.newBuilder().setTop(true).build());
        assertTrue(showsTip(tipper, activity, context));
        View tip = activity.findViewById(R.id.frameLayoutViewGroup);
        assertEquals(Gravity.TOP, ((FrameLayout.LayoutParams) tip.getLayoutParams()).gravity);
        // The tip must be removed before the next case, because showsTip only checks whether the
        // name view is present.
        tipper.onExitedXoneLocation(context);
        idle();

        // A context the user dismissed gets no tip, even from a new tipper with no rules.
        context.setDismissedByUser(true);
        assertFalse(showsTip(new AutoTipper(activity, bottom, null), activity, context));
    }

    @Test
    public void autoTipCallsBeforeEnableThrowAndListingWithoutContextOnlyLogs() {
        Application app = RuntimeEnvironment.getApplication();
        // With the BLE feature reported, canRunXoneService returns true, so the throws below come
        // from auto tips not being enabled.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        final BaseXoneManager manager = new BaseXoneManager() {};
        assertTrue(manager.canRunXoneService(app));
        assertThrows(IllegalStateException.class,
                () -> manager.configureAutoTipStyleImpl(Activity.class, XoneTipStyle.newBuilder().build()));
        assertThrows(IllegalStateException.class, () -> manager.disableAutoTipsImpl(Activity.class));

        // A null context starts no activity; it only writes a warning under the XoneManagerBase
        // tag.
        manager.showListingActivityImpl(null, Robolectric.buildActivity(Activity.class).setup().get());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(ShadowLog.getLogsForTag("XoneManagerBase").get(0).msg.startsWith("Null locationContext"));
    }

    private static MainActivity launch() {
        return Host.launch().get();
    }

    private static LocationContextImpl venue(String identifier) {
        // Every venue has the same name and listing URL, so tests tell venues apart only by
        // identifier.
        return new LocationContextImpl(identifier, null, null, null, "Corner Cafe", "http://127.0.0.1/listing/1", null, null, false);
    }

    /** Hands an enter or exit to XoneService's context manager callbacks, as the beacon path does. */
    private static void deliver(LocationContextImpl context, boolean enter) {
        // The callbacks sit in the private fields mContextManager and mCallbacks, which reflection
        // reaches so that no beacon scan is needed.
        Object contextManager = ReflectionHelpers.getField(XoneService.getInstance(), "mContextManager");
        LocationContextManager.LocationContextManagerCallbacks callbacks = ReflectionHelpers.getField(contextManager, "mCallbacks");
        if (enter) {
            callbacks.didEnter(context);
        } else {
            callbacks.didExit(context);
        }
        // Ten seconds of main-looper time lets delayed posts from the enter or exit run before
        // Host.settle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        Host.settle();
    }

    private static boolean showsTip(AutoTipper tipper, Activity activity, LocationContextImpl context) {
        tipper.onEnteredXoneLocation(context);
        // Whether a tip is showing is judged only by the name view being present in the activity.
        return activity.findViewById(R.id.locationNameTextView) != null;
    }

    private static void idle() {
        // Advances the paused main looper by one second, so posted work due within that time runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
