/*
 * Builds one event for the server queue: a name, the time of construction and a JSON object of
 * parameters. toJson wraps these as name, timestamp in epoch milliseconds and params. When the
 * event is recorded it goes to TrackedEventsManager, the manager this class returns.
 */
package com.pelvera.internal;

import android.location.Location;

import com.pelvera.internal.utilities.Json;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A named event with parameters; a null parameter value is left out.
 */
class TrackedEvent extends TrackedItem {

    private final String mName;
    private final JSONObject mParams;

    TrackedEvent(String name) {
        this(name, new JSONObject());
    }

    TrackedEvent(String name, JSONObject params) {
        super(new Date());
        mName = name;
        mParams = params;
    }

    /**
     * Returns this so calls can be chained. A Location value is stored in Json's serialized form
     * rather than as the object. org.json removes the key when the value is null. Its
     * JSONException, thrown for example on a NaN or infinite number, is rethrown unchecked.
     */
    TrackedEvent addParam(String key, Object value) {
        try {
            mParams.put(key, value instanceof Location ? Json.serializeLocation((Location) value) : value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }

    JSONObject toJson() throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("name", mName);
        obj.put("timestamp", getDate().getTime());
        obj.put("params", mParams);
        return obj;
    }

    TrackedItemManager getTrackedItemManager() {
        return TrackedEventsManager.getInstance();
    }
}
