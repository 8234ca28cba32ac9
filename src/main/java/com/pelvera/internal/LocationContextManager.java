/*
 * Tracks which beacon region and location context the device is in, and reports enters and exits
 * to one LocationContextManagerCallbacks. A beacon enter goes through the venue cache. Its
 * region() step switches regions and records events. Its loaded() step fetches the context's HTML
 * and, if the region is still current, passes the context to enterContext, which calls didEnter,
 * optionally after prefetching experience content. A beacon exit goes to didExitInternal, which
 * may debounce it with a scheduled future that a later entry cancels. Location updates refresh
 * venue data from cache or server and preload web content for the closest venues.
 */
package com.pelvera.internal;

import android.annotation.TargetApi;
import android.location.Location;
import android.os.Build;
import android.util.LruCache;

import com.pelvera.BeaconFilter;
import com.pelvera.BeaconListener;
import com.pelvera.BeaconTelemetry;
import com.pelvera.ExperienceCallback;
import com.pelvera.IBeacon;
import com.pelvera.LocationContext;
import com.pelvera.internal.utilities.DebugLog;
import com.pelvera.internal.utilities.Json;
import com.pelvera.internal.utilities.SerializationException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Beacon enter/exit handling, debounced exits and experience-content results are posted to the
 * service thread before they touch the region, context and exit-future fields.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
