package com.pelvera.internal;

import android.location.Location;

import com.pelvera.internal.utilities.DebugLog;
import com.pelvera.internal.utilities.Json;
import com.pelvera.internal.utilities.SerializationException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Maintains mappings between beacons-regions-venues-context.
 */
class VenueCache {
    private static final String TAG = "VenueCache";

    /**
     * Regions are keyed by beacon and venues by context identifier; a region entry holds the venue
     * id that is then looked up in the venue cache.
     */
    private DiskBackedCache<Beacon, CachedRegion> mRegionCache;
    private DiskBackedCache<String, CachedContext> mVenueCache;

    private static final String DISK_REGION_CACHE_SUBDIRECTORY = "XoneRegions";
    private static final String DISK_VENUE_CACHE_SUBDIRECTORY = "XoneVenues";
    /**
     * Both caches share prefix and suffix and differ only by subdirectory.
     */
    private static final String DISK_CACHE_PREFIX = "com_yext_xone";
    private static final String DISK_CACHE_SUFFIX = ".xvc";

    private static class CachedRegion extends CachedObject<Beacon> {
        private Beacon mBeacon;
        private String mRegionIdentifier;
        private String mVenueId;
        private boolean mSuppressed = false;
        private ProximityCondition mProximityCondition;

        public CachedRegion() {
            // no-arg constructor for deserialization
        }

        public CachedRegion(Beacon beacon, String regionIdentifier, String venueId,
                ProximityCondition proximityCondition) {
            mRegionIdentifier = regionIdentifier;
            mBeacon = beacon;
            mVenueId = venueId;
            mProximityCondition = proximityCondition;
        }

        public RegionInfo getRegionInfo() {
            RegionInfo info = new RegionInfo();
            // if the beacon has a region, we use that, but if we don't and we have a beacon we fall
            // back to the beacon's identifier
            info.identifier = mRegionIdentifier;
            if (info.identifier == null && mBeacon != null) {
                info.identifier = mBeacon.getIdentifier();
            }

            // beacon region
            info.beaconRegion = mBeacon;

            info.proximityCondition = mProximityCondition;

            return info;
        }

        public String getVenueId() {
            return mVenueId;
        }

        /**
         * A suppressed entry has no region or venue id; CallbackUpdater.update() returns before
         * reading either.
         */
        public static CachedRegion suppressed(Beacon beacon) {
            CachedRegion region = new CachedRegion();
            region.mBeacon = beacon;
            region.mSuppressed = true;
            return region;
        }

        @Override
        public Beacon getCacheKey() {
            return mBeacon;
        }

        @Override
        public int getMaxAgeSeconds() {
            // Suppression lasts beaconSuppressTime, after which the entry expires and the beacon
            // is looked up again. Regions with a proximity condition expire after
            // provisionalRegionMaxAge, all others after regionMaxAge.
            return mSuppressed ? ConfigManager.getInstance().beaconSuppressTime :
                    mProximityCondition != null ? ConfigManager.getInstance().provisionalRegionMaxAge :
                            ConfigManager.getInstance().regionMaxAge;
        }

        public boolean isSuppressed() {
            return mSuppressed;
        }
    }

    private static class CachedContext extends CachedObject<String> {
        private LocationContextImpl mContext;

        public CachedContext() {
            // no-arg constructor for deserialization
        }

        public CachedContext(LocationContextImpl context) {
            mContext = context;
        }

        public LocationContextImpl getContext() {
            return mContext;
        }

        @Override
        public int getMaxAgeSeconds() {
            return ConfigManager.getInstance().contextMaxAge;
        }

        @Override
        public String getCacheKey() {
            return mContext.getIdentifier();
        }
    }

    public static interface Callback {
        public void region(RegionInfo regionInfo);

        public void loaded(LocationContextImpl context);

        public void error(Exception e);
    }

    /**
     * Holds the state of one {@link #load(Beacon, Location, Callback)} call until there is
     * enough information to perform a callback.
     */
    private class CallbackUpdater {
        private boolean mRegionCallbackSent = false;
        private Beacon mBeacon;
        private Callback mCallback;

