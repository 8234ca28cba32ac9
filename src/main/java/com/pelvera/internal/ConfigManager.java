/*
 * Holds the SDK's tunable values as public fields with built-in defaults, and replaces them
 * copy-on-write. setValues clones the current instance, writes each known key into the clone by
 * reflection, publishes the clone as the new singleton and then calls every listener with the new
 * and old instances. setValues never writes to an instance that is already published, so code
 * holding one keeps a consistent set of values. The field names are the keys the server sends, so
 * renaming a field changes which key sets it.
 */
package com.pelvera.internal;

import com.pelvera.internal.utilities.DebugLog;
import com.pelvera.internal.utilities.Json;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Server-set values, with their defaults. Each change publishes a new instance, so listeners get
 * the new values and the old ones side by side.
 */
public class ConfigManager implements Cloneable {

    private static final String TAG = "ConfigManager";

    /**
     * Volatile, so a reader on any thread sees the newest published instance without taking the
     * class lock that setValues holds.
     */
    private static volatile ConfigManager sInstance = new ConfigManager();
    /**
     * Static, so listeners added through any instance share one list; copy-on-write lets them be
     * added or removed while setValues is notifying.
     */
    private static final List<ConfigListener> sListeners = new CopyOnWriteArrayList<ConfigListener>();

    public interface ConfigListener {
        void onChange(ConfigManager newConfig, ConfigManager oldConfig);
    }

    public static class ConfigException extends Exception {
        ConfigException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    // Server; the system property points the SDK at another server.
    public String beaconServiceBaseUrl = System.getProperty("xone.server.url", "http://127.0.0.1:8089");
    public String beaconServiceBasePath = "/xone/";
    public String configVersion = null;

    // Beacons and venues (seconds unless named otherwise)
    public String bluetoothEnabled = XoneService.DEVICE_ENABLED_DEFAULT;
    public String defaultProximityUuid = "f7826da6-4fa2-4e98-8024-bc5b71e0893e";
    public int beaconExitThresholdSeconds = 30;
    public long enterExitDelayMilliseconds = 5000;
    public long exitVenueDebounceDelayMilliseconds = 10000;
    public int beaconSuppressTime = 3600;
    public int regionMaxAge = 86400;
    public int provisionalRegionMaxAge = 3600;
    public int contextMaxAge = 86400;
    public int maxCachedContexts = 20;
    public int maxMemoryBeacons = 50;
    public int maxDiskBeacons = 200;
    public int maxMemoryVenues = 50;
    public int maxDiskVenues = 200;
    public int maxCacheLookupVenues = 5;
    public int maxListingPreload = 2;

    // Content
    public String contentOptionsHeaderPrefix = "X-Content-Option-";
    public int htmlContentMaxAge = 3600;
    public int maxHtmlMemoryCacheItems = 10;
    public int maxHtmlDiskCacheItems = 50;
    public int experienceContentMaxAge = 3600;
    public int maxMemoryExperienceContent = 10;
    public int maxDiskExperienceContent = 50;
    public int turboReadTimeout = 60000;

    // Location and visits
    public long locationRequestIntervalMilliseconds = 60000;
    public long locationRequestFastestIntervalMilliseconds = 10000;
    public float minLocationUpdateDisplacement = 50;
    public float visitSpeedThreshold = 3;
    public float visitAccuracyThreshold = 100;
    public float visitBoundaryLengthMeters = 100;
    public boolean visitTrackingEnabled = true;

    // Telemetry and service control
    public int maxTrackedEventsToRecord = 100;
    public int maxErrorEventsToRecord = 50;
    public int eventSendBufferSeconds = 5;
    public int eventSendBackgroundThresholdSeconds = 60;
    public int softDisableCheckWaitTimeMaxSeconds = 86400;
    public long permissionCheckIntervalSeconds = 3600;
    public long activityLifecycleDebounceWaitMilliseconds = 1000;

    public static ConfigManager getInstance() {
        return sInstance;
    }

    void addListener(ConfigListener listener) {
        sListeners.add(listener);
    }

    void removeListener(ConfigListener listener) {
        sListeners.remove(listener);
    }

    /**
     * Applies each key that names a field, converting the value to the field's type; other keys
     * are skipped. A value that does not convert throws and nothing is applied.
     */
    void setValues(Map<String, Object> values) throws ConfigException {
        ConfigManager oldConfig, newConfig;
        // The class lock serialises updates, so each one clones the result of the one before and
        // no change is lost between two concurrent callers.
        synchronized (ConfigManager.class) {
            oldConfig = sInstance;
            try {
                // The shallow field copy is enough because the clone's fields are only reassigned
                // below, never mutated in place.
                newConfig = (ConfigManager) oldConfig.clone();
            } catch (CloneNotSupportedException e) {
                throw new AssertionError(e);
            }
            for (Map.Entry<String, Object> entry : values.entrySet()) {
                Field field;
                try {
                    field = ConfigManager.class.getDeclaredField(entry.getKey());
                } catch (NoSuchFieldException e) {
                    DebugLog.w(TAG, "Unknown config key " + entry.getKey());
                    continue;
                }
                // getDeclaredField also finds static fields, so this check keeps keys naming them
                // from being written.
                if (Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                try {
                    // If conversion fails, the exception leaves before sInstance is reassigned, so
                    // the partly filled clone is dropped and the old values stay live.
                    field.set(newConfig, Json.deserializeSimple(field.getType(), entry.getValue()));
                } catch (Exception e) {
                    throw new ConfigException("Bad value for " + entry.getKey() + ": " + entry.getValue(), e);
                }
            }
            sInstance = newConfig;
        }
        // Listeners run outside the lock and after publication, so getInstance inside a listener
        // returns newConfig unless a later update has already replaced it.
        for (ConfigListener listener : sListeners) {
            listener.onChange(newConfig, oldConfig);
        }
    }
}
