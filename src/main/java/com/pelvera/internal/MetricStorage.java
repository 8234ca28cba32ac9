/*
 * Accumulates timing statistics per name, adding counts and totals and keeping the largest
 * maximum, and turns them into JSON in milliseconds. It takes no locks, so each instance must stay
 * on one thread or be guarded by its callers.
 */
package com.pelvera.internal;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Named timings: how many, their total and their longest, in nanoseconds.
 */
class MetricStorage {

    private final Map<String, long[]> mTimings = new HashMap<String, long[]>();

    void addTiming(String name, long count, long totalNanos, long maxNanos) {
        long[] timing = mTimings.get(name);
        if (timing == null) {
            mTimings.put(name, new long[] {count, totalNanos, maxNanos});
        } else {
            timing[0] += count;
            timing[1] += totalNanos;
            timing[2] = Math.max(timing[2], maxNanos);
        }
    }

    void merge(MetricStorage other) {
        for (Map.Entry<String, long[]> e : other.mTimings.entrySet()) {
            addTiming(e.getKey(), e.getValue()[0], e.getValue()[1], e.getValue()[2]);
        }
    }

    /**
     * {"name": {"count": n, "totalMs": t, "maxMs": m}, ...}
     */
    JSONObject serialize() throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, long[]> e : mTimings.entrySet()) {
            // Integer division truncates, so 1,999,999 ns reports as 1 ms and anything under a
            // millisecond as 0.
            json.put(e.getKey(), new JSONObject()
                    .put("count", e.getValue()[0])
                    .put("totalMs", e.getValue()[1] / 1000000L)
                    .put("maxMs", e.getValue()[2] / 1000000L));
        }
        return json;
    }
}