        public CallbackUpdater(Beacon beacon, Callback callback) {
            mBeacon = beacon;
            mCallback = callback;
        }

        /**
         * Checks to see if there is enough information to fire a Callback, and if so does so.
         *
         * @return true if a callback was fired and the update can be aborted.
         */
        public boolean update() {
            // if we have valid cache entries for both Region and Venue, we can call the callback!
            if (mCallback != null) {
                // The beacon region info
                final CachedRegion region = get(mRegionCache, mBeacon);
                // if we have a non-null region, we fire the region callback if we haven't already
                // this will occur when the region is known, but the venue information has not yet
                // loaded (has not been fetched or has expired)
                if (region != null) {
                    // if the region is suppressed, abort
                    if (region.isSuppressed()) {
                        return true;
                    }

                    // send the region callback;
                    if (!mRegionCallbackSent) {
                        // Sent at most once per updater, so the second update() after a fetch does
                        // not repeat it.
                        mCallback.region(region.getRegionInfo());
                        mRegionCallbackSent = true;
                    }

                    final CachedContext ctxt = get(mVenueCache, region.getVenueId());
                    if (ctxt != null) {
                        // An empty context still counts as a hit and ends the update, but no
                        // loaded callback is made for it.
                        if (!ctxt.getContext().isEmpty()) {
                            mCallback.loaded(ctxt.getContext());
                        }
                        return true;
                    }
                }

                // no change to state if we can't fire a callback
                return false;
            }

            // no callback? nothing to do.
            return true;
        }
    }

    /**
     * The holder class is initialized on the first getInstance() call, and class initialization
     * runs once even across threads.
     */
    private static class SingletonHolder {
        public static final VenueCache INSTANCE = new VenueCache();
    }

    public static VenueCache getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private VenueCache() {
        mRegionCache = new DiskBackedCache<Beacon, CachedRegion>(CachedRegion.class,
                DISK_REGION_CACHE_SUBDIRECTORY, DISK_CACHE_PREFIX,
                DISK_CACHE_SUFFIX,
                ConfigManager.getInstance().maxMemoryBeacons,
                ConfigManager.getInstance().maxDiskBeacons);

        mVenueCache = new DiskBackedCache<String, CachedContext>(CachedContext.class,
                DISK_VENUE_CACHE_SUBDIRECTORY, DISK_CACHE_PREFIX,
                DISK_CACHE_SUFFIX,
                ConfigManager.getInstance().maxMemoryVenues,
                ConfigManager.getInstance().maxDiskVenues);

        // Rethrowing makes initialization of SingletonHolder fail, so later getInstance() calls
        // fail with NoClassDefFoundError instead of getting a half-built cache.
        try {
            mRegionCache.init();
            mVenueCache.init();
        } catch (RuntimeException e) {
            DebugLog.e(TAG, "Could not initialize caches", e);
            throw e;
        }
        // Capacity changes in the config are pushed into the live caches; only values that
        // actually changed are applied.
        ConfigManager.getInstance().addListener(new ConfigManager.ConfigListener() {
            public void onChange(ConfigManager config, ConfigManager old) {
                if (config.maxMemoryVenues != old.maxMemoryVenues) {
                    mVenueCache.setInMemoryCapacity(config.maxMemoryVenues);
                }

                if (config.maxDiskVenues != old.maxDiskVenues) {
                    mVenueCache.setDiskCapacity(config.maxDiskVenues);
                }

                if (config.maxMemoryBeacons != old.maxMemoryBeacons) {
                    mRegionCache.setInMemoryCapacity(config.maxMemoryBeacons);
                }

                if (config.maxDiskBeacons != old.maxDiskBeacons) {
                    mRegionCache.setDiskCapacity(config.maxDiskBeacons);
                }
            }
        });
    }

