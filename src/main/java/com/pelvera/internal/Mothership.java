/*
 * Sends queued tracked events, caught errors and telemetry metrics to the beacon server in one
 * form-encoded POST, and acts on the server's JSON reply. sendRequest drains both tracked-item
 * queues and the telemetry store. It builds a URL whose query string carries device and app
 * details, then posts through WebRequestManager with a Request callback that keeps the drained
 * data. A parsed reply can replace the config, ask for rejected items to be queued again, and
 * disable or back off the service. A transport exception puts everything drained back. The
 * application key and debug flag are read on every send; a null key is left out of the URL.
 */
package com.pelvera.internal;

import android.annotation.TargetApi;
import android.content.pm.PackageManager;
import android.os.Build;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.pelvera.XoneManager;
import com.pelvera.internal.utilities.DebugLog;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.KITKAT)
class Mothership {

    private static final String TAG = "Mothership";

    private static final String PLATFORM_STRING = "ANDROID";

    private static final String DISABLE_JSON_KEY = "disable";
    private static final String SOFT_DISABLE_JSON_KEY = "softDisableUntilSecondsSinceEpoch";
    private static final String CONFIG_JSON_KEY = "config";
    private static final String REJECTED_EVENTS_JSON_KEY = "rejectedEvents";
    private static final String REJECTED_ERRORS_JSON_KEY = "rejectedErrors";
    private static final String REJECTED_METRICS_JSON_KEY = "rejectedMetrics";

    /**
     * Lazy holder: INSTANCE is built when getInstance first touches this class, and the JVM's
     * class initialisation makes that creation happen once across threads.
     */
    private static class SingletonHolder { 
        private static Mothership INSTANCE = new Mothership();
    }

    public static Mothership getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private String mApplicationKey;
    private boolean mDebugMode;
    /**
     * Last advertising ID info fetched, so requests made while the service is stopped still report
     * the most recent value.
     */
    private AdvertisingIdClient.Info mCachedAdvertisingIdInfo;

    public void setApplicationKey(String applicationKey) {
        mApplicationKey = applicationKey;
    }

    public void setDebugMode(boolean isInDebugMode) {
        mDebugMode = isInDebugMode;
    }

    /**
     * The queues and the telemetry store are drained here, before the request goes out, so every
     * failure path must hand that data back or it is gone.
     */
    public void sendRequest(String path, Map<String, String> params, MothershipCallbacks callbacks) {
        if(path == null || callbacks == null)
            throw new NullPointerException("path and callbacks must not be null");

        DebugLog.i(TAG, "Starting mothership request");

        // Build the Params
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
      
        // Caller params are added after the base params, so a caller key such as "dev" replaces
        // the base value.
        Map<String, String> allParams = getBaseParams();

        if(params != null)
            allParams.putAll(params);

        String url = buildRequestUrl(path, allParams);

        String body = null;
        JSONArray trackedEventsToSend = TrackedEventsManager.getInstance().fetchItemsToSend();
        JSONArray trackedErrorsToSend = TrackedErrorsManager.getInstance().fetchItemsToSend();

        MetricStorage metrics = null;
        String metricsSerialized = null;
        // If the copied metrics cannot be serialised, the request goes without metrics and the
        // exception is recorded as a TrackedError.
        try {
            metrics = Telemetry.copyAndClear();
            metricsSerialized = metrics.serialize().toString();
        } catch (JSONException | RuntimeException e) {
            metrics = null;
            new TrackedError(e).record();
        }

        try {
            // Body shape is trackedEvents=<json>&loggedErrors=<json>, with &metrics=<json>
            // appended when present; two empty arrays give
            // trackedEvents=%5B%5D&loggedErrors=%5B%5D.
            body = URLEncoder.encode("trackedEvents", "UTF-8") + "="
                    + URLEncoder.encode(trackedEventsToSend.toString(), "UTF-8") + "&"
                    + URLEncoder.encode("loggedErrors", "UTF-8") + "="
                    + URLEncoder.encode(trackedErrorsToSend.toString(), "UTF-8");

            if (metricsSerialized != null) {
                DebugLog.i(TAG, "METRICS="+metricsSerialized);
                body += "&" + URLEncoder.encode("metrics", "UTF-8") + "="
                        + URLEncoder.encode(metricsSerialized, "UTF-8");
            }
        }
        catch(UnsupportedEncodingException | RuntimeException e) {
            // When encoding fails, the drained data goes straight back to its stores. The fields
            // are nulled so the Request callback, which still runs, does not queue them a second
            // time.
            TrackedEventsManager.getInstance().itemsFailedToSend(trackedEventsToSend);
            TrackedErrorsManager.getInstance().itemsFailedToSend(trackedErrorsToSend);
            Telemetry.merge(metrics);

            // null out fields we can't send
            trackedEventsToSend = null;
            trackedErrorsToSend = null;
            metrics = null;

            new TrackedError(e).record();
        }

        // The Request holds the same arrays and metrics that went into the body, so the reply can
        // queue exactly those again.
        WebRequestManager.getInstance().post(url, headers, body, new Request(trackedEventsToSend, trackedErrorsToSend, metrics, callbacks)).send();

    }

