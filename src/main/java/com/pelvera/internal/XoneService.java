/*
 * Runs the SDK as an Android service that keeps its application key, debug flag and configuration
 * in private SharedPreferences and sets itself up on one named single-thread scheduled executor.
 * Start commands are queued to that thread, where they pick settings from the intent or the saved
 * preferences, then either opt out, start tracking, or apply an existing soft disable. Starting
 * tracking wires an activity lifecycle listener, a visit tracker, a beacon tracker and a location
 * context manager; the manager's enter/exit callbacks reach the app listener on the main looper,
 * spaced by a configurable gap. The static serviceInstance and runOnServiceThread let other
 * classes queue work that is skipped once teardown has run. Soft disable stores an end time in
 * seconds and stops the service.
 */
package com.pelvera.internal;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.pelvera.BeaconFilter;
import com.pelvera.BeaconListener;
import com.pelvera.ExperienceConfiguration;
import com.pelvera.ExternalScanningManager;
import com.pelvera.XoneBluetoothListener;
import com.pelvera.XoneConfiguration;
import com.pelvera.XoneListener;
import com.pelvera.XoneManager;
import com.pelvera.internal.utilities.DebugLog;
import com.pelvera.internal.utilities.Json;
import com.pelvera.internal.utilities.SerializationException;

import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bound clients get a ServiceBinder that hands back this same instance, so they call its package
 * methods directly instead of going through intents.
 */
@TargetApi(Build.VERSION_CODES.KITKAT)
public final class XoneService extends Service {

    // XONE Service Binder
    public class ServiceBinder extends Binder {
        /**
         * Returns the enclosing service, so a client holding the binder shares all of the
         * service's state and threads.
         */
        public XoneService getService() {
            return XoneService.this;
        }
    }

    private static final String TAG = "XoneService";

    /**
     * Names the private preferences file. The keys below it hold the settings that let a sticky
     * restart with a null intent initialize again.
     */
    private static final String XONESERVICE_PREFERENCES_STRING = "com.pelvera.xoneservice";
    private static final String APPLICATION_KEY_KEY = "APPLICATION_KEY";
    private static final String DEBUG_MODE_KEY = "DEBUG";
    private static final String XONE_CONFIGURATION_KEY = "XONE_CONFIGURATION_KEY";
    /**
     * Only the presence of this key marks the service as soft disabled; its int value is the end
     * of the disable in seconds since the epoch.
     */
    private static final String SOFT_DISABLED_KEY = "SOFT_DISABLED";
    /**
     * Written as true on the first hasRunBefore call, so later runs read true and are not treated
     * as a first run.
     */
    private static final String HAS_RUN_BEFORE_KEY = "HAS_RUN_BEFORE";

    // Intent extras
    public static final class Intents {
        /**
         * Extra carrying a Serializable XoneSettings. It takes precedence over settings saved in
         * preferences.
         */
        public static final String XONE_SETTINGS_KEY = "xoneSettings";
        /**
         * Boolean extra, defaulting to false; when true, a normal start records an "enable" event
         * with reason "hard".
         */
        public static final String FROM_ENABLE = "fromEnable";
    }

    /**
     * Set in onCreate and cleared only by the last step of the teardown task queued in onDestroy;
     * runOnServiceThread schedules nothing while it is null.
     */
    private static XoneService serviceInstance;
    private XoneConfiguration mAppConfiguration;
    /**
     * Becomes true at the end of initializeService on every branch, including opt out and soft
     * disable, so later start commands only feed intent handlers.
     */
    private boolean mIsInitialized = false;
    /**
     * Assigned when a delayed enter runs on the main thread and cleared when a delayed exit runs
     * there, not when the callbacks first fire.
     */
    private LocationContextImpl mCurrentContext = null;
    private ActivityLifecycleManager.Listener mActivityLifecycleListener;

    private XoneListener mListener;
    private GlobalDependencyProvider mGlobalDependencyManager;
    private VisitTracker mVisitTracker;
    private VisitTrackerController mVisitTrackerController;
    private Set<IntentHandler> mIntentHandlers;
    private Set<XoneServiceShutdownListener> mServiceShutdownListeners;
    /**
     * One worker thread, so every task queued through runOnServiceThread runs in submission order
     * and never alongside another such task.
     */
    private ScheduledExecutorService mMainExecutorService;

    private ServiceBinder binder = new ServiceBinder();