    /**
     * Asynchronously loads information about a given location, and calls the optional Callback to
     * report the results. The callback may be called multiple times.
     */
    public void load(Beacon beacon, Location location, Callback callback) {
        final CallbackUpdater updater = new CallbackUpdater(beacon, callback);
        // A cache hit is answered synchronously on the calling thread. With a null callback
        // update() returns true, so nothing is fetched and callback is never dereferenced below.
        if (!updater.update()) {
            // cache miss, go to mothership and fetch, then fire callback

            Map<String, String> params = new HashMap<String, String>();
            try {
                List<Beacon> beacons = new ArrayList<Beacon>();
                beacons.add(beacon);
                params.put("beacons", Json.serialize(beacons).toString());
            } catch (SerializationException e) {
                // A beacon that cannot be serialized is thrown to the caller, not reported through
                // callback.error.
                throw new RuntimeException(e);
            }
            if (location != null) {
                params.put("location", Json.serializeLocation(location).toString());
            }

            Mothership.getInstance().sendRequest("lookupBeacons", params,
                    new Mothership.MothershipCallbacks() {

                @Override
                public void onRequestComplete(JSONObject response) {
                    try {
                        VenueResponse data =
                                Json.deserialize(VenueResponse.class, response);
                        // The response is stored first so updater.update() reads it back from the
                        // caches. If it does not cover this beacon, update() returns false and no
                        // further callback is made.
                        VenueCache.this.update(data);
                        updater.update();
                    } catch (SerializationException e) {
                        callback.error(e);
                    }
                }

                @Override
                public void onRequestFailure(Exception e) {
                    callback.error(e);
                }
            });
        }
    }

    /**
     * Fetches a non-expired object from the specified cache, or null if none exists or if the
     * cached item has expired.
     */
    private <K, V extends CachedObject<K>> V get(DiskBackedCache<K, V> cache, K key) {
        // Expiry is lazy: an expired entry stays cached until it is read here and then removed.
        V v = cache.get(key);
        if (v != null && v.isExpired()) {
            cache.remove(key);
            // don't return what we found, because it's expired
            v = null;
        }
        return v;
    }

    /**
     * Stores a LocationContext in the Venue cache under its identifier.
     */
    public void update(LocationContextImpl ctxt) {
        // Replaces any existing entry with the same identifier.
        mVenueCache.put(ctxt.getIdentifier(), new CachedContext(ctxt));
    }

    /**
     * Updates the Venue/Region cache from a JSON response from Mothership.
     */
    public void update(VenueResponse response) {
        if (response.venues != null) {
            for (VenueResponse.Venue venue: response.venues) {
                if (venue != null) {
                    DebugLog.d(TAG, "Adding venue to cache: " + venue);
                    LocationContextImpl ctxt;
                    if (venue.description != null) {
                        LocationContextImpl.LatLong latLong = null;
                        if (venue.description.latitude != null && venue.description.longitude != null) {
                            latLong = new LocationContextImpl.LatLong();
                            latLong.latitude = venue.description.latitude;
                            latLong.longitude = venue.description.longitude;
                        }
                        // we have description
                        ctxt = new LocationContextImpl(
                                venue.id,
                                venue.description.yextLocationId,
                                venue.description.partnerListingId,
                                venue.description.xoneId,
                                venue.description.name,
                                venue.description.listingUrl,
                                venue.description.updateUrl,
                                latLong,
                                venue.description.experienceEnabled);
                    } else {
                        // no description
                        ctxt = new LocationContextImpl(venue.id);
                    }

                    update(ctxt);

                    // update our cache with all the regions we know about
                    if (venue.regions != null) {
                        for (VenueResponse.RegionInfo region: venue.regions) {
                            // we don't cache regions without beacons
                            if (region.beacon != null) {
                                mRegionCache.put(
                                        region.beacon,
                                        new CachedRegion(region.beacon, region.id, venue.id,
                                                region.proximityCondition));
                            }
                        }
                    }
                }
            }
        }

        // this marks beacons to be suppressed
        if (response.suppress != null) {
            // Handled after the venues, so a beacon that appears both in a region and in suppress
            // ends up suppressed.
            for (Beacon beacon: response.suppress) {
                DebugLog.d(TAG, "Adding suppressed beacon to cache: " + beacon);
                mRegionCache.put(beacon, CachedRegion.suppressed(beacon));
            }
        }
    }

