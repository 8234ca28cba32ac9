package com.pelvera.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Pair;

/**
 * Determines whether or not the version has changed since the last time we checked
 */
public class VersionChangeHelper {
    private static final String TAG = "VersionChangeHelper";
    /**
     * Each key keeps its own stored version in this one preferences file.
     */
    private static final String PREFERENCES_STRING = "com.pelvera.versionchangehelper";

    /**
     * Returns a pair containing the old version and new version respectively, if the version has
     * changed; otherwise, returns null.
     */
    public static Pair<String, String> getVersionChange(String key) {
        String oldVersion = getOldVersion(key);
        String newVersion = "1.6.1";
        // The current version is saved before comparing, so a change is reported once; a second
        // call with the same key returns null.
        saveVersion(key, newVersion);

        // On the first call for a key nothing is stored, so the pair is returned with a null old
        // version.
        if (oldVersion != null && oldVersion.equals(newVersion)) {
            return null;
        } else {
            return new Pair<String, String>(oldVersion, newVersion);
        }
    }

    private static String getOldVersion(String key) {
        SharedPreferences sharedPref = XoneService.getInstance().getApplicationContext()
                .getSharedPreferences(PREFERENCES_STRING, Context.MODE_PRIVATE);
        return sharedPref.getString(key, null);
    }

    private static void saveVersion(String key, String version) {
        SharedPreferences sharedPref = XoneService.getInstance().getApplicationContext()
                .getSharedPreferences(PREFERENCES_STRING, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        editor.putString(key, version).apply();
    }
}
