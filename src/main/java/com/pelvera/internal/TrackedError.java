/*
 * Holds one error report (message, type, source location and stack trace) with its timestamp, and
 * turns it into the JSON object the error queue stores and sends. It can be built from a caught
 * exception, taking the location from the top stack frame, or from fields given directly.
 * getTrackedItemManager routes it to TrackedErrorsManager.
 */
package com.pelvera.internal;

import com.pelvera.internal.utilities.DebugLog;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

class TrackedError extends TrackedItem {

    public static final String TAG = "TrackedError";
    public static final String TYPE_JAVA_CAUGHT = "JavaCaughtError";

    private String mMessage;
    private String mType;
    private String mSource;
    private Integer mLineNumber;
    private Integer mColumnNumber;
    private String mStackTrace;

    /**
     * Example: an IOException thrown in com.x.Foo.bar at Foo.java:12 gives source "IOException:
     * com.x.Foo.bar (Foo.java:12)". Column stays null. With no stack frames, source, line and
     * trace all stay null.
     */
    public TrackedError(Exception ex) {
        super(new Date());
        mMessage = ex.getMessage();
        mType = TYPE_JAVA_CAUGHT;

        if(ex.getStackTrace() != null && ex.getStackTrace().length > 0) {
            StackTraceElement element = ex.getStackTrace()[0];
            mSource = ex.getClass().getSimpleName() + ": " + element.getClassName() + "." + element.getMethodName()
                + " (" + element.getFileName() + ":" + element.getLineNumber() + ")";
            mLineNumber = element.getLineNumber();

            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            // Captures the full printed trace, including any causes, as one string.
            ex.printStackTrace(pw);
            mStackTrace = sw.toString();
        }

        DebugLog.e(TAG, "New TrackedError", ex);
    }

    public TrackedError(String message, String type, String source, Integer lineNumber, Integer columnNumber, String stackTrace, Date date) {
        super(date);
        mMessage = message;
        mType = type;
        mSource = source;
        mLineNumber = lineNumber;
        mColumnNumber = columnNumber;
        mStackTrace = stackTrace;

        DebugLog.e(TAG, "New TrackedError: " + mMessage);
    }

    public String getMessage() {
        return mMessage;
    }

    public String getStackTrace() {
        return mStackTrace;
    }

    /**
     * The timestamp is in epoch milliseconds. org.json's put with a null value removes the key, so
     * null fields are left out of the object.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("timestamp", getDate().getTime());
        obj.put("message", mMessage);
        obj.put("type", mType);
        obj.put("source", mSource);
        obj.put("lineNumber", mLineNumber);
        obj.put("columnNumber", mColumnNumber);
        obj.put("stackTrace", mStackTrace);
        return obj;
    }

    TrackedItemManager getTrackedItemManager() {
        return TrackedErrorsManager.getInstance();
    }
}