    /**
     * Returns a sorted list of known venues near a given location, sorted by distance from the
     * given location.
     */
    public NearbyVenues getNearby(Location location) {
        // Only venues held in memory are considered; entries stored only on disk are not included.
        return new NearbyVenues(
                location,
                mVenueCache.getAllFromMemory(),
                mRegionCache.getAllFromMemory(),
                ConfigManager.getInstance().maxCacheLookupVenues);
    }

    /**
     * Formatting and helper class so that we can easily compute a sorted list of nearby venues.
     */
    public static class NearbyVenues {
        protected List<NearbyVenue> mNearbyVenues;
        protected static class NearbyVenue implements Comparable<Object> {
            public CachedContext context;
            public float distance;
            public List<CachedRegion> regions;

            @Override
            public int compareTo(Object another) {
                return Float.compare(distance, ((NearbyVenue) another).distance);
            }

            @Override
            public String toString() {
                return String.format("NearbyVenue: %s (%fm)",
                        context.getContext().getIdentifier(),
                        distance);
            }
        }

        public NearbyVenues(Location location, Collection<CachedContext> cachedContexts,
                Collection<CachedRegion> cachedRegions, int limit) {
            // A null location gives an empty list, so the other methods return empty results
            // instead of failing.
            if (location == null) {
                mNearbyVenues = Collections.emptyList();
            } else {
                mNearbyVenues = new ArrayList<NearbyVenue>(cachedContexts.size());
                double lat = location.getLatitude();
                double lng = location.getLongitude();
                // distanceBetween writes the distance in meters into results[0]; the array is
                // reused for every venue.
                float results[] = new float[1];
                for (CachedContext cachedContext : cachedContexts) {
                    LocationContextImpl.LatLong latLong = cachedContext.getContext().getLatLong();
                    // Venues without coordinates cannot be ranked and are left out.
                    if (latLong != null) {
                        NearbyVenue venue = new NearbyVenue();
                        venue.context = cachedContext;
                        venue.regions = new LinkedList<CachedRegion>();
                        for (CachedRegion region : cachedRegions) {
                            if (cachedContext.getContext().getIdentifier().equals(region.getVenueId())) {
                                venue.regions.add(region);
                            }
                        }
                        Location.distanceBetween(lat, lng, latLong.latitude, latLong.longitude,
                                results);
                        venue.distance = results[0];
                        mNearbyVenues.add(venue);
                    }
                }

                // Ascending by distance, so the closest venue comes first.
                Collections.sort(mNearbyVenues);

                // With 12 venues and a limit of 5, entries 5 to 11 are removed and the nearest 5
                // are kept. The cast holds because this branch always builds an ArrayList.
                if (mNearbyVenues.size() > limit) {
                    mNearbyVenues.subList(limit, mNearbyVenues.size()).clear();
                    ((ArrayList<NearbyVenue>) mNearbyVenues).trimToSize();
                }
            }
        }

        /**
         * Returns the beacons of the regions of all nearby venues whose context has expired.
         */
        public List<Beacon> getStaleBeacons() {
            List<Beacon> beacons = new LinkedList<Beacon>();
            for (NearbyVenue v: mNearbyVenues) {
                if (v.context.isExpired()) {
                    for (CachedRegion r: v.regions) {
                        beacons.add(r.getRegionInfo().beaconRegion);
                    }
                }
            }
            return beacons;
        }

        /**
         * Returns up to {@code limit} non-expired LocationContexts of nearby venues, closest first.
         */
        public List<LocationContextImpl> getClosestContexts(int limit) {
            List<LocationContextImpl> contexts = new LinkedList<LocationContextImpl>();

            if (mNearbyVenues != null) {
                for (NearbyVenue venue : mNearbyVenues) {
                    if (!venue.context.isExpired()) {
                        contexts.add(venue.context.getContext());
                        // The size is checked after adding, so a limit of 0 or less still returns
                        // one context when any is unexpired.
                        if (contexts.size() >= limit) {
                            break;
                        }
                    }
                }
            }

            return contexts;
        }

        @Override
        public String toString() {
            return mNearbyVenues.toString();
        }
    }
}
