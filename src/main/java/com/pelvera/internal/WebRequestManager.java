/*
 * Runs HTTP GET and POST requests on a shared pool of daemon threads, so pending requests do not
 * keep the process alive. get and post only build a WebRequest, and nothing goes out until send()
 * wraps it in a FutureTask and hands it to the executor. On a pool thread, run() opens the
 * connection, writes the optional body and reads a 2xx body with its headers. It then calls
 * onSuccess or onException once, unless the task was cancelled by then. An exception thrown by the
 * callback is logged and goes no further.
 */
package com.pelvera.internal;

import com.pelvera.internal.utilities.DebugLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadFactory;

/**
 * HTTP requests over HttpURLConnection, each run on a background thread. A 2xx answer goes to
 * onSuccess with its body and headers; anything else, a read timeout included
 * (SocketTimeoutException), goes to onException. A cancelled request calls back nothing.
 */
class WebRequestManager {

    private static final String TAG = "WebRequestManager";
    private static final int CONNECT_TIMEOUT_MILLISECONDS = 15000;
    private static final int READ_TIMEOUT_MILLISECONDS = 30000;

    interface WebCallback {
        void onSuccess(String content, Map<String, List<String>> headers);

        void onException(Exception e);
    }

    private static final WebRequestManager INSTANCE = new WebRequestManager();

    /**
     * A cached pool starts a thread for each concurrent request and reuses idle ones. Daemon
     * threads let the JVM exit while requests are still in flight.
     */
    private final ExecutorService mExecutor = Executors.newCachedThreadPool(new ThreadFactory() {
        public Thread newThread(Runnable runnable) {
            Thread t = new Thread(runnable, "Xone Web Request");
            t.setDaemon(true);
            return t;
        }
    });

    static WebRequestManager getInstance() {
        return INSTANCE;
    }

    WebRequest get(String url, WebCallback callback) {
        return new WebRequest("GET", url, null, null, callback);
    }

    WebRequest post(String url, Map<String, String> headers, String body, WebCallback callback) {
        return new WebRequest("POST", url, headers, body, callback);
    }

    class WebRequest implements Runnable {
        private final String mMethod;
        private final String mUrl;
        private final Map<String, String> mHeaders;
        private final String mBody;
        private final WebCallback mCallback;
        /**
         * Read by run when it configures the connection on the pool thread, so withReadTimeout
         * should be called before send.
         */
        private int mReadTimeout = READ_TIMEOUT_MILLISECONDS;
        private FutureTask<Void> mTask;

        private WebRequest(String method, String url, Map<String, String> headers, String body, WebCallback callback) {
            mMethod = method;
            mUrl = url;
            mHeaders = headers;
            mBody = body;
            mCallback = callback;
        }

        /**
         * Read timeout in milliseconds.
         */
        WebRequest withReadTimeout(int milliseconds) {
            mReadTimeout = milliseconds;
            return this;
        }

        Future<?> send() {
            // mTask is kept because run reads it to check for cancellation. A WebRequest must
            // therefore be started through send rather than run directly.
            mTask = new FutureTask<Void>(this, null);
            mExecutor.execute(mTask);
            return mTask;
        }

        @Override
        public void run() {
            String content = null;
            Map<String, List<String>> headers = null;
            Exception failure = null;
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(mUrl).openConnection();
                connection.setRequestMethod(mMethod);
                connection.setConnectTimeout(CONNECT_TIMEOUT_MILLISECONDS);
                connection.setReadTimeout(mReadTimeout);
                if (mHeaders != null) {
                    for (Map.Entry<String, String> header : mHeaders.entrySet()) {
                        connection.setRequestProperty(header.getKey(), header.getValue());
                    }
                }
                // Output is enabled only when there is a body, so a GET sends none. The body is
                // encoded as UTF-8, and the stream is closed before the response code is read.
                if (mBody != null) {
                    connection.setDoOutput(true);
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(mBody.getBytes("UTF-8"));
                    }
                }
                int status = connection.getResponseCode();
                // Integer division keeps only 200 to 299: 204/100 is 2, but 304/100 is 3 and
                // 404/100 is 4. These other statuses become an IOException carrying the status and
                // the URL.
                if (status / 100 == 2) {
                    try (InputStream in = connection.getInputStream()) {
                        content = DiskManager.readFully(in);
                    }
                    headers = connection.getHeaderFields();
                } else {
                    failure = new IOException("HTTP " + status + " from " + mUrl);
                }
            } catch (IOException | RuntimeException e) {
                failure = e;
            } finally {
                // Runs on every path, after the try-with-resources blocks have closed the streams.
                if (connection != null) {
                    connection.disconnect();
                }
            }

            // Checked only after the network work is done. A cancel during the request does not
            // skip that work; it only suppresses the callback, and a cancel after this check does
            // not.
            if (mTask.isCancelled()) {
                return;
            }
            try {
                if (failure == null) {
                    mCallback.onSuccess(content, headers);
                } else {
                    mCallback.onException(failure);
                }
            } catch (RuntimeException e) {
                DebugLog.e(TAG, "Callback failed for " + mUrl, e);
            }
        }
    }
}
