/*
 * Connects the server's config JSON to ConfigManager: updateConfig applies a fresh object and
 * merges its keys into a file in app storage, and loadConfigManagerFromDisk replays that file at
 * start-up. Both go through apply, which copies the JSON into a map for setValues. Read, parse and
 * conversion failures are recorded as tracked errors instead of thrown.
 */
package com.pelvera.internal;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Applies the server's "config" object and keeps the values it set on disk for the next start.
 */
class ConfigManagerHelper {

    private static final String CONFIG_FILENAME = "XoneConfig";

    /**
     * Both entry points hold the class lock, so a load and an update never read and write the file
     * at the same time.
     */
    static synchronized void loadConfigManagerFromDisk() {
        DiskManager diskManager = new DiskManager();
        File file = diskManager.getApplicationFile(CONFIG_FILENAME);
        if (file.exists()) {
            try {
                apply(new JSONObject(diskManager.readFile(file)));
            } catch (IOException | JSONException | ConfigManager.ConfigException e) {
                new TrackedError(e).record();
            }
        }
    }

    /**
     * The stored object gathers every key the server has sent, the latest value winning.
     */
    static synchronized void updateConfig(JSONObject config) {
        DiskManager diskManager = new DiskManager();
        File file = diskManager.getApplicationFile(CONFIG_FILENAME);
        try {
            // Applying before touching the file means a config that fails conversion is never
            // stored, so the next start's load does not meet it again.
            apply(config);
            // Without a stored file the merge starts from an empty object.
            JSONObject stored = file.exists() ? new JSONObject(diskManager.readFile(file)) : new JSONObject();
            for (Iterator<String> keys = config.keys(); keys.hasNext(); ) {
                String key = keys.next();
                stored.put(key, config.get(key));
            }
            diskManager.writeFile(file, stored.toString());
        } catch (IOException | JSONException | ConfigManager.ConfigException e) {
            new TrackedError(e).record();
        }
    }

    private static void apply(JSONObject config) throws JSONException, ConfigManager.ConfigException {
        Map<String, Object> values = new HashMap<String, Object>();
        for (Iterator<String> keys = config.keys(); keys.hasNext(); ) {
            String key = keys.next();
            values.put(key, config.get(key));
        }
        ConfigManager.getInstance().setValues(values);
    }
}
