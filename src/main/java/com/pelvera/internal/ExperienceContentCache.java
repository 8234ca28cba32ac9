package com.pelvera.internal;

import com.pelvera.internal.utilities.DebugLog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Maintains a cache of experience content in memory and on disk to allow access to local variable
 * information
 */
public class ExperienceContentCache {
    private static final String TAG = "ExperienceContentCache";
    private static final String CACHE_SUBDIRECTORY = "ExperienceContent";
    private static final String DISK_CACHE_PREFIX = "com_yext_xone";
    private static final String DISK_CACHE_SUFFIX = ".xvc";

    public interface Callback {
        void loaded(JSONObject experienceJSON);

        void error(Exception e);
    }

    /**
     * Wraps JSON data that is cacheable in memory and on disk
     */
    private static class CachedExperienceContent extends CachedObject<Integer> implements DiskBackedCache.DiskCachable<Integer> {
        private int mXoneId;
        private JSONObject mContentJSON;

        // Required for DiskBackedCache
        public CachedExperienceContent() { }

        public CachedExperienceContent(int xoneId, JSONObject contentJSON) {
            mXoneId = xoneId;
            mContentJSON = contentJSON;
        }

        public JSONObject getExperienceContent() {
            return mContentJSON;
        }

        @Override
        public int getMaxAgeSeconds() {
            // The max age is read from the config each time it is asked for rather than stored
            // with the entry.
            return ConfigManager.getInstance().experienceContentMaxAge;
        }

        @Override
        public Integer getCacheKey() { return mXoneId; }
    }

    /**
     * Cache for experiences
     */
    private DiskBackedCache<Integer, CachedExperienceContent> mCache;

    /**
     * Singleton accessor
     * @return the singleton instance of this class
     */
    public static ExperienceContentCache getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Loads the details for an experience from the cache, or sends an API request to get them, and
     * calls back with the results. If the cache or API request return an error, this will callback
     * with an error. Note that call-back may NOT be on the calling thread.
     * @param xoneId the ID of the experience to fetch
     * @param callback the callback to call when experience details are obtained or are known to have
     *                 failed.
     */
    public void load(final int xoneId, final Callback callback) {
        CachedExperienceContent cachedContent = mCache.get(xoneId);

        if (cachedContent != null) {
            if (!cachedContent.isExpired()) {
                // Not expired, return immediately on the calling thread
                callback.loaded(cachedContent.getExperienceContent());
                return;
            } else {
                // Expired value, remove from cache and perform a new load operation
                mCache.remove(xoneId);
            }
        }

        // If this xone has no enabled fields, don't request anything, just return null
        if (!XoneService.getInstance().getExperienceConfiguration().hasEnabledFields()) {
            // Callers must accept null content here. Nothing is cached, so this check runs again
            // on every load.
            callback.loaded(null);
            return;
        }

        // Callbacks from the API request
        Mothership.MothershipCallbacks requestCallbacks = new Mothership.MothershipCallbacks() {
            @Override
            public void onRequestComplete(JSONObject resultObject) {
                // The cache is updated before the caller is told, so a load made from inside the
                // callback finds the fresh copy instead of sending another request.
                update(xoneId, resultObject);
                callback.loaded(resultObject);
            }

            @Override
            public void onRequestFailure(Exception exception) {
                // Nothing is cached on failure, and any expired entry has already been removed, so
                // the next load sends a new request.
                callback.error(exception);
            }
        };

        // Create a JSON request. Note that the callbacks will run on a separate thread
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("xoneId", String.valueOf(xoneId));
        parameters.put("fields", XoneService.getInstance().getExperienceConfiguration().enabledFields());
        Mothership.getInstance().sendRequest("experienceContent", parameters, requestCallbacks);
    }

    /**
     * Updates the in-cache copy of an experience.
     * @param xoneId the xone ID to update
     * @param experienceContentJSON the new data for the xone
     */
    public void update(int xoneId, JSONObject experienceContentJSON) {
        mCache.put(xoneId, new CachedExperienceContent(xoneId, experienceContentJSON));
    }

    /**
     * Cannot be instantiated directly. Must use {@link #getInstance()}.
     */
    private ExperienceContentCache() {
        mCache = new DiskBackedCache<Integer, CachedExperienceContent>(
                CachedExperienceContent.class,
                CACHE_SUBDIRECTORY,
                DISK_CACHE_PREFIX,
                DISK_CACHE_SUFFIX,
                ConfigManager.getInstance().maxMemoryExperienceContent,
                ConfigManager.getInstance().maxDiskExperienceContent);
        try {
            mCache.init();
        } catch (final RuntimeException e) {
            DebugLog.e(TAG, "Could not initialize cache", e);
            // Rethrown so construction fails. Because this runs inside the holder's static
            // initializer, the first getInstance call throws ExceptionInInitializerError and later
            // calls throw NoClassDefFoundError.
            throw e;
        }

        // Add a config listener to adjust the cache sizes when they change
        ConfigManager.getInstance().addListener(new ConfigManager.ConfigListener() {
            @Override
            public void onChange(ConfigManager configManager, ConfigManager oldConfig) {
                // Capacities are only reset when the value actually changed.
                if (configManager.maxMemoryExperienceContent != oldConfig.maxMemoryExperienceContent) {
                    mCache.setInMemoryCapacity(configManager.maxMemoryExperienceContent);
                }
                if (configManager.maxDiskExperienceContent != oldConfig.maxDiskExperienceContent) {
                    mCache.setDiskCapacity(configManager.maxDiskExperienceContent);
                }
            }
        });
    }

    /**
     * Holds the lazily created instance of this class
     */
    private static class SingletonHolder {
        /**
         * Created on the first getInstance call. The JVM runs class initialization once, even when
         * several threads call getInstance at the same time.
         */
        public static final ExperienceContentCache INSTANCE = new ExperienceContentCache();
    }
}
