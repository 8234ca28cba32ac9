/*
 * Static entry points that forward to a single XoneManager instance, which SingletonHolder creates
 * the first time getInstance is called. Most calls that change state are wrapped in a Runnable and
 * posted to a Handler on the main Looper. They return at once and run later, in the order they
 * were posted, so an init posted before setListener is handled first. Queries and the opt-in,
 * opt-out, permission-result and external-scanning calls run straight away on the caller's thread.
 */
package com.pelvera;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.pelvera.internal.BaseXoneManager;

import java.util.Collection;

public final class XoneManager extends BaseXoneManager {

	private static final String TAG = XoneManager.class.getSimpleName();

	@Deprecated
	public static void init(final Context context, final String applicationKey) {
		// Builds a configuration with prefetch and enter redelivery turned off and keeps the other
		// XoneConfiguration defaults.
		init(
				context,
				applicationKey,
				new XoneConfiguration()
						.setPrefetchExperienceContent(false)
						.setRedeliverEnterOnListenerChange(false));
	}

	public static void init(
			final Context context,
			final String applicationKey,
			final XoneConfiguration configuration) {

		// Initialization is deferred even when this is called on the main thread, so nothing is
		// set up yet when the method returns.
		final Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {

			@Override
			public void run() {
				getInstance().initImpl(context, applicationKey, configuration, false);
			}

		});

	}

	public static void askForPermissionsIfNeeded(
			final String accessFineLocationRationale,
			final Activity activity) {

		// The check runs on the caller's thread, so a blank rationale throws here and not inside
		// the posted task. Text made only of whitespace counts as empty.
		if (accessFineLocationRationale == null || accessFineLocationRationale.trim().equals("")) {
			throw new IllegalArgumentException("Parameter 'accessFineLocationRationale' cannot be null or empty string.");
		}

		final Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {

			@Override
			public void run() {
				getInstance().askForPermissionsIfNeededImpl(accessFineLocationRationale, activity);
			}

		});

	}

	public static void setBluetoothListener(final XoneBluetoothListener listener) {

		final Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {

			@Override
			public void run() {
				getInstance().setBluetoothListenerImpl(listener);
			}

		});

	}

	public static void setListener(final XoneListener listener) {

		final Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {

			@Override
			public void run() {
				getInstance().setListenerImpl(listener);
			}

		});

	}

	/**
	 * Reads state directly, so work from calls that are still queued on the main thread may not be
	 * visible yet.
	 */
	public static LocationContext getCurrentContext() {
		return getInstance().getCurrentContextImpl();
	}

	public static void showListingActivity(
			final LocationContext locationContext,
			final Activity activity) {

		final Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {

			@Override
			public void run() {
				getInstance().showListingActivityImpl(locationContext, activity);
			}

		});

	}

	/**
	 * Runs synchronously, so it can take effect before an init that is still waiting in the main
	 * queue.
	 */
	public static void optOut(final Context context) {
		getInstance().optOutImpl(context);
	}

	@Deprecated
	public static void disable(final Context context) {
		optOut(context);
	}

	public static void optIn(final Context context) {
		getInstance().optInImpl(context);
	}

	@Deprecated
	public static void enable(final Context context) {
		optIn(context);
	}

	/**
	 * Opted in is the negation of the instance's hard-disabled check for this context.
	 */
	public static boolean isOptedIn(final Context context) {
		return !getInstance().isHardDisabled(context);
	}

	@Deprecated
	public static boolean isEnabled(final Context context) {
		return isOptedIn(context);
	}

	public static boolean isSupported(final Context context) {
		return getInstance().canRunXoneService(context);
	}

	public static void enableAutoTips(
			final Activity currentActivity,
			final XoneTipStyle style) {
		// Passes a null listener.
		enableAutoTips(currentActivity, style, null);
	}

	public static void enableAutoTips(
			final Activity currentActivity,
			final XoneTipStyle style,
			final XoneTip.XoneTipListener listener) {

		final Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {

			@Override
			public void run() {
				getInstance().enableAutoTipsImpl(currentActivity, style, listener);
			}

		});

	}

	public static void configureAutoTipStyle(
			final Class<? extends Activity> activityClass,
			final XoneTipStyle style) {

		final Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {

			@Override
			public void run() {
				getInstance().configureAutoTipStyleImpl(activityClass, style);
			}

		});

	}

	public static XoneTipStyle getAutoTipStyle() {
		return getInstance().getAutoTipStyleImpl();
	}

	public static void disableAutoTips(final Class<? extends Activity> activityClass) {

		final Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {

			@Override
			public void run() {
				getInstance().disableAutoTipsImpl(activityClass);
			}

		});

	}

	public static void disableAutoTipsPackage(final String pkg) {

		final Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {

			@Override
			public void run() {
				getInstance().disableAutoTipsPackageImpl(pkg);
			}

		});

	}

	public static boolean isBluetoothScanning() {
		return getInstance().isBluetoothScanningImpl();
	}

	public static void locationPermissionGranted() {
		getInstance().locationPermissionGrantedImpl();
	}

	public static void locationPermissionDenied() {
		getInstance().locationPermissionDeniedImpl();
	}

	/**
	 * The units differ: the start time is in nanoseconds, while both durations are in
	 * milliseconds.
	 */
	public static void setScanTimings(
			final long startTimeNanos,
			final int scanDurationMillis,
			final int betweenScanMillis) {

		final Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {

			@Override
			public void run() {
				getInstance().setScanTimingsImpl(startTimeNanos, scanDurationMillis, betweenScanMillis);
			}

		});

	}

	/**
	 * Called directly rather than posted, because the caller needs the returned manager.
	 */
	public static ExternalScanningManager enableExternalScanning() {
		return getInstance().enableExternalScanningImpl();
	}

	public static void disableExternalScanning() {
		getInstance().disableExternalScanningImpl();
	}

	public static void registerBeaconListener(
			final BeaconListener listener,
			final Collection<BeaconFilter> beaconFilters) {

		final Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {

			@Override
			public void run() {
				getInstance().registerBeaconListenerImpl(listener, beaconFilters);
			}

		});

	}

	public static void unregisterBeaconListener(final BeaconListener listener) {

		final Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {

			@Override
			public void run() {
				getInstance().unregisterBeaconListenerImpl(listener);
			}

		});

	}

	/**
	 * A private constructor, so the instance in SingletonHolder is the only one.
	 */
	private XoneManager() {}

	private static XoneManager getInstance() {
		return SingletonHolder.INSTANCE;
	}

	/**
	 * The JVM initializes this class on the first getInstance call, and class initialization runs
	 * only once, so one instance is created lazily without explicit locking.
	 */
	private static class SingletonHolder {
		private static XoneManager INSTANCE = new XoneManager();
	}

}