    private boolean mBluetoothScanning;
    private boolean mBackground;
    /**
     * Shown minus hidden, never below zero; reported as "tipsShown" whenever the app comes to the
     * foreground.
     */
    private int mTipsShownCount;
    /**
     * Set by softDisable just before stopSelf so repeated soft disables are ignored, and reset to
     * false in onDestroy.
     */
    private boolean mIsAboutToStop;
    private boolean mIsStopped;
    private XoneBluetoothListener mBluetoothListener;
    private BeaconTracker mBeaconTracker;
    private SharedPreferences mPreferences;
    /**
     * Null until the preference is first read; afterwards it keeps the value from that first read
     * for the life of this instance.
     */
    private Boolean mHasRunBefore;
    /**
     * Earliest wall-clock time at which the next enter or exit may be delivered; null until the
     * first event.
     */
    private Date mNextAllowedEventDate;
    private LocationContextManager mContextManager;
    /**
     * Listeners and the scanning manager given before the beacon tracker exists are parked here.
     * startXoneOperations hands them over and nulls both fields.
     */
    private Map<BeaconListener, Set<BeaconFilter>> mTempExternalBeaconListeners;
    private ExternalScanningManager mTempExternalScanningManager;

    /**
     * Values of ConfigManager's bluetoothEnabled. Only "def" may be turned into "off" by
     * bootstrapDisabledDevices; "on" is never changed.
     */
    static final String DEVICE_ENABLED_EXPLICITLY = "on";
    static final String DEVICE_ENABLED_DEFAULT = "def";
    static final String DEVICE_DISABLED = "off";

    /**
     * Returns null before onCreate and after the teardown task has run.
     */
    static XoneService getInstance() {
        return serviceInstance;
    }

    GlobalDependencyProvider getGlobalDependencyProvider() {
        return mGlobalDependencyManager;
    }

    /**
     * When a location is active, the listener really changes, the configuration asks for
     * redelivery and the user has not dismissed the context, the old listener gets an exit and the
     * new one an enter for that same context. Example: swapping A for B calls
     * A.onExitedXoneLocation, then B.onEnteredXoneLocation. Setting the same listener again, or
     * any change before initialization (configuration still null), delivers nothing. Callbacks run
     * on the caller's thread.
     */
    void setListener(XoneListener listener) {
        final XoneListener oldListener = mListener;
        mListener = listener;

        if (mCurrentContext != null
                && mListener != oldListener
                && mAppConfiguration != null
                && mAppConfiguration.willRedeliverEnterOnListenerChange()
                && !mCurrentContext.getDismissedByUser()) {
            if (oldListener != null) {
                DebugLog.i(TAG, "Top level exit for redeliver: " + mCurrentContext.getIdentifier());
                oldListener.onExitedXoneLocation(mCurrentContext);
            }
            if (mListener != null) {
                DebugLog.i(TAG, "Top level enter redeliver: " + mCurrentContext.getIdentifier());
                mListener.onEnteredXoneLocation(mCurrentContext);
            }
        }
    }

