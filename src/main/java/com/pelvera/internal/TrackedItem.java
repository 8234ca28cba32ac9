package com.pelvera.internal;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Something that happened, queued in its TrackedItemManager and sent to the server.
 */
abstract class TrackedItem {

    private final Date mDate;
    private boolean mRecorded;

    TrackedItem(Date date) {
        mDate = date;
    }

    Date getDate() {
        return mDate;
    }

    void setRecorded(boolean recorded) {
        mRecorded = recorded;
    }

    abstract JSONObject toJson() throws JSONException;

    abstract TrackedItemManager getTrackedItemManager();

    void record() {
        record(false);
    }

    /**
     * Queues the item on the service thread, where the managers and Mothership do their work;
     * without a running service the item is dropped.
     */
    void record(final boolean sendNow) {
        XoneService.runOnServiceThread(new Runnable() {
            public void run() {
                getTrackedItemManager().record(TrackedItem.this, sendNow);
            }
        });
    }
}
