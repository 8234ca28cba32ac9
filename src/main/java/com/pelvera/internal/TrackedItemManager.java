/*
 * Keeps a bounded FIFO of item JSON objects, mirrors it to a file and sends it in batches through
 * Mothership. record appends, dropping the oldest items when full, then either sends now or
 * schedules a delayed send. fetchItemsToSend drains the queue into a request, and
 * itemsFailedToSend puts a failed batch back at the front. Public methods lock on the manager.
 * Disk writes run on the service thread and copy the queue under that same lock.
 */
package com.pelvera.internal;

import android.annotation.TargetApi;
import android.os.Build;

import com.pelvera.internal.utilities.DebugLog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Deque;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
abstract class TrackedItemManager implements ConfigManager.ConfigListener {

    private static final String TAG = "TrackedItemManager";

    /**
     * Oldest items are at the front and newest at the back; record trims the queue below the limit
     * before each append.
     */
    private Deque<JSONObject> mTrackedItemJsonObjects = new ArrayDeque<JSONObject>();

    // Persistent storage
    private DiskManager mDiskManager;
    private File mFile;

    // For scheduling sending items
    private Future<?> mSendItemsFuture;
    /**
     * Time of the last drain, used to work out the background send delay.
     */
    private Date mLastSendItemsSendDate;

    /**
     * Set by sendItems and cleared by fetchItemsToSend, which the request started there calls.
     * sendItems starts nothing while its own send has not yet drained this queue.
     */
    private boolean mPendingSend;

    /**
     * getFilename and getMaxItemsToRecord are called from this superclass constructor, before
     * subclass fields are set, so overrides must not depend on those fields.
     */
    protected TrackedItemManager() {
        mDiskManager = new DiskManager();
        mFile = mDiskManager.getApplicationFile(getFilename());
        if (mFile.exists()) {
            loadItemsFromDisk();
        }

        ConfigManager.getInstance().addListener(this);
    }

    public synchronized void record(TrackedItem item, boolean sendNow) {
        record(item, sendNow, /* recordErrors */ true);
    }

    /**
     * The nested call passes recordErrors=false, so a failure while recording an error is dropped
     * instead of recursing. Trim example: with a limit of 3 and 3 queued, one oldest item is
     * removed and the new one brings the count back to 3.
     */
    private synchronized void record(TrackedItem item, boolean sendNow, boolean recordErrors) {
        // check if we have this type of events enabled
        if (getMaxItemsToRecord() <= 0)
            return;

        if(item == null)
            return;

        while (mTrackedItemJsonObjects.size() >= getMaxItemsToRecord()) {
            mTrackedItemJsonObjects.removeFirst();
        }

        try {
            mTrackedItemJsonObjects.addLast(item.toJson());
            item.setRecorded(true);
            // The send or the schedule happens before the disk write is queued. The write runs
            // later and copies whatever the queue holds at that time.
            if (sendNow) {
                sendItems();
            } else {
                scheduleFutureSendOfItems();
            }
            writeItemsToDisk();
        } catch (Exception e) {
            if (recordErrors) {
                // The error goes to the error manager whichever manager failed, and that record
                // call is made while this manager's lock is still held.
                TrackedError err = new TrackedError(e);
                TrackedItemManager mgr = err.getTrackedItemManager();
                mgr.record(err, sendNow, /* recordErrors */ false);
            }
        }
    }

    /**
     * Cancels the pending scheduled send, since these items are about to go out. The returned
     * array is the only copy until itemsFailedToSend gives it back; an empty queue yields an empty
     * array.
     */
    public synchronized JSONArray fetchItemsToSend() {
        // cancel scheduled sendItems call
        if (mSendItemsFuture != null) {
            mSendItemsFuture.cancel(false);
            mSendItemsFuture = null;
            DebugLog.i(TAG, "Cancelled scheduled force event send");
        }

        mPendingSend = false;

        // record last time we sent items
        mLastSendItemsSendDate = new Date();

        // create json from current queue
        JSONArray trackedItemJsonToSend = new JSONArray(mTrackedItemJsonObjects);

        // clear current queue (saved on disk)
        mTrackedItemJsonObjects.clear();
        writeItemsToDisk();

        return trackedItemJsonToSend;
    }