    /**
     * Each rejection flag is checked on its own; optBoolean yields false for a missing or
     * non-boolean key, so the default is to treat that data as accepted. Null inputs are skipped
     * because sendRequest already returned them when encoding failed.
     */
    private void saveRejectedData(JSONObject jsonResponse, JSONArray trackedEvents, JSONArray errorEvents, MetricStorage metrics)

    {
        if (trackedEvents != null) {
            if (jsonResponse.optBoolean(REJECTED_EVENTS_JSON_KEY))
                TrackedEventsManager.getInstance().itemsFailedToSend(trackedEvents);
        }

        if (errorEvents != null) {
            if (jsonResponse.optBoolean(REJECTED_ERRORS_JSON_KEY))
                TrackedErrorsManager.getInstance().itemsFailedToSend(errorEvents);
        }

        if (metrics != null) {
            if (jsonResponse.optBoolean(REJECTED_METRICS_JSON_KEY))
                Telemetry.merge(metrics);
        }
    }

    /**
     * Built fresh for every request. Values may be null (appId, for one) and are dropped when the
     * URL is built.
     */
    private Map<String, String> getBaseParams() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("dev", mDebugMode ? "true" : "false");
        params.put("appId", mApplicationKey);
        params.put("platform", PLATFORM_STRING);
        params.put("sdkVersion", "1.6.1");
        params.put("manufacturer", Build.MANUFACTURER);
        params.put("model", Build.MODEL);
        params.put("osVersion", String.valueOf(Build.VERSION.SDK_INT));

        String appVersion = null;
        try {
            // If the app version cannot be read, the failure is only logged and appVersion is left
            // out.
            PackageManager pm = XoneService.getInstance().getPackageManager();
            appVersion = pm.getPackageInfo(XoneService.getInstance().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            DebugLog.e(TAG, "Could not get app version string", e);
        }
        if(appVersion != null)
            params.put("appVersion", appVersion);

        String configVersion = ConfigManager.getInstance().configVersion;
        if (configVersion != null)
            params.put("configVersion", configVersion);

        // Refresh the cached advertising id only while the service is running
        if (!XoneService.getInstance().isStopped()) {
            try {
                // The Play Services call blocks and is not allowed on the main thread, so
                // sendRequest has to run off it while the service is running.
                mCachedAdvertisingIdInfo = AdvertisingIdClient.getAdvertisingIdInfo(XoneService.getInstance());
            } catch (IOException | GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException e) {
                DebugLog.e(TAG, "Google Play Services not available", e);
            }
        }
        AdvertisingIdClient.Info info = mCachedAdvertisingIdInfo;
        if (info != null) {
            if (info.getId() != null)
                params.put("advertisingId", info.getId());
            // The flag is reported inverted: limit-ad-tracking true gives trackingEnabled=false.
            params.put("trackingEnabled", info.isLimitAdTrackingEnabled() ? "false" : "true");
        }

        return params;
    }