    /**
     * If a scan is already running, the new listener gets onBluetoothStart posted to the main
     * looper. The field is read again inside the runnable because the listener may have been
     * cleared before the post runs.
     */
    void setBluetoothListener(XoneBluetoothListener bluetoothListener) {
        mBluetoothListener = bluetoothListener;

        if (isBluetoothScanning()) {
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                public void run() {
                    try {
                        if (mBluetoothListener != null)
                            mBluetoothListener.onBluetoothStart();
                    } catch (RuntimeException e) {
                        new TrackedError(e).record();
                    }
                }
            });
        }
    }

    /**
     * After onDestroy has marked the service stopped, the listener is called at once on the
     * caller's thread. Otherwise it is kept until the teardown task calls it.
     */
    void addServiceShutdownListener(XoneServiceShutdownListener listener) {
        if (mIsStopped) {
            listener.onServiceShutdown();
        } else {
            mServiceShutdownListeners.add(listener);
        }
    }

    /**
     * Applied on the service thread. When no instance or executor exists, nothing is scheduled and
     * the timings are not applied.
     */
    void setScanTimings(final BleScanConfiguration scanTimings) {
        XoneService.runOnServiceThread(new Runnable() {
            public void run() {
                BleScanConfigurationManager.getInstance().setScanConfiguration(scanTimings);
            }
        });
    }

    /**
     * Runs on the caller's thread. Before tracking starts, the manager is parked in
     * mTempExternalScanningManager and applied when the beacon tracker is created.
     */
    void setExternalScanningManager(ExternalScanningManager externalScanningManager) {
        if(mBeaconTracker != null) {
            mBeaconTracker.setExternalScanningManager(externalScanningManager);
        } else {
            mTempExternalScanningManager = externalScanningManager;
        }
    }

    /**
     * Filters are copied into a HashSet, which drops duplicates. While the tracker is absent,
     * registering the same listener again replaces its earlier filter set in the pending map.
     */
    public void registerBeaconListener(final BeaconListener listener, final Collection<BeaconFilter> beaconFilters) {
        XoneService.runOnServiceThread(new Runnable() {
            @Override
            public void run() {
                if (mBeaconTracker != null) {
                    mBeaconTracker.addListener(listener, beaconFilters);
                } else {
                    if (mTempExternalBeaconListeners == null) mTempExternalBeaconListeners = new HashMap<BeaconListener, Set<BeaconFilter>>();
                    Set<BeaconFilter> filterSet = new HashSet<BeaconFilter>(beaconFilters);
                    mTempExternalBeaconListeners.put(listener, filterSet);
                }
            }
        });
    }

    /**
     * Removes the listener from the tracker, or from the pending map if tracking has not started;
     * with neither present it does nothing.
     */
    public void unregisterBeaconListener(final BeaconListener listener) {
        XoneService.runOnServiceThread(new Runnable() {
            @Override
            public void run() {
                if (mBeaconTracker != null) {
                    mBeaconTracker.removeListener(listener);
                } else if (mTempExternalBeaconListeners != null){
                    mTempExternalBeaconListeners.remove(listener);
                }
            }
        });
    }

    XoneListener getListener() {
        return mListener;
    }

    XoneBluetoothListener getBluetoothListener() {
        return mBluetoothListener;
    }

    LocationContextImpl getCurrentLocationContext() {
        return mCurrentContext;
    }

    BeaconTracker getBeaconTracker() {
        return mBeaconTracker;
    }

    /**
     * Depends on mAppConfiguration, which is set only by initializeService, so it may be called
     * only after initialization.
     */
    boolean shouldPrefetchExperienceContent() {
        return mAppConfiguration.willPrefetchExperienceContent();
    }

    /**
     * mContextManager is created only in startXoneOperations, so both cache methods need tracking
     * to have started.
     */
    void cacheLocationContext(LocationContextImpl locationContext) {
        mContextManager.cacheLocationContext(locationContext);
    }

    LocationContextImpl getLocationContext(String identifier){
        return mContextManager.getCachedLocationContext(identifier);
    }

    /**
     * Guarded by the set's own lock because onStartCommand copies the set on the service thread
     * while callers may register from other threads.
     */
    void registerIntentHandler(IntentHandler intentHandler) {
        synchronized (mIntentHandlers) {
            mIntentHandlers.add(intentHandler);
        }
    }

    void unregisterIntentHandler(IntentHandler intentHandler) {
        synchronized (mIntentHandlers) {
            mIntentHandlers.remove(intentHandler);
        }
    }

    boolean isStopped() { return mIsStopped; }
    boolean isBackground() { return mBackground; }
    boolean isBluetoothScanning() { return mBluetoothScanning; }

    /**
     * Permission results are forwarded to LocationPermissionManager on the service thread, in
     * order with the other queued work.
     */
    void locationPermissionGranted() {
        XoneService.runOnServiceThread(new Runnable() {
            @Override
            public void run() {
                LocationPermissionManager.getInstance().locationPermissionGranted();
            }
        });
    }

    void locationPermissionDenied() {
        XoneService.runOnServiceThread(new Runnable() {
            @Override
            public void run() {
                LocationPermissionManager.getInstance().locationPermissionDenied();
            }
        });
    }

    /**
     * The "stockTipShown" event is sent at most once per context, using the context's recorded
     * flag, but the shown count rises on every call.
     */
    void stockTipShown(LocationContextImpl locationContext) {
        if (!locationContext.hasRecordedTipShown()) {
            locationContext.recordedTipShown();
            new TrackedEvent("stockTipShown")
                    .addParam("venueId", locationContext.getIdentifier())
                    .addParam("bg", isBackground())
                    .record();
        }

        mTipsShownCount++;
    }

    void stockTipDismissedByUser(LocationContextImpl locationContext) {
        new TrackedEvent("stockTipDismissedByUser")
                .addParam("venueId", locationContext.getIdentifier())
                .record();
    }

    /**
     * Stops at zero, so extra hide calls cannot make the count negative.
     */
    void stockTipHidden() {
        if (mTipsShownCount > 0) {
            mTipsShownCount--;
        }
    }

    /**
     * The flag is set before the post so isBluetoothScanning is true at once. The runnable reads
     * the listener again so it notifies whichever listener is current when it runs.
     */
    void bluetoothScanStarting() {
        mBluetoothScanning = true;

        if (getBluetoothListener() != null) {
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                public void run() {
                    try {
                        XoneBluetoothListener listener = getBluetoothListener();

                        if (listener != null) {
                            listener.onBluetoothStart();
                        }
                    } catch (RuntimeException e) {
                        new TrackedError(e).record();
                    }
                }
            });
        }
    }

    /**
     * Mirrors bluetoothScanStarting: the flag is cleared at once, and onBluetoothStop goes to the
     * listener that is current when the main looper runs the post.
     */
    void bluetoothScanStopping() {
        mBluetoothScanning = false;

        if (getBluetoothListener() != null) {
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                public void run() {
                    try {
                        XoneBluetoothListener listener = getBluetoothListener();

                        if (listener != null) {
                            listener.onBluetoothStop();
                        }
                    } catch (RuntimeException e) {
                        new TrackedError(e).record();
                    }
                }
            });
        }
    }

    /**
     * Schedules with zero delay; like the delayed form, it returns null when there is no service
     * or executor.
     */
    static Future<?> runOnServiceThread(final Runnable task) {
        return runOnServiceThread(task, 0L, TimeUnit.MILLISECONDS);
    }

    /**
     * The task is wrapped in a TelemetryRunnable and runs only if serviceInstance is still set
     * when its turn comes, so tasks queued behind the teardown step are skipped. Exceptions from
     * the task are caught, recorded as a TrackedError and logged.
     */
    static ScheduledFuture<?> runOnServiceThread(final Runnable task, long delay, TimeUnit unit) {
        if (serviceInstance != null && serviceInstance.mMainExecutorService != null) {
            return serviceInstance.mMainExecutorService.schedule(new TelemetryRunnable() {
                @Override
                protected void runTimed() {
                    if (serviceInstance != null) {
                        try {
                            task.run();
                        } catch (Exception e) {
                            new TrackedError(e).record();
                            DebugLog.e(TAG, "Uncaught exception in service thread", e);
                        }
                    }
                }
            }, delay, unit);
        } else {
            return null;
        }
    }

    /**
     * Publishes the instance and creates the executor before anything can be queued, and opens the
     * preferences that hasRunBefore and the settings loaders read.
     */
    @Override
    public void onCreate() {
        mIsStopped = false;
        serviceInstance = this;
        mMainExecutorService = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread t = Executors.defaultThreadFactory().newThread(runnable);
                t.setName("Xone Service Thread");
                return t;
            }
        });
        mIntentHandlers = new HashSet<IntentHandler>();
        mServiceShutdownListeners = new HashSet<XoneServiceShutdownListener>();
        mPreferences = getApplicationContext().getSharedPreferences(XONESERVICE_PREFERENCES_STRING, Context.MODE_PRIVATE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * All work moves to the service thread and the method returns at once. START_STICKY means a
     * restart after the process is killed may bring a null intent, which the saved preferences
     * then cover.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        final Intent startIntent = intent;
        XoneService.runOnServiceThread(new Runnable() {
            public void run() {
                DebugLog.d(TAG, "Received start id " + startId + ": " + startIntent);

                if (!mIsInitialized) {
                    // Works out first run before savePreferences writes a key. hasRunBefore also
                    // writes its flag, and because of the && short-circuit the saved settings are
                    // read only when the flag was absent. Example: a fresh install has no flag and
                    // no key, so this is true; a saved key without the flag gives false.
                    boolean isFirstRun = !hasRunBefore() && loadSettingsFromPreferences() == null;
                    XoneSettings xoneSettings = null;
                    boolean fromEnable = false;
                    if (startIntent != null) {
                        // Intent settings override saved ones and are then saved, so a later
                        // sticky restart with a null intent can still initialize.
                        xoneSettings = (XoneSettings) startIntent.getSerializableExtra(Intents.XONE_SETTINGS_KEY);
                        fromEnable = startIntent.getBooleanExtra(Intents.FROM_ENABLE, false);
                    }
                    if (xoneSettings == null) {
                        xoneSettings = loadSettingsFromPreferences();
                    }
                    if (xoneSettings != null) {
                        savePreferences(xoneSettings);
                        initializeService(xoneSettings, fromEnable, isFirstRun);
                    } else {
                        Log.e(TAG, "Xone Service was unable to initialize, intent is null or does not have an applicationKey and there is no existing value in SharedPreferences");
                    }
                }

                // Handlers also get the intent that caused initialization. They run on a copy
                // taken under the lock, so they may register or unregister while looping, and one
                // handler's exception does not keep the rest from running.
                if (mIsInitialized && startIntent != null) {
                    Set<IntentHandler> handlers;
                    synchronized (mIntentHandlers) {
                        handlers = new HashSet<IntentHandler>(mIntentHandlers);
                    }
                    for (IntentHandler handler : handlers) {
                        try {
                            handler.handleIntent(startIntent);
                        } catch (Exception e) {
                            new TrackedError(e).record();
                        }
                    }
                }
            }
        });

        // If we get killed, after returning from here, restart
        return START_STICKY;
    }

    /**
     * Synchronized so the first read and the write of true happen once. The first caller sees the
     * stored value, and later calls return that same cached value.
     */
    private synchronized boolean hasRunBefore() {
        if (mHasRunBefore == null) {
            mHasRunBefore = mPreferences.getBoolean(HAS_RUN_BEFORE_KEY, false);
            mPreferences.edit().putBoolean(HAS_RUN_BEFORE_KEY, true).apply();
        }
        return mHasRunBefore;
    }

    /**
     * Returns null only when no application key is saved. A missing or unreadable configuration
     * still yields settings, with the default configuration.
     */
    private XoneSettings loadSettingsFromPreferences() {
        XoneSettings settings = null;

        // Try and load saved application key and debug value from shared prefs
        String applicationKey = mPreferences.getString(APPLICATION_KEY_KEY, null);

        if (applicationKey != null) {
            boolean debugMode = mPreferences.getBoolean(DEBUG_MODE_KEY, false);

            // Try and load saved XoneConfiguration from shared prefs
            XoneConfiguration xoneConfiguration = null;
            String xoneConfigString = mPreferences.getString(XONE_CONFIGURATION_KEY, null);

            if (xoneConfigString != null) {
                try {
                    // A parse or deserialization failure is recorded and leaves the configuration
                    // null; the settings are still built from the key and debug flag.
                    xoneConfiguration = Json.deserialize(XoneConfiguration.class, new JSONObject(xoneConfigString));
                } catch (SerializationException | JSONException e) {
                    Log.e(TAG, "Failed to deserialize Xone configuration from preferences.", e);
                    new TrackedError(e).record();
                }
            }

            settings = new XoneSettings(applicationKey, debugMode, xoneConfiguration);
        }

        return settings;
    }

    /**
     * The key and debug flag are always written. If the configuration fails to serialize, its put
     * is skipped and any earlier saved configuration string stays. apply writes asynchronously.
     */
    private void savePreferences(XoneSettings settings) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString(APPLICATION_KEY_KEY, settings.getApplicationKey());
        editor.putBoolean(DEBUG_MODE_KEY, settings.isDebugMode());

        // Try and save XoneConfiguration

        XoneConfiguration appConfiguration = settings.getAppConfiguration();

        try {
            editor.putString(XONE_CONFIGURATION_KEY, Json.serialize(appConfiguration).toString());
        } catch (SerializationException e) {
            Log.e(TAG, "Failed to save Experience Configuration to preferences.", e);
            new TrackedError(e).record();
        }

        editor.apply();
    }

    /**
     * Flags change at once on the calling thread. The teardown goes on the service thread after
     * any work already queued, then the executor stops taking new tasks; work submitted before
     * shutdown, including the teardown, still runs, while later runOnServiceThread calls return
     * null because the field is nulled.
     */
    @Override
    public void onDestroy() {
        DebugLog.e(TAG, "Destroying XoneService");
        // Clearing mIsAboutToStop together with setting mIsStopped keeps softDisable and
        // softEnable ignoring calls after destruction.
        mIsAboutToStop = false;
        mIsStopped = true;

        if (getBeaconTracker() != null) {
            getBeaconTracker().stopPowerReceiver();
        }

        XoneService.runOnServiceThread(new Runnable() {
            public void run() {
                if (mServiceShutdownListeners != null) {
                    for (XoneServiceShutdownListener listener : mServiceShutdownListeners) {
                        listener.onServiceShutdown();
                    }
                }

                if (mContextManager != null) {
                    mContextManager.stop();
                }

                if (mActivityLifecycleListener != null) {
                    ActivityLifecycleManager.getInstance().removeListener(mActivityLifecycleListener);
                    mActivityLifecycleListener = null;
                }

                if (mGlobalDependencyManager != null) {
                    mGlobalDependencyManager = null;
                }

                // Cleared last, so other work that runs after this on the service thread skips its
                // body.
                serviceInstance = null;
                DebugLog.e(TAG, "XoneService teardown complete");
            }
        });
        mMainExecutorService.shutdown();
        mMainExecutorService = null;
        DebugLog.e(TAG, "XoneService destroyed by OS, teardown still may be executing in service thread");
    }

    /**
     * The ConfigManager values on disk are loaded before anything reads them, including
     * bootstrapDisabledDevices. On a first run with opt-out configured the SDK opts out. Otherwise
     * tracking starts unless a soft disable is stored, in which case handleExistingSoftDisable
     * decides.
     */
    private void initializeService(XoneSettings settings, boolean fromEnable, boolean isFirstRun) {
        DebugLog.i(TAG, "Initializing with app key: " + settings.getApplicationKey() + " debugMode: " + settings.isDebugMode() + " experience config: " + settings.getAppConfiguration().getExperienceConfiguration().enabledFields() + " fromEnable: " + fromEnable);

        ConfigManagerHelper.loadConfigManagerFromDisk();
        Mothership.getInstance().setApplicationKey(settings.getApplicationKey());
        Mothership.getInstance().setDebugMode(settings.isDebugMode());

        mAppConfiguration = settings.getAppConfiguration();

        new TrackedEvent("experienceFields")
                .addParam("fields", mAppConfiguration.getExperienceConfiguration().enabledFields())
                .record(true);

        bootstrapDisabledDevices();

        new TrackedEvent("sdkInit")
                .addParam("willRedeliverEnterOnListenerChange", mAppConfiguration.willRedeliverEnterOnListenerChange())
                .addParam("willPrefetchExperienceContent", mAppConfiguration.willPrefetchExperienceContent())
                .addParam("willBeOptedOutOnFirstRun", mAppConfiguration.willBeOptedOutOnFirstRun())
                .addParam("isFirstRun", isFirstRun)
                .record();

        if (isFirstRun && settings.getAppConfiguration().willBeOptedOutOnFirstRun()) {
            XoneManager.optOut(this);
        } else {
            // Check if already soft disabled
            if (!isSoftDisabled()) {
                startXoneOperations();

                if(fromEnable) {
                    new TrackedEvent("enable")
                            .addParam("reason", "hard")
                            .record();
                }
            } else {
                handleExistingSoftDisable();
            }
        }

        mIsInitialized = true;
    }

    /**
     * Called from initializeService and softEnable. An earlier lifecycle listener is removed first
     * so repeated starts never leave two registered.
     */
    void startXoneOperations() {
        ActivityLifecycleManager.getInstance().init(getApplication());

        if (mActivityLifecycleListener != null) {
            ActivityLifecycleManager.getInstance().removeListener(mActivityLifecycleListener);
            mActivityLifecycleListener = null;
        }

        mActivityLifecycleListener = new ActivityLifecycleManager.Listener() {
            @Override
            public void didEnterForeground() {
                // Coming to the foreground resumes updates for the current location, and going to
                // the background stops them; both also keep mBackground current for didEnter.
                mBackground = false;

                new TrackedEvent("appOpen")
                        .addParam("tipsShown", mTipsShownCount)
                        .record();

                if (mCurrentContext != null) {
                    mCurrentContext.listenForUpdates();
                }
            }

            @Override
            public void didEnterBackground() {
                mBackground = true;

                if (mCurrentContext != null) {
                    mCurrentContext.stopUpdates();
                }
            }

            @Override
            public void onResume(Activity activity) {}

            @Override
            public void onPause(Activity activity) {}
        };
        ActivityLifecycleManager.getInstance().addListener(mActivityLifecycleListener);
        // Seeded from the lifecycle manager's present state rather than left at its default until
        // the next callback.
        mBackground = ActivityLifecycleManager.getInstance().isBackground();

        mGlobalDependencyManager = new GlobalDependencyManager();

        // Start the VisitTracker
        mVisitTracker = new VisitTracker();
        // Speed and accuracy limits for the visit tracker come from the ConfigManager values
        // loaded during initialization.
        mVisitTracker.setMaxLocationSpeedMetersPerSecond(ConfigManager.getInstance().visitSpeedThreshold);
        mVisitTracker.setMinAccuracy(ConfigManager.getInstance().visitAccuracyThreshold);
        mVisitTracker.addListener(new VisitListener() {
            @Override
            public void visitStarted(Visit visit) {
                DebugLog.i(TAG, "Visit Started: " + visit.getStartLocation());
            }

            @Override
            public void visitEnded(Visit visit) {
                DebugLog.i(TAG, "Visit Ended: " + visit.getStartLocation());

                // Record Telemetry
                try {
                    // Ended visits become an "androidVisitEnded" event; a JSON or serialization
                    // failure records a TrackedError instead.
                    JSONObject visitData = new JSONObject();
                    visitData.put("startLocation", Json.serializeLocation(visit.getStartLocation()));
                    visitData.put("endLocation", Json.serializeLocation(visit.getEndLocation()));
                    visitData.put("averageLocation", Json.serialize(visit.getAverageLocation()));
                    visitData.put("locationUpdateCount", visit.getLocationUpdateCount());

                    new TrackedEvent("androidVisitEnded", visitData).record();
                } catch (JSONException | SerializationException e) {
                    new TrackedError(e).record();
                }
            }
        });

        mVisitTrackerController = new VisitTrackerController();
        mVisitTrackerController.control(mVisitTracker);

        VenueCache.getInstance();

        WebContentLoader.getInstance();

        BluetoothStateMonitor.getInstance().init(this);
        // The tracker is built first, then the parked scanning manager and listeners are applied
        // and cleared, so registrations from now on go straight to the tracker.
        mBeaconTracker = new BeaconTracker(this);
        if (mTempExternalScanningManager != null) {
            mBeaconTracker.setExternalScanningManager(mTempExternalScanningManager);
            mTempExternalScanningManager = null;
        }

        if (mTempExternalBeaconListeners != null) {
            for(BeaconListener listener : mTempExternalBeaconListeners.keySet()) {
                mBeaconTracker.addListener(listener, mTempExternalBeaconListeners.get(listener));
            }

            mTempExternalBeaconListeners = null;
        }

        // Callbacks are set before start so that any enter or exit the manager reports reaches
        // this service.
        mContextManager = new LocationContextManager();
        mContextManager.setCallbacks(new ServiceLocationContextManagerCallbacks());
        mContextManager.start();
    }

    /**
     * Only the default value "def" is changed. On a listed device it becomes "off" through
     * ConfigManager.setValues; a ConfigException is recorded and the value stays.
     */
    private void bootstrapDisabledDevices() {
        if (ConfigManager.getInstance().bluetoothEnabled.equals(DEVICE_ENABLED_DEFAULT)) {
            if (isDeviceBlacklisted()) {
                Map<String, Object> configMap = new HashMap<>();
                configMap.put("bluetoothEnabled", DEVICE_DISABLED);

                try {
                    ConfigManager.getInstance().setValues(configMap);
                } catch (ConfigManager.ConfigException e) {
                    new TrackedError(e).record();
                }
            }
        }
    }

    private boolean isDeviceBlacklisted() {
        // Builds "MANUFACTURER MODEL" and upper-cases it before comparing. Example: "LGE" with
        // "Nexus 4" gives "LGE NEXUS 4", which is listed.
        String deviceString = Build.MANUFACTURER + " " + Build.MODEL;
        String[] blacklistedDevices = new String[] {
                "LGE NEXUS 4",
                "ASUS NEXUS 7"
        };

        return (Arrays.asList(blacklistedDevices).contains(deviceString.toUpperCase()));
    }

    private boolean isSoftDisabled() {
        return getSoftDisabledUntilSecondsSinceEpoch() != null;
    }

    /**
     * Returns null when the key is absent; the 0 default is never used because contains is checked
     * first.
     */
    private Integer getSoftDisabledUntilSecondsSinceEpoch() {
        return mPreferences.contains(SOFT_DISABLED_KEY) ?
                mPreferences.getInt(SOFT_DISABLED_KEY, 0) : null;
    }

    /**
     * Null removes the key, which ends the soft disable; any other value overwrites the stored end
     * time.
     */
    private void setSoftDisabled(Integer secondsSinceEpoch) {
        SharedPreferences.Editor editor = mPreferences.edit();
        if (secondsSinceEpoch != null) {
            editor.putInt(SOFT_DISABLED_KEY, secondsSinceEpoch);
        } else {
            editor.remove(SOFT_DISABLED_KEY);
        }
        editor.apply();
    }

    /**
     * Does nothing unless a disable is stored and the service is still running. It clears the key,
     * starts tracking and records an "enable" event with reason "soft".
     */
    void softEnable() {
        if (!isSoftDisabled()) {
            DebugLog.d(TAG, "Already soft enabled");
        } else if (mIsStopped) {
            DebugLog.d(TAG, "Will not soft enable app due to service stop");
        } else {
            DebugLog.w(TAG, "Soft Enabling Xone Service");
            setSoftDisabled(null);
            startXoneOperations();

            new TrackedEvent("enable")
                    .addParam("reason", "soft")
                    .record();
        }
    }

    /**
     * Ignored once a stop is pending or done. The requested end is capped at now plus
     * softDisableCheckWaitTimeMaxSeconds. Example: now 1,000,000, maximum 86,400, request
     * 2,000,000, stored 1,086,400. The "disable" event is sent only when moving from enabled, and
     * the service then stops itself.
     */
    void softDisable(int secondsSinceEpoch) {

        // Ignore if the service is stopping or stopped
        if (!mIsAboutToStop && !mIsStopped) {
            DebugLog.w(TAG, "Received Soft Disable: " + new Date(secondsSinceEpoch * 1000L));

            // Seconds are multiplied by 1000L into long milliseconds before building a Date, so
            // the int value is not overflowed.
            int epochTimeNowSeconds = (int)(new Date().getTime() / 1000L);
            int cappedSecondsSinceEpoch =
                    Math.min(secondsSinceEpoch,
                            ConfigManager.getInstance().softDisableCheckWaitTimeMaxSeconds + epochTimeNowSeconds);

            DebugLog.w(TAG, "Soft Disabling until: " + new Date(cappedSecondsSinceEpoch * 1000L));

            if (!isSoftDisabled()) {
                new TrackedEvent("disable")
                        .addParam("reason", "soft")
                        .record(true);
            }

            setSoftDisabled(cappedSecondsSinceEpoch);
            mIsAboutToStop = true;
            DebugLog.e(TAG, "Stopping Service internally due to soft disable");
            stopSelf();
        }
    }

    /**
     * While the app version is unchanged and the end time has not passed, the disable is
     * re-applied without a request. Example: end 1,000,500 and now 1,000,000 keeps it. Otherwise
     * the "checkSoftDisable" request is sent, and a failure re-applies the stored time, which
     * softDisable caps again.
     */
    void handleExistingSoftDisable() {
        Integer secondsSinceEpoch = getSoftDisabledUntilSecondsSinceEpoch();

        boolean wasUpgraded = VersionChangeHelper.getVersionChange(getClass().getName()) != null;

        if(secondsSinceEpoch == null) {
            DebugLog.e(TAG, "Not Soft Disabled, shouldn't be seeing this call");
        } else if (!wasUpgraded && secondsSinceEpoch >= (new Date().getTime()/1000L)) {

            // Keep soft disabled
            DebugLog.w(TAG, "Not time to check Mothership for soft disable");
            softDisable(secondsSinceEpoch);
        } else {
            DebugLog.w(TAG, "Checking Mothership for soft disable");

            // Check Mothership for soft disable update
            Mothership.getInstance().sendRequest(
                    "checkSoftDisable",
                    null,
                    new Mothership.MothershipCallbacks() {
                        @Override
                        public void onRequestComplete(JSONObject json) {
                        }

                        @Override
                        public void onRequestFailure(Exception e) {
                            DebugLog.e(TAG, "Error checking Mothership for soft disable, reverting to soft disable state", e);
                            softDisable(secondsSinceEpoch);
                        }
                    });
        }
    }

    /**
     * Throws until initializeService has finished, on any of its branches.
     */
    public ExperienceConfiguration getExperienceConfiguration() {
        if (!mIsInitialized) {
            throw new IllegalStateException("The XoneService must be initialized before trying to access the ExperienceConfiguration.");
        }

        return mAppConfiguration.getExperienceConfiguration();
    }

    /**
     * Milliseconds left until the next allowed event time, never below zero. Example: allowed at
     * 5,000 ms and now 3,000 ms gives 2,000.
     */
    private long getEventDelay() {
        long delay = 0;

        if (mNextAllowedEventDate != null) {
            delay = mNextAllowedEventDate.getTime() - (new Date()).getTime();

            if (delay <= 0) {
                delay = 0;
            }
        }

        return delay;
    }

    /**
     * The next slot is this event's firing time plus enterExitDelayMilliseconds. Example: now
     * 3,000, delay 2,000, gap 3,000 gives 8,000, three seconds after this event fires at 5,000.
     */
    private void setNextAllowedEventDate(long currentDelay) {
        mNextAllowedEventDate = new Date((new Date()).getTime() + currentDelay + ConfigManager.getInstance().enterExitDelayMilliseconds);
    }

    /**
     * Turns the manager's enter and exit reports into delayed listener calls on the main looper,
     * sharing one time slot between both kinds so events keep their order and spacing.
     */
    private class ServiceLocationContextManagerCallbacks implements LocationContextManager.LocationContextManagerCallbacks {
        @Override
        public void didEnter(final LocationContextImpl context) {
            // Clearing the dismissed flag on each new entry lets setListener redeliver this
            // context again.
            context.setDismissedByUser(false);

            final long delay = getEventDelay();
            DebugLog.d(TAG, "Enter Delay: " + delay);

            setNextAllowedEventDate(delay);

            final Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        DebugLog.i(TAG, "Top level Enter: " + context.getIdentifier());
                        mCurrentContext = context;
                        final XoneListener listener = getListener();

                        if (listener != null) {
                            listener.onEnteredXoneLocation(context);
                        }

                        // The "appEnteredLocation" event is recorded only if a listener was there
                        // to get the enter. Updates start only while the app is in the foreground,
                        // matching the lifecycle listener.
                        XoneService.runOnServiceThread(new Runnable() {
                            @Override
                            public void run() {
                                if (listener != null) {
                                    new TrackedEvent("appEnteredLocation")
                                            .addParam("venueId", context.getIdentifier())
                                            .record();
                                }

                                if (!mBackground) {
                                    context.listenForUpdates();
                                }
                            }
                        });
                    } catch (RuntimeException e) {
                        new TrackedError(e).record();
                    }
                }
            }, delay);
        }

        @Override
        public void didExit(final LocationContextImpl context) {
            final long delay = getEventDelay();
            DebugLog.d(TAG, "Exit Delay: " + delay);
            setNextAllowedEventDate(delay);

            final Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        DebugLog.i(TAG, "Top level Exit: " + context.getIdentifier());
                        // Cleared before the listener is told, so getCurrentLocationContext
                        // returns null inside onExitedXoneLocation.
                        mCurrentContext = null;
                        final XoneListener listener = getListener();

                        if (listener != null) {
                            listener.onExitedXoneLocation(context);
                        }

                        // Updates are stopped on the service thread, in order with other service
                        // work, whatever the foreground state.
                        XoneService.runOnServiceThread(new Runnable() {
                            @Override
                            public void run() {
                                context.stopUpdates();
                            }
                        });

                        context.cleanupListing();
                    } catch (RuntimeException e) {
                        new TrackedError(e).record();
                    }
                }
            }, delay);
        }
    }
}