    /**
     * Example: limit 5, 2 newer items queued, a failed batch of 4. removeIndex = max(2+4-5, 0) =
     * 1, so indices 3, 2 and 1 are pushed to the front in reverse, which keeps their order. Index
     * 0, the oldest, is dropped and the queue ends at 5.
     */
    public synchronized void itemsFailedToSend(JSONArray trackedItemJsonToSend) {
        if (trackedItemJsonToSend == null || trackedItemJsonToSend.length() == 0) {
            return;
        }

        scheduleFutureSendOfItems();

        // avoid having too many events, remove from trackedItemJsonToSend as
        // necessary.
        int startIndex = trackedItemJsonToSend.length() - 1;
        int removeIndex = Math.max(mTrackedItemJsonObjects.size() + trackedItemJsonToSend.length() - getMaxItemsToRecord(), 0);

        for(int i = startIndex; i >= removeIndex; i--) {
            try {
                mTrackedItemJsonObjects.addFirst(trackedItemJsonToSend.getJSONObject(i));
            } catch(JSONException ex) {
                // getJSONObject is only read back from arrays this manager built, so the checked
                // exception is wrapped as unchecked.
                throw new RuntimeException(ex); // shouldn't happen!
            }
        }

        writeItemsToDisk();
    }

    /**
     * Sends only if items are queued and no send of its own is pending. The Mothership request
     * drains both queues, whichever manager started it.
     */
    protected synchronized void sendItems() {
        if (!mPendingSend && mTrackedItemJsonObjects.size() != 0) {
            mPendingSend = true;
            Mothership.getInstance().sendRequest("sendEvents", null, new Mothership.MothershipCallbacks() {
                public void onRequestComplete(JSONObject response) {
                    DebugLog.i(TAG, "Events sent");
                }

                public void onRequestFailure(Exception ex) {
                    DebugLog.e(TAG, "Events sent failure", ex);
                }
            });
        }
    }

    /**
     * In the foreground the delay is the buffer alone. In the background, after an earlier send,
     * it is last send + threshold - now + buffer. Example: last send 10 s ago, threshold 60 s,
     * buffer 5 s gives 50,000 + 5,000 = 55,000 ms. Any earlier pending send is cancelled, so one
     * send at most stays scheduled.
     */
    private void scheduleFutureSendOfItems() {
        long delay = 0;

        if (mLastSendItemsSendDate != null && XoneService.getInstance().isBackground()) {
            // if backgrounded, check for background threshold
            delay = mLastSendItemsSendDate.getTime()
                + (1000 * ConfigManager.getInstance().eventSendBackgroundThresholdSeconds - new Date().getTime());
        }

        delay += (1000 * ConfigManager.getInstance().eventSendBufferSeconds);

        boolean rescheduling = false;
        if (mSendItemsFuture != null) {
            mSendItemsFuture.cancel(false);
            mSendItemsFuture = null;
            rescheduling = true;
        }

        DebugLog.i(TAG, (rescheduling ? "Rescheduling" : "Scheduling") + " items to send in " + delay + " ms");

        mSendItemsFuture = XoneService.runOnServiceThread(new Runnable() {
            public void run() {
                sendItems();
            }
        }, delay, TimeUnit.MILLISECONDS);
    }

    /**
     * Keeps at most the first getMaxItemsToRecord items from the file. A read or parse failure is
     * recorded as an error and keeps whatever was added before it.
     */
    private void loadItemsFromDisk() {
        try {
            JSONArray items = new JSONArray(mDiskManager.readFile(mFile));
            for (int i = 0; i < items.length(); i++) {
                if (mTrackedItemJsonObjects.size() < getMaxItemsToRecord()) {
                    mTrackedItemJsonObjects.add(items.getJSONObject(i));
                }
            }
        } catch (IOException | JSONException e) {
            new TrackedError(e).record();
        }
    }

    /**
     * Copies the queue under the manager's lock, then serialises and writes outside the lock, so
     * file I/O does not block record or fetch.
     */
    private void writeItemsToDisk() {
        XoneService.runOnServiceThread(new Runnable() {
            public void run() {
                JSONArray jsonArray;
                synchronized (TrackedItemManager.this) {
                    jsonArray = new JSONArray(mTrackedItemJsonObjects);
                }
                String value = jsonArray.toString();
                try {
                    mDiskManager.writeFile(mFile, value);
                } catch (IOException e) {
                    new TrackedError(e).record();
                }
            }
        });
    }

    // --- Config Listener
    public void onChange(ConfigManager configMgr, ConfigManager oldConfig) {
        if (configMgr.eventSendBackgroundThresholdSeconds != oldConfig.eventSendBackgroundThresholdSeconds) {
            sendItems();
        }
    }

    /**
     * A value of 0 or less turns off recording for that item type.
     */
    protected abstract int getMaxItemsToRecord();

    /**
     * Name of the application file that holds the queue; each subclass needs its own name so two
     * queues never share a file.
     */
    protected abstract String getFilename();
}
