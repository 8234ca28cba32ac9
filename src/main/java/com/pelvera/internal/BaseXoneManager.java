/*
 * Manages a bound connection to XoneService. Calls are forwarded to the service when it is bound;
 * otherwise they are stored in static pending slots that are replayed and cleared once the service
 * connects. Startup is gated first by a capability check (OS level and BLE support) and then by a
 * persisted opt-out flag. That flag and the time of the last permission prompt live in one
 * SharedPreferences file. Opting out stops the service and keeps its listeners for a later
 * restart. Opting in starts the service again, and auto-tip calls need enableAutoTipsImpl to have
 * run first.
 */
package com.pelvera.internal;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.util.Log;

import com.pelvera.BeaconFilter;
import com.pelvera.BeaconListener;
import com.pelvera.ExternalScanningManager;
import com.pelvera.LocationContext;
import com.pelvera.XoneBluetoothListener;
import com.pelvera.XoneConfiguration;
import com.pelvera.XoneListener;
import com.pelvera.XoneTip;
import com.pelvera.XoneTipStyle;
import com.pelvera.internal.utilities.DebugLog;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public abstract class BaseXoneManager 
{
	private static final String TAG = "XoneManagerBase";
	
	/**
	 * One preferences file holds both the opt-out flag and the last permission-prompt time.
	 */
	private static final String XONEMANAGER_PREFERENCES_STRING = "com.pelvera.xonemanager";
    private static final String DISABLED_KEY = "DISABLED";
    private static final String PERMISSION_CHECK_KEY = "PERMISSION_CHECK";

    private XoneService mXoneService;
    private boolean mBound = false;
    /**
     * Null means not yet read from preferences; after the first read or write, the cached value is
     * used instead of preferences.
     */
    private Boolean mDisabled = null;
    private AutoTipper mAutoTipper = null;
    /**
     * Result of the last canRunXoneService call that had a non-null context; false until such a
     * call is made.
     */
    private boolean mCanRunXoneService = false;

    //Since we won't know about listeners that are set prior to the service being spun up, if the service isn't
    //running (including when it needs to be spun up) store these as 'pending' and apply them when it is started.
    private static class PendingServiceData
    {
        /**
         * Fields are static, so they are shared by every manager instance; each slot keeps only
         * the most recent value, with later calls overwriting earlier ones.
         */
        private static XoneListener listener;
        private static XoneBluetoothListener bluetoothListener;
        private static LocationContextImpl locationContextForListing;
        private static Activity activityForListing;
        private static Boolean locationPermission;
        private static BleScanConfiguration scanTimings;
        private static ExternalScanningManager externalScanningManager;
        /**
         * Keyed by listener, so registering the same listener again before connection replaces its
         * filters.
         */
        private static Map<BeaconListener, Collection<BeaconFilter>> listenersToFilters;

        /**
         * Called after a connection replays the slots, so later disconnected calls start from
         * empty.
         */
        private static void clear()
        {
            listener = null;
            bluetoothListener = null;
            locationContextForListing = null;
            activityForListing = null;
            locationPermission = null;
            scanTimings = null;
            externalScanningManager = null;
            listenersToFilters = null;
        }
    }

    /**
     * Checks capability before the opt-out flag, so an incapable device never reads preferences
     * here. A null apiKey starts the service with null settings.
     */
    protected void initImpl(Context context, String apiKey, XoneConfiguration config, Boolean debugMode)
	{
        if (canRunXoneService(context)) {
            if (isHardDisabled(context)) {
                Log.i(TAG, "Xone Framework has been manually disabled");
            } else {
                XoneSettings xoneSettings = null;

                if (apiKey != null) {
                    xoneSettings = new XoneSettings(apiKey, debugMode, config);
                }

                startService(context, xoneSettings, false);
            }
        }
	}

    /**
     * Example: init calls this with a context on a device below KitKat and stores false; later
     * configureAutoTipStyleImpl calls it with null and gets that cached false without re-checking.
     */
    protected boolean canRunXoneService(final Context context)
    {
        //Should be called after init with context, then used after that with null context.  Will keep returning last result
        if (context == null)
        {
            return mCanRunXoneService;
        }

        // Reset first so every recomputation starts from false and only the final branch can set
        // true.
        mCanRunXoneService = false;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
        {
            Log.i(TAG, "Device's Android OS is not compatible with the Xone Framework, Xone Framework not enabled.");
        }
        else if (!CapabilitiesManager.hasBLE(context))
        {
            Log.i(TAG, "Device does not support BLE, Xone Framework not enabled");
        }
        else
        {
            mCanRunXoneService = true;
        }

        return mCanRunXoneService;
    }

    /**
     * Null when the service is not bound, including after a disconnect.
     */
    protected LocationContext getCurrentContextImpl()
    {
        return isServiceAvailable() ? mXoneService.getCurrentLocationContext() : null;
    }
	
	protected boolean isHardDisabled(Context context)
	{
        return getDisabledState(context);
    }
	
	/**
	 * Only acts while opted out; the flag is cleared before startup, and the intent is marked as
	 * coming from enable with null settings.
	 */
	protected synchronized void optInImpl(Context context)
	{		
		if (isHardDisabled(context))
		{
            saveDisabledState(context, false);
			if (canRunXoneService(context))
            {
                startService(context, null, true);
            }
		}
	}

	/**
	 * The flag is persisted on the calling thread, so isHardDisabled reports true at once. The
	 * event and the service stop run later on the service thread.
	 */
	protected synchronized void optOutImpl(final Context context)
	{
		if (!isHardDisabled(context))
		{
            saveDisabledState(context, true);

            XoneService.runOnServiceThread(new Runnable()
            {
                @Override
                public void run()
                {
                    new TrackedEvent("disable").addParam("reason", "hard").record(true);
                    stopService(context);
                }
            });
		}
	}

	/**
	 * Same pattern as the other setters: forward when bound, otherwise stash in the pending slot,
	 * where only the last value survives until connection.
	 */
	protected void setListenerImpl(XoneListener listener)
    {
        if (isServiceAvailable())
        {
            mXoneService.setListener(listener);
        }
        else
        {
            PendingServiceData.listener = listener;
        }
	}

    protected void setBluetoothListenerImpl(XoneBluetoothListener listener)
    {
        if (isServiceAvailable())
        {
            mXoneService.setBluetoothListener(listener);
        }
        else
        {
            PendingServiceData.bluetoothListener = listener;
        }
    }

    protected void showListingActivityImpl(LocationContext locationContext, Activity activity)
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
        {
            Log.e(TAG, "showListingActivity called with API version " + Build.VERSION.SDK_INT + ", requires at least API 19");
            return;
        }
        else if ((locationContext == null) || (activity == null))
        {
            Log.e(TAG, "Null locationContext and/or activity provided to showListingActivity(), listing will not be shown");
            return;
        }
        else if (activity.isFinishing() || activity.isDestroyed())
        {
            Log.i(TAG, "Activity is finishing or destroyed - will not show listing");
            return;
        }

        // The cast requires a LocationContextImpl; any other implementation throws
        // ClassCastException. The listing is preloaded in both branches, so loading starts before
        // the service connects.
        if (isServiceAvailable())
        {
            ((LocationContextImpl)locationContext).preloadListing();
            sendListingIntent(locationContext, activity);
        }
        else
        {
            ((LocationContextImpl)locationContext).preloadListing();
            PendingServiceData.locationContextForListing = (LocationContextImpl)locationContext;
            // The activity is held in a static slot until the connection replays it.
            PendingServiceData.activityForListing = activity;
        }
    }

    protected void enableAutoTipsImpl(Activity activity, XoneTipStyle tipStyle, XoneTip.XoneTipListener tipListener)
    {
        // Passing the activity as a context recomputes and caches the capability, which the later
        // auto-tip calls read with a null context.
        if (!canRunXoneService(activity))
        {
            return;
        }

        if (tipStyle == null)
        {
            tipStyle = XoneTipStyle.newBuilder().build();
        }

        // The first call installs the tipper as the service listener, replacing any XoneListener
        // set earlier; later calls only reconfigure styles and the tip listener.
        if (mAutoTipper == null)
        {
            mAutoTipper = new AutoTipper(activity, tipStyle, tipListener);
            setListenerImpl(mAutoTipper);
        }
        else
        {
            mAutoTipper.configure(tipStyle, tipListener);
        }
    }

    protected XoneTipStyle getAutoTipStyleImpl()
    {
        return mAutoTipper == null ? null : mAutoTipper.getGlobalStyle();
    }

    protected void configureAutoTipStyleImpl(Class<? extends Activity> clazz, XoneTipStyle tipStyle)
    {
        // Uses the cached capability, so this silently does nothing on incapable devices or before
        // any capability check with a context.
        if (!canRunXoneService(null))
        {
            return;
        }

        if (mAutoTipper == null)
        {
            throw new IllegalStateException("You must enable auto tips before configuring auto tip styles.");
        }

        if (clazz == null)
        {
            throw new IllegalArgumentException("activityClass cannot be null");
        }

        mAutoTipper.configureActivity(clazz, tipStyle);
    }

    protected void disableAutoTipsImpl(Class<? extends Activity> activityClass)
    {
        // Same gating as configureAutoTipStyleImpl: a no-op when not capable, and an exception if
        // auto tips were never enabled.
        if (!canRunXoneService(null))
        {
            return;
        }

        if (mAutoTipper == null)
        {
            throw new IllegalStateException("You must enable auto tips before disabling activities.");
        }

        if (activityClass == null)
        {
            throw new IllegalArgumentException("activityClass cannot be null");
        }

        mAutoTipper.disableActivity(activityClass);
    }

    protected void disableAutoTipsPackageImpl(String pkg)
    {
        // Same gating as the other auto-tip methods, with a null package rejected after the tipper
        // check.
        if (!canRunXoneService(null))
        {
            return;
        }

        if (mAutoTipper == null)
        {
            throw new IllegalStateException("You must enable auto tips before disabling packages.");
        }

        if (pkg == null)
        {
            throw new IllegalArgumentException("pkg cannot be null");
        }

        mAutoTipper.disablePackage(pkg);
    }

    protected boolean isBluetoothScanningImpl()
    {
        return isServiceAvailable() ? mXoneService.isBluetoothScanning() : false;
    }

    protected void askForPermissionsIfNeededImpl(String rationale, Activity activity)
    {
        if (activity == null)
        {
            return;
        }

        // No prompt when runtime permissions do not apply or location permission is already
        // granted.
        if (!LocationPermissionManager.getRuntimePermissionsEnabled(activity) || LocationPermissionManager.hasLocationPermission(activity))
        {
            return;
        }

        long lastPermissionCheckTimestamp = getLastPermissionCheckTimestamp(activity);
        // Example: with a stored time T and an interval of 3600 s, the next prompt is allowed
        // after T + 3,600,000 ms. On the first call, T is 0, so the current time already exceeds
        // the limit and the prompt shows.
        long nextPermissionCheckTimestamp = lastPermissionCheckTimestamp + (ConfigManager.getInstance().permissionCheckIntervalSeconds * DateUtils.SECOND_IN_MILLIS);
        if (System.currentTimeMillis() > nextPermissionCheckTimestamp)
        {
            // The time is saved before launching, so a repeat call within the interval is
            // throttled even if the prompt is still open.
            saveLastPermissionCheckTimestamp(activity, System.currentTimeMillis());
            Intent intent = new Intent(activity, PermissionActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.putExtra("accessFineLocationRationale", rationale);
            activity.startActivity(intent);
        }
        else
        {
            String nextCheckReadableString = DateUtils.getRelativeTimeSpanString(nextPermissionCheckTimestamp,
                    System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString();
            // Lower-cased so the relative phrase reads naturally mid-sentence in the log.
            nextCheckReadableString = nextCheckReadableString.toLowerCase();
            Log.i(TAG, "We did not show a permission request (with rationale '" + rationale + "') because not enough time had elapsed since the previous permission request.  The next permission prompt will occur " + nextCheckReadableString + ".");
        }
    }

    protected void locationPermissionGrantedImpl()
    {
        if (isServiceAvailable())
        {
            mXoneService.locationPermissionGranted();
        }
        else
        {
            // Boolean slot: null means no pending decision; a later grant or deny before
            // connection overwrites an earlier one.
            PendingServiceData.locationPermission = true;
        }
    }

    protected void locationPermissionDeniedImpl()
    {
        if (isServiceAvailable())
        {
            mXoneService.locationPermissionDenied();
        }
        else
        {
            PendingServiceData.locationPermission = false;
        }
    }

    protected void setScanTimingsImpl(long startTimeNanos, int scanDurationMillis, int pauseBetweenScansMillis)
    {
        BleScanConfiguration scanTimings = new BleScanConfiguration(startTimeNanos, scanDurationMillis, pauseBetweenScansMillis);
        if (isServiceAvailable())
        {
            mXoneService.setScanTimings(scanTimings);
        }
        else
        {
            PendingServiceData.scanTimings = scanTimings;
        }
    }

    /**
     * Each call creates a new manager that replaces any previous one in the service or the pending
     * slot; the caller feeds scan results through the returned object.
     */
    public ExternalScanningManager enableExternalScanningImpl()
    {
        Log.i(TAG, "enableExternalScanning() called, Xone will depend on external scanning to provide BLE scan results");
        ExternalScanningManager externalScanningManager = new ExternalScanningManager();

        if (isServiceAvailable())
        {
            mXoneService.setExternalScanningManager(externalScanningManager);
        }
        else
        {
            PendingServiceData.externalScanningManager = externalScanningManager;
        }

        return externalScanningManager;
    }

    public void disableExternalScanningImpl()
    {
        Log.i(TAG, "disableExternalScanning called, Xone will no longer depend on external scanning and will handle BLE scanning itself");
        if (isServiceAvailable())
        {
            mXoneService.setExternalScanningManager(null);
        }
        else
        {
            // Clearing the pending slot keeps an earlier, not-yet-applied enable from being
            // replayed on connection.
            PendingServiceData.externalScanningManager = null;
        }
    }

    public void registerBeaconListenerImpl(BeaconListener beaconListener, Collection<BeaconFilter> beaconFilters)
    {
        if (isServiceAvailable())
        {
            mXoneService.registerBeaconListener(beaconListener, beaconFilters);
        }
        else
        {
            if (PendingServiceData.listenersToFilters == null)
            {
                PendingServiceData.listenersToFilters = new HashMap<>();
            }
            PendingServiceData.listenersToFilters.put(beaconListener, beaconFilters);
        }
    }

    public void unregisterBeaconListenerImpl(BeaconListener beaconListener)
    {
        if (isServiceAvailable())
        {
            mXoneService.unregisterBeaconListener(beaconListener);
        }
        else if (PendingServiceData.listenersToFilters != null)
        {
            PendingServiceData.listenersToFilters.remove(beaconListener);
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
	private void startService(Context context, XoneSettings settings, boolean isEnable) 
	{	    
	    Context appContext = context.getApplicationContext();
	    
        Intent serviceIntent = new Intent(appContext, XoneService.class);
        serviceIntent.putExtra("xoneSettings", settings);
        serviceIntent.putExtra("fromEnable", isEnable);
        // Starting before binding keeps the service running independently of this binding.
        // BIND_WAIVE_PRIORITY stops the binding from raising the service's scheduling priority.
        appContext.startService(serviceIntent);
      	appContext.bindService(serviceIntent, connection, Context.BIND_WAIVE_PRIORITY);
	}

	private void stopService(Context context) 
	{
    	Context appContext = context.getApplicationContext();
    	
    	// Only the two listeners are carried over to a restart; the other forwarded state, such as
    	// scan timings and beacon listeners, is not stashed here.
    	if (isServiceAvailable())
        {
            //Keep listeners so we can pass them to service when it comes back up
    		PendingServiceData.listener = mXoneService.getListener();
            PendingServiceData.bluetoothListener = mXoneService.getBluetoothListener();
           	appContext.unbindService(connection);
           	// mXoneService keeps its reference, but with mBound false, isServiceAvailable reports
           	// false and later calls go to the pending slots.
           	mBound = false;
    	}

	    Intent serviceIntent = new Intent(appContext, XoneService.class);
	    appContext.stopService(serviceIntent);	   	    
	}

	private void sendListingIntent(LocationContext locationContext, Activity activity)
    {
        final LocationContextImpl locContextImpl = (LocationContextImpl) locationContext;
        // The context is cached in the service and only its identifier travels in the intent,
        // which ListingActivity uses to look it up.
        XoneService.getInstance().cacheLocationContext(locContextImpl);
        Intent intent = new Intent(XoneService.getInstance().getApplicationContext(), ListingActivity.class);        
        intent.putExtra("contextIdentifier", locContextImpl.getIdentifier());
        activity.startActivity(intent);
    }

    private boolean isServiceAvailable()
    {
        // Both are needed: onServiceDisconnected clears only mBound and leaves the old service
        // reference in place.
        return mXoneService != null && mBound;
    }

    private boolean getDisabledState(Context context)
    {
        if (mDisabled == null)
        {
            SharedPreferences sharedPref = context.getApplicationContext().
                    getSharedPreferences(XONEMANAGER_PREFERENCES_STRING, Context.MODE_PRIVATE);
            // Defaults to not disabled when the key has never been written.
            mDisabled = sharedPref.getBoolean(DISABLED_KEY, false);
        }

        return mDisabled;
    }

    private void saveDisabledState(Context context, boolean state)
    {
        // The cache is updated at once, while apply() writes to disk asynchronously, so reads in
        // this process see the new state immediately.
        mDisabled = state;
        SharedPreferences sharedPref = context.getApplicationContext().getSharedPreferences(
                XONEMANAGER_PREFERENCES_STRING, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(DISABLED_KEY, state);
        editor.apply();
    }

    private Long getLastPermissionCheckTimestamp(Context context)
    {
        SharedPreferences sharedPref = context.getApplicationContext().
                getSharedPreferences(XONEMANAGER_PREFERENCES_STRING, Context.MODE_PRIVATE);
        // Returns 0 when no prompt has been recorded, which lets the first permission check
        // through.
        return sharedPref.getLong(PERMISSION_CHECK_KEY, 0L);
    }

    private void saveLastPermissionCheckTimestamp(Context context, long timestamp)
    {
        SharedPreferences sharedPref = context.getApplicationContext().getSharedPreferences(
                XONEMANAGER_PREFERENCES_STRING, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putLong(PERMISSION_CHECK_KEY, timestamp);
        editor.apply();
    }

    /**
     * The replay order is listeners, a pending listing, the permission decision, scan timings,
     * external scanning, and then beacon listeners; all slots are cleared afterwards. If the
     * system reconnects after a disconnect, this runs again and replays whatever was stashed
     * meanwhile.
     */
    private ServiceConnection connection = new ServiceConnection()
	{
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) 
        {
        	XoneService.ServiceBinder binder = (XoneService.ServiceBinder) service;     	
            mXoneService = binder.getService();
          	mBound = true;
          	
          	//set any pending data
          	if (PendingServiceData.listener != null)
            {
          		mXoneService.setListener(PendingServiceData.listener);
            }
            if (PendingServiceData.bluetoothListener != null)
            {
          		mXoneService.setBluetoothListener(PendingServiceData.bluetoothListener);
            }
            if (PendingServiceData.locationContextForListing != null)
            {
                // Passes the stored activity together with the context; both were set together in
                // showListingActivityImpl.
                sendListingIntent(PendingServiceData.locationContextForListing, PendingServiceData.activityForListing);
            }
            if (PendingServiceData.locationPermission != null)
            {
                // The pending decision goes to the static service instance rather than through
                // mXoneService.
                if (PendingServiceData.locationPermission)
                {
                    XoneService.getInstance().locationPermissionGranted();
                }
                else
                {
                    XoneService.getInstance().locationPermissionDenied();
                }
            }
            if (PendingServiceData.scanTimings != null)
            {
                mXoneService.setScanTimings(PendingServiceData.scanTimings);
            }
            if (PendingServiceData.externalScanningManager != null)
            {
                mXoneService.setExternalScanningManager(PendingServiceData.externalScanningManager);
            }
            if (PendingServiceData.listenersToFilters != null)
            {
                for (BeaconListener currentListener : PendingServiceData.listenersToFilters.keySet())
                {
                    mXoneService.registerBeaconListener(currentListener, PendingServiceData.listenersToFilters.get(currentListener));
                }
            }

          	PendingServiceData.clear();
        }
        
        @Override
        public void onServiceDisconnected(ComponentName className) 
        {
            DebugLog.e(TAG, "XoneManager disconnected from XoneService");
            // Only the bound flag is cleared; the calls that follow go to the pending slots until
            // a reconnection replays them.
            mBound = false;
        }
    };
}