class LocationContextManager
    implements BeaconListener, LocationListener,
        ConfigManager.ConfigListener {
    private static final String TAG = "LocationContextManager";
    private LocationProvider mLocationProvider;
    /**
     * Context last handed toward didEnter; cleared on exit, used to dedupe repeated enters and to
     * choose what didExit receives.
     */
    private LocationContextImpl mCurrentLocationContext;
    /**
     * Region of the beacon currently inside, or null. Async results compare against it to drop
     * work for a region left meanwhile.
     */
    private RegionInfo mCurrentRegionInfo;
    /**
     * Capacity is read from config once, at construction; later config changes do not resize it.
     * With LruCache's default sizing each entry counts as one, so the least recently used context
     * is evicted beyond maxCachedContexts entries.
     */
    private LruCache<String,LocationContextImpl> mCachedLocationContexts =
            new LruCache<String,LocationContextImpl>(
                    ConfigManager.getInstance().maxCachedContexts);
    /**
     * Last fix accepted by update's displacement filter; new fixes are measured against it, not
     * against the newest fix received.
     */
    private Location mLastUsedLocation;
    private boolean mStarted;
    /**
     * Pending debounced exit, if any; cancelled by a region callback, by stop, or by an immediate
     * exit.
     */
    private ScheduledFuture<?> mExitFuture;
    /**
     * Set by stop and cleared only by start; queued beacon enters skip their venue load, and exits
     * are never delayed.
     */
    private boolean mStopping;

    public LocationContextManager(GlobalDependencyProvider globalDependencyProvider) {
        mLocationProvider = globalDependencyProvider.getLocationProvider();
    }
    public LocationContextManager() {
        this(XoneService.getInstance().getGlobalDependencyProvider());
    }

    /**
     * Does nothing while already started. Region and context are cleared before subscribing, so
     * state left from an earlier run cannot suppress the first enter.
     */
    public void start() {
        if (!mStarted) {
            DebugLog.i(TAG, "Starting LocationContextManager");
            mStarted = true;
            mStopping = false;
            mCurrentRegionInfo = null;
            mCurrentLocationContext = null;
            mLocationProvider.addListener(this);
            mLocationProvider.requestLocationUpdate();
            registerAsBeaconListener();
            ConfigManager.getInstance().addListener(this);
        }
    }

    /**
     * Has no mStarted guard. mStopping is set first so runnables already queued by enteredIBeacon
     * do nothing. The pending debounced exit is cancelled and the exit is delivered here directly,
     * without an exitedBeaconRegion event.
     */
    public void stop() {
        mStopping = true;
        XoneService.getInstance().getBeaconTracker().removeListener(this);
        ConfigManager.getInstance().removeListener(this);
        if (mLocationProvider != null) {
            mLocationProvider.removeListener(this);
        }
        if (mExitFuture != null) {
            mExitFuture.cancel(false);
            mExitFuture = null;
        }
        // Fields are cleared before didExit so the manager is already idle when the callback runs.
        LocationContextImpl contextToExit = mCurrentLocationContext;
        mCurrentLocationContext = null;
        mCurrentRegionInfo = null;
        if (contextToExit != null && mCallbacks != null) {
            mCallbacks.didExit(contextToExit);
        }
        mStarted = false;
    }

    /**
     * Listens only for beacons with the configured default proximity UUID; onChange calls this
     * again when that UUID changes.
     */
    private void registerAsBeaconListener() {
        List<BeaconFilter> filters = new ArrayList<BeaconFilter>();
        filters.add(new BeaconFilter(UUID.fromString(ConfigManager.getInstance().defaultProximityUuid)));
        XoneService.getInstance().getBeaconTracker().addListener(this, filters);
    }

    private LocationContextManagerCallbacks mCallbacks;
    public void setCallbacks(LocationContextManagerCallbacks callbacks) {
        mCallbacks = callbacks;
    }

    public interface LocationContextManagerCallbacks {
        void didEnter(LocationContextImpl locationContext);
        void didExit(LocationContextImpl locationContext);
    }

    /**
     * Returns null on a miss; a hit marks the entry as most recently used.
     */
    public LocationContextImpl getCachedLocationContext(String identifier) {
        return mCachedLocationContexts.get(identifier);
    }

    /**
     * Keyed by getIdentifier(); a context with an existing identifier replaces the older entry.
     */
    public void cacheLocationContext(LocationContextImpl locationContext) {
        mCachedLocationContexts.put(
                locationContext.getIdentifier(), locationContext);
    }

    /**
     * Only a changed proximity UUID re-registers; other config changes, or any change while
     * stopped, leave the subscription as it is.
     */
    @Override
    public void onChange(ConfigManager config, ConfigManager old) {
        if (mStarted) {
            if (!config.defaultProximityUuid
                    .equals(old.defaultProximityUuid)) {
                registerAsBeaconListener();
            }
        }
    }

    @Override
    public void enteredIBeacon(final IBeacon iBeacon, final BeaconTelemetry beaconTelemetry) {
        XoneService.runOnServiceThread(new Runnable() {
            @Override
            public void run() {
                if (!mStopping) {
                    VenueCache.getInstance().load(
                            (Beacon)iBeacon, mLocationProvider.getLastKnownLocation(), new
                                    VenueCache.Callback() {
                                @Override
                                public void region(
                                        final RegionInfo regionInfo) {
                                    // Any region report cancels a pending debounced exit. Leaving
                                    // and re-entering the same beacon within the delay therefore
                                    // produces neither an exit nor a second enter event.
                                    if (mExitFuture != null) {
                                        mExitFuture.cancel(false);
                                        mExitFuture = null;
                                    }
                                    // A different region is exited at once, without debounce,
                                    // before the new one is adopted. An equal region keeps the
                                    // existing RegionInfo instance, which matters because
                                    // didExitInternal compares by reference.
                                    if (mCurrentRegionInfo != null && !mCurrentRegionInfo.equals(regionInfo)) {
                                        didExitInternal(
                                                mCurrentRegionInfo, null, false);
                                    }
                                    if (mCurrentRegionInfo == null) {
                                        DebugLog.i(TAG, "Entering region "
                                                + regionInfo);
                                        mCurrentRegionInfo = regionInfo;
                                        recordEvent("enteredBeaconRegion",
                                                regionInfo,
                                                beaconTelemetry);
                                    }
                                }

                                @Override
                                public void loaded(
                                        final LocationContextImpl context) {
                                    // A null context sends no enter; the region stays current with
                                    // no context.
                                    if (context != null) {
                                        // With a proximity condition, the last known location must
                                        // satisfy it or the enter is not reported.
                                        if (mCurrentRegionInfo != null &&
                                                mCurrentRegionInfo.proximityCondition != null &&
                                                !mCurrentRegionInfo.proximityCondition
                                                        .isSatisfiedByLocation(
                                                                mLocationProvider
                                                                        .getLastKnownLocation())) {
                                            DebugLog.w(TAG, "Not reporting enter to app beacause of failed proximity condition");
                                        } else {
                                            DebugLog.i(TAG, "Loaded context: " + context);
                                            // Captured so the async HTML callback can tell whether
                                            // the region changed while content was loading.
                                            final RegionInfo regionInfo = mCurrentRegionInfo;
                                            WebContentLoader.getInstance().load(context.getContentUrl(), new WebContentLoader.Callback() {
                                                @Override
                                                public void loaded(String html, Map<String, String> contentOptions) {
                                                    // Enter happens only once non-empty HTML has
                                                    // arrived, and only while its region is still
                                                    // current. Empty content or a load error leaves the
                                                    // region entered but with no context.
                                                    if (html != null && !html.isEmpty() && mCurrentRegionInfo != null
                                                            && mCurrentRegionInfo.equals(regionInfo)) {
                                                        // A content-less copy receives the fetched HTML and
                                                        // options; that copy is what enterContext stores and
                                                        // reports.
                                                        LocationContextImpl loadedContext = context.copyWithoutContent();
                                                        loadedContext.setHtml(html);
                                                        loadedContext.setContentOptions(contentOptions);
                                                        enterContext(loadedContext);
                                                    }
                                                }

                                                @Override
                                                public void error(Exception e) {
                                                    DebugLog.e(TAG, "Error fetching web content: ", e);
                                                }
                                            });
                                        }
                                    }
                                }

                                @Override
                                public void error(Exception e) {
                                    DebugLog.e(TAG,
                                            "Error loading venue from cache",
                                            e);
                                }
                            });
                }
            }
        });
    }

    @Override
    public void exitedIBeacon(final IBeacon iBeacon, final BeaconTelemetry beaconTelemetry) {
        XoneService.runOnServiceThread(new Runnable() {
            @Override
            public void run() {
                // Only the beacon of the current region triggers an exit; exits from other beacons
                // are ignored.
                if (mCurrentRegionInfo != null &&
                        mCurrentRegionInfo.beaconRegion != null &&
                        mCurrentRegionInfo.beaconRegion.equals(iBeacon)) {
                    didExitInternal(mCurrentRegionInfo, beaconTelemetry, true /*delayAction*/);
                }
            }
        });
    }

    /**
     * Entering an equal context again does nothing, so a region report that resolves to the same
     * venue sends neither exit nor enter.
     */
    private void enterContext(final LocationContextImpl newLocationContext) {
        if (mCurrentLocationContext != null &&
                mCurrentLocationContext.equals(newLocationContext)) {
            DebugLog.i(TAG,
                    "Received new regionInfo for same context, not bubbling any enter/exit events");
            return;
        }

        // Set before any callback, so further loads of the same context are deduped even while
        // experience content is still loading.
        mCurrentLocationContext = newLocationContext;

        if (mCallbacks != null) {
            if (XoneService.getInstance()
                           .shouldPrefetchExperienceContent()) {
                // Non-null here, because the HTML callback checked mCurrentRegionInfo just before
                // calling enterContext. The async results use it to drop the enter if the region
                // was left or replaced meanwhile.
                final RegionInfo regionInfo = mCurrentRegionInfo;

                DebugLog.i(TAG, "Loading experience content...");

                newLocationContext.loadExperienceContent(new ExperienceCallback() {
                    @Override
                    public void onSuccess(final LocationContext context) {
                        XoneService.runOnServiceThread(new Runnable() {
                            @Override
                            public void run() {
                                if (regionInfo.equals(mCurrentRegionInfo)) {
                                    DebugLog.i(TAG,
                                               "Sending enter after loading experience content");
                                    // On success, the context delivered by the loader is reported
                                    // rather than newLocationContext.
                                    mCallbacks.didEnter((LocationContextImpl)context);
                                }
                            }
                        });
                    }

                    @Override
                    public void onError(Exception exception) {
                        XoneService.runOnServiceThread(new Runnable() {
                            @Override
                            public void run() {
                                if (regionInfo.equals(mCurrentRegionInfo)) {
                                    DebugLog.i(TAG,
                                               "Sending enter after experience" +
                                               " content load failure");
                                    // A failed prefetch still reports the enter, with the context
                                    // as it was before loading.
                                    mCallbacks.didEnter(newLocationContext);
                                }
                            }
                        });

                    }
                });
            }
            else {
                DebugLog.i(TAG,
                           "Sending enter without loading experience content");
                mCallbacks.didEnter(newLocationContext);
            }
        }
    }

    /**
     * Has three outcomes. A RegionInfo that is not the current instance is only logged. When not
     * stopping, with delayAction set and a positive debounce delay, it reschedules itself with
     * delayAction false. Otherwise it exits now. Example: with a 5000 ms delay, a beacon exit at
     * t=0 performs the real exit at t=5000 unless a region callback cancels mExitFuture first.
     */
    private void didExitInternal(final RegionInfo regionInfo,
            final BeaconTelemetry beaconTelemetry,
            boolean delayAction) {
        if (regionInfo != mCurrentRegionInfo) {
            DebugLog.e(TAG, "Received Exit for different regionInfo than the current one, there likely is a problem");
        }
        else if (!mStopping && delayAction &&
                ConfigManager.getInstance().exitVenueDebounceDelayMilliseconds > 0) {
            DebugLog.i(TAG, "Delaying exit for " + regionInfo);
            // Only one delayed exit is pending at a time; a repeated exit restarts the delay.
            if (mExitFuture != null) {
                mExitFuture.cancel(false);
            }
            mExitFuture = XoneService.runOnServiceThread(new Runnable() {
                @Override
                public void run() {
                    didExitInternal(regionInfo, beaconTelemetry, false);
                }
            }, ConfigManager.getInstance().exitVenueDebounceDelayMilliseconds,
                    TimeUnit.MILLISECONDS);
        }
        else {
            DebugLog.i(TAG, "Exiting region " + regionInfo);
            if (mExitFuture != null) {
                mExitFuture.cancel(false);
            }
            mExitFuture = null;
            // Reads mCurrentRegionInfo, the same instance as regionInfo here, so it must run
            // before that field is cleared.
            recordEvent("exitedBeaconRegion", mCurrentRegionInfo, beaconTelemetry);
            LocationContextImpl contextToExit = mCurrentLocationContext;
            mCurrentLocationContext = null;
            mCurrentRegionInfo = null;
            // didExit is sent only if a context was entered; a region that never got a context
            // exits with just the tracking event.
            if (contextToExit != null && mCallbacks != null) {
                mCallbacks.didExit(contextToExit);
            }
        }
    }

    /**
     * Any RuntimeException while building or recording is reported as a TrackedError instead of
     * reaching the caller, including the NullPointerException from a region whose beaconRegion is
     * null.
     */
    private void recordEvent(String eventName, RegionInfo regionInfo, BeaconTelemetry beaconTelemetry) {
        try {
            TrackedEvent evt = new TrackedEvent(eventName)
                    .addParam("id", regionInfo.identifier)
                    .addParam("uuid", regionInfo.beaconRegion.getProximityUUID().toString())
                    .addParam("major", regionInfo.beaconRegion.getMajor())
                    .addParam("minor", regionInfo.beaconRegion.getMinor())
                    .addParam("location", mLocationProvider.getLastKnownLocation());
            // Telemetry is null for exits caused by a region switch; battery and temperature are
            // added only when present.
            if (beaconTelemetry != null) {
                if (beaconTelemetry.getBatteryLevel() != null) {
                    evt.addParam("batteryLevel", beaconTelemetry.getBatteryLevel());
                }
                if (beaconTelemetry.getTemperature() != null) {
                    evt.addParam("temperature", beaconTelemetry.getTemperature());
                }
            }
            evt.record();
        }
        catch (RuntimeException e) {
            new TrackedError(e).record();
        }
    }

    /**
     * Example: with minLocationUpdateDisplacement 50 m, a fix 30 m from the last accepted one is
     * ignored and the reference point stays put, so slow drift is accepted once it adds up to 50
     * m.
     */
    @Override
    public void update(Location location) {
        // Only update the contexts if location change is large enough.
        if (mLastUsedLocation != null &&
                location.distanceTo(mLastUsedLocation) <
                ConfigManager.getInstance().minLocationUpdateDisplacement) {
            DebugLog.i(TAG, "Ignoring location update because it is too close to the previous one");
        } else {
            mLastUsedLocation = location;

            // Inside a radius the server already covered, results come from VenueCache and only
            // beacons it reports as stale are re-queried with lookupBeacons. Outside every radius,
            // a full nearbyVenues request is sent.
            if (RadiusCache.getInstance().containsLocation(location)) {
                DebugLog.i(TAG, "Location " + location + " inside of server radii; " +
                        "serving updates from cache");
                VenueCache.NearbyVenues nearbyVenues =
                        VenueCache.getInstance().getNearby(location);
                sendUpdates(nearbyVenues);
                List<Beacon> staleBeacons = nearbyVenues.getStaleBeacons();
                if (!staleBeacons.isEmpty()) {
                    Map<String,String> params = new HashMap<String,String>();
                    try {
                        params.put("beacons", Json.serialize(staleBeacons).toString());
                    } catch (SerializationException e) {
                        // A serialization failure is rethrown unchecked, so it propagates out of
                        // update.
                        throw new RuntimeException(e);
                    }
                    params.put("location", Json.serializeLocation(location).toString());
                    Mothership.getInstance().sendRequest("lookupBeacons",
                            params, new VenueCallback(location));
                }
            } else {
                DebugLog.i(TAG, "Location " + location + " outside of server radii; " +
                        "sending nearbyVenues request");
                Map<String,String> params = new HashMap<String,String>();
                params.put("location", Json.serializeLocation(location).toString());
                Mothership.getInstance().sendRequest("nearbyVenues",
                        params, new VenueCallback(location));
            }
        }
    }

    /**
     * Only warms WebContentLoader, with a null callback, for up to maxListingPreload closest
     * contexts; it fires no enter or exit events.
     */
    private static void sendUpdates(VenueCache.NearbyVenues nearbyVenues) {
        DebugLog.i(TAG, "Nearby venues: " + nearbyVenues.toString());

        // Pre-load web content for the closest venues (if we get the chance).
        int limit = ConfigManager.getInstance().maxListingPreload;
        List<LocationContextImpl> closestContexts =
                nearbyVenues.getClosestContexts(limit);
        for (LocationContextImpl context : closestContexts) {
            DebugLog.i(TAG, "loading url: " + context.getContentUrl());
            WebContentLoader.getInstance().load(context.getContentUrl(), null);
        }
    }

    /**
     * Serves both lookupBeacons and nearbyVenues responses, using the location that triggered the
     * request rather than the latest one.
     */
    private static class VenueCallback implements Mothership.MothershipCallbacks {
        private Location mLocation;

        public VenueCallback(Location location) {
            mLocation = location;
        }

        @Override
        public void onRequestComplete(JSONObject response) {
            try {
                VenueResponse venueResponse = Json.deserialize(VenueResponse.class, response);

                // The cache is updated before getNearby below, so the preload sees the venues from
                // this response.
                VenueCache.getInstance().update(venueResponse);

                // A response without a threshold adds no radius, so unless another radius covers
                // this spot, the next accepted update here queries the server again.
                if (venueResponse.distanceThreshold != null) {
                    RadiusCache.getInstance().addRadius(
                            mLocation, venueResponse.distanceThreshold);
                }

                // send cache results based on returned data
                LocationContextManager.sendUpdates(VenueCache.getInstance().getNearby(mLocation));
            } catch (SerializationException e) {
                DebugLog.e(TAG, "Error deserializing venue response", e);
            }
        }

        @Override
        public void onRequestFailure(Exception e) {
            DebugLog.e(TAG, "Could not make web request to look up venues", e);
        }
    }
}