    /**
     * The base URL, base path and endpoint are joined with no separator added, so the config
     * values must carry their own slashes. Parameters follow HashMap order, which is unspecified.
     */
    private String buildRequestUrl(String urlEndpoint, Map<String, String> params) {
        StringBuilder url = new StringBuilder(ConfigManager.getInstance().beaconServiceBaseUrl);
        url.append(ConfigManager.getInstance().beaconServiceBasePath);
        url.append(urlEndpoint);

        // Encode and append all the non-null params to the url
        if (params.size() > 0) {
            // If every value is null or fails to encode, nothing follows the "?", and the final
            // setLength removes the "?" itself, leaving a bare URL.
            url.append("?");
            for (String param : params.keySet()) {
                String value = params.get(param);
                if (value != null) {
                    try {
                        url.append(URLEncoder.encode(param, "UTF-8")).append("=")
                                .append(URLEncoder.encode(value, "UTF-8")).append("&");
                    } catch (UnsupportedEncodingException e) {
                        DebugLog.e(TAG, e.getMessage());
                    }
                }
            }
            // remove final &
            url.setLength(url.length() - 1);
        }

        return url.toString();
    }

    private void processConfigResponse(JSONObject jsonResponse) {
        // check if config is in response
        JSONObject configJson = jsonResponse.optJSONObject(CONFIG_JSON_KEY);
        // Config changes only when "config" holds a JSON object; any other value leaves the
        // current config as it is.
        if (configJson != null) {
            ConfigManagerHelper.updateConfig(configJson);
        }
    }

    /**
     * The checks are made in order. "disable" true turns the service off. Otherwise a future
     * epoch-seconds value backs off until then: at now=1,000,000, a value of 1,000,600 calls
     * softDisable(1000600). A past or absent value (optInt gives 0) calls softEnable and so lifts
     * any earlier backoff.
     */
    private void checkKillswitch(JSONObject jsonResponse) {
        // server can send this to kill the xone service
        if(jsonResponse.optBoolean(DISABLE_JSON_KEY)) {
            XoneManager.disable(XoneService.getInstance().getApplicationContext());
        }
        // or send this for a backoff timeout
        else if (jsonResponse.optInt(SOFT_DISABLE_JSON_KEY, 0) > (new Date().getTime() / 1000)) {
            XoneService.getInstance().softDisable(jsonResponse.optInt(SOFT_DISABLE_JSON_KEY, 0));
        }
        else {
            XoneService.getInstance().softEnable();
        }
    }

    /**
     * Carries exactly what one request drained, with null fields where encoding failed, so the
     * reply or the failure can return that data.
     */
    private class Request implements WebRequestManager.WebCallback {
        private JSONArray mTrackedEvents;
        private JSONArray mTrackedErrors;
        private MetricStorage mMetrics;
        private MothershipCallbacks mCallbacks;
        public Request(JSONArray trackedEvents, JSONArray trackedErrors, MetricStorage metrics, MothershipCallbacks callbacks) {
            mTrackedEvents = trackedEvents;
            mTrackedErrors = trackedErrors;
            mCallbacks = callbacks;
            mMetrics = metrics;
        }

        public void onSuccess(String response, Map<String, List<String>> headers) {
            DebugLog.d(TAG, "Mothership Response: " + response);
            JSONObject jsonResponse;
            // A reply that is not JSON goes to onRequestFailure and returns early; the drained
            // data is not queued again on this path.
            try {
                jsonResponse = new JSONObject(response);
            } catch (JSONException e) {
                mCallbacks.onRequestFailure(e);
                return;
            }

            // The caller's callback runs before config, requeue and killswitch handling are
            // applied.
            mCallbacks.onRequestComplete(jsonResponse);

            processConfigResponse(jsonResponse);
            saveRejectedData(jsonResponse, mTrackedEvents, mTrackedErrors, mMetrics);
            checkKillswitch(jsonResponse);
        }

        /**
         * Returns all drained data to its stores. itemsFailedToSend also schedules a later retry
         * for the queues.
         */
        public void onException(Exception exception) {
            if (mTrackedEvents != null)
                TrackedEventsManager.getInstance().itemsFailedToSend(mTrackedEvents);
            if (mTrackedErrors != null)
                TrackedErrorsManager.getInstance().itemsFailedToSend(mTrackedErrors);
            if (mMetrics != null)
                Telemetry.merge(mMetrics);
            mCallbacks.onRequestFailure(exception);
        }
    }

    /**
     * Request calls onRequestComplete once a reply parses as JSON, and onRequestFailure for a
     * parse error or a transport exception.
     */
    public interface MothershipCallbacks {
        public void onRequestComplete(JSONObject response);
        public void onRequestFailure(Exception ex);
    }
}
