/*
 * Long-polls a content update URL: start issues a GET through WebRequestManager, and each reply is
 * parsed into a TurboResponse. If the reply carries content, it is handed to the Callback, and its
 * timestamps are stored and sent back as query parameters on the next request. A parsed reply
 * starts the next request at once unless it clears retry, while a parse failure also starts it at
 * once. A failed request is retried after 5 seconds on the service thread. stop cancels the
 * pending request and sets a flag that issueRequest checks, so the loop also ends at its next
 * turn.
 */
package com.pelvera.internal;

import android.net.Uri;

import com.pelvera.internal.utilities.DebugLog;
import com.pelvera.internal.utilities.Json;
import com.pelvera.internal.utilities.SerializationException;

import java.net.SocketTimeoutException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Repeatedly asks the server for content updates and returns the content via a callback.
 */
class TurboUpdater {
    private static final String TAG = "TurboUpdater";

    private String mUpdateUrl;
    /**
     * Optional; when null or empty the request carries no "fields" parameter.
     */
    private String mExperienceFields;

    private Callback mCallback;

    /**
     * The in-flight request, replaced by each issueRequest, so that start and stop can cancel it.
     */
    private Future<?> mFuture;

    // Timestamps from the last response; null until the server has sent one, and only added to
    // the request once known.
    private Long mTimestamp = null;
    private Long mXoneProfileTimestamp = null;

    /**
     * The only gate that ends polling, since both web callbacks call issueRequest again.
     */
    private boolean mStopped = false;

    public TurboUpdater(String updateUrl, String experienceFields, Callback callback) {
        if (updateUrl == null || updateUrl.isEmpty() || callback == null) {
            throw new IllegalArgumentException("Update URL and callback are required");
        }
        mUpdateUrl = updateUrl;
        mExperienceFields = experienceFields;
        mCallback = callback;
        mFuture = null;
    }

    /**
     * Start the updater and issue the update request
     */
    public void start() {
        // The flag is cleared before issuing so a restart after stop works, and an unfinished
        // earlier request is cancelled first.
        mStopped = false;
        if (mFuture != null && !mFuture.isDone()) {
            mFuture.cancel(true);
            mFuture = null;
        }
        issueRequest();
    }

    /**
     * Builds the URL from the stored state; for example, after a reply with timestamp "42" the
     * next URL also carries timestamp=42.
     */
    private void issueRequest() {
        if (!mStopped) {
            Uri.Builder urlBuilder = Uri.parse(mUpdateUrl).buildUpon();
            urlBuilder.appendQueryParameter("sdkVersion", "1.6.1");
            if (mExperienceFields != null && !mExperienceFields.isEmpty()) {
                urlBuilder.appendQueryParameter("fields", mExperienceFields);
            }
            if (mTimestamp != null) {
                urlBuilder.appendQueryParameter("timestamp", String.valueOf(mTimestamp));
            }
            if (mXoneProfileTimestamp != null) {
                urlBuilder.appendQueryParameter("xoneProfileTimestamp",
                        String.valueOf(mXoneProfileTimestamp));
            }
            final String url = urlBuilder.build().toString();
            mFuture = WebRequestManager.getInstance().get(url, new WebRequestManager.WebCallback() {
                @Override
                public void onSuccess(String content, Map<String, List<String>> headers) {
                    // Starts true so a parse error caught below still leads to a new request from
                    // the finally block.
                    boolean retry = true;
                    try {
                        TurboResponse response = Json.deserialize(TurboResponse.class, new JSONObject(content));
                        // Only these three fields count as new content; a reply with
                        // contentOptions alone does not reach the callback.
                        if (response.venueDescription != null || response.html != null || response.experienceContent != null) {
                            DebugLog.i(TAG, "Got updated content from url: " + url);
                            mCallback.onUpdate(response.html, response.contentOptions, response.venueDescription,
                                    response.experienceContent);
                        }
                        if (response.timestamp != null) {
                            mTimestamp = Long.valueOf(response.timestamp);
                        }
                        if (response.xoneProfileTimestamp != null) {
                            mXoneProfileTimestamp = Long.valueOf(response.xoneProfileTimestamp);
                        }
                        if (!response.retry) {
                            retry = false;
                        }
                    } catch (SerializationException | JSONException e) {
                        new TrackedError(e).record();
                    } finally {
                        // Runs on success and after a caught parse error alike, keeping the poll
                        // going unless the server cleared retry.
                        if (retry) {
                            issueRequest();
                        }
                    }
                }

                @Override
                public void onException(Exception e) {
                    // Timeouts are logged at debug level and other failures as errors; both take
                    // the same delayed retry below.
                    if (e instanceof SocketTimeoutException) {
                        DebugLog.d(TAG, "Timeout loading content from update url: "
                                + mUpdateUrl, e);
                    } else {
                        DebugLog.e(TAG, "Could not load content from update url: "
                                + mUpdateUrl, e);
                    }
                    // The retry is scheduled 5 seconds later rather than at once, so a failing
                    // server is not re-requested in a tight loop.
                    XoneService.runOnServiceThread(new Runnable() {
                        @Override
                        public void run() {
                            issueRequest();
                        }
                    }, 5, TimeUnit.SECONDS);
                }
            }).withReadTimeout(ConfigManager.getInstance().turboReadTimeout).send();
        }
    }

    /**
     * Stop the updater and cancel any pending updates
     */
    public void stop() {
        // A callback already running may still call issueRequest, which then returns at once
        // because mStopped is set.
        if (mFuture != null && !mFuture.isDone()) {
            mFuture.cancel(true);
            mFuture = null;
        }
        mStopped = true;
    }

    /**
     * Fields are filled from the JSON keys of the same names; the timestamps arrive as strings and
     * are parsed to Long.
     */
    private static class TurboResponse {
        public VenueResponse.VenueInfo venueDescription;
        public Map<String, String> contentOptions;
        public String html;
        public JSONObject experienceContent;
        public boolean retry;
        public String timestamp;
        public String xoneProfileTimestamp;
    }

    public static interface Callback {
        public void onUpdate(String html, Map<String, String> contentOptions,
                VenueResponse.VenueInfo venueDescription, JSONObject experienceContent);
    }
}
