/*
 * Builds a JavaScript-enabled WebView for a location context's HTML, injects the bridge script
 * read from a raw resource, and attaches itself to the context so ListingActivity can show it
 * later. The page can call reportError on the object exposed as XoneBridge, which records a
 * tracked error. releaseFromContext clears the context's reference, detaches the view from any
 * parent and destroys it, after which the view must not be used.
 */
package com.pelvera.internal;

import android.content.Context;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.pelvera.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

/**
 * A context's listing page, loaded in a WebView ahead of ListingActivity and kept on the context
 * until released. The page gets raw/javascriptbridge, which reports script errors back here.
 */
class ListingWebViewWrapper
{
    private final LocationContextImpl mLocationContext;
    private final WebView mWebView;

    static ListingWebViewWrapper create(Context context, LocationContextImpl locationContext) throws IOException
    {
        ListingWebViewWrapper wrapper = new ListingWebViewWrapper(context, locationContext, readBridge(context));
        // The context holds the wrapper from here until releaseFromContext clears it.
        locationContext.setWebViewWrapper(wrapper);
        return wrapper;
    }

    private static String readBridge(Context context) throws IOException
    {
        InputStream in = context.getResources().openRawResource(R.raw.javascriptbridge);
        try
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1)
            {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        }
        finally
        {
            in.close();
        }
    }

    private ListingWebViewWrapper(Context context, LocationContextImpl locationContext, String bridge)
    {
        mLocationContext = locationContext;
        mWebView = new WebView(context);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.addJavascriptInterface(this, "XoneBridge");

        // The bridge goes first in the head, so it is in place before the page's own scripts.
        String html = locationContext.getHtml() != null ? locationContext.getHtml() : "";
        String script = "<script>" + bridge + "</script>";
        // The lower-cased copy is only used to find the tag; 6 is the length of "<head>", so the
        // script goes right after the opening tag, and a page with no plain "<head>" gets it
        // before everything.
        int head = html.toLowerCase().indexOf("<head>");
        String page = head < 0 ? script + html : html.substring(0, head + 6) + script + html.substring(head + 6);
        // The context's content URL is the base, so relative links in the page resolve against it.
        mWebView.loadDataWithBaseURL(locationContext.getContentUrl(), page, "text/html", "UTF-8", null);
    }

    WebView getWebView()
    {
        return mWebView;
    }

    void releaseFromContext()
    {
        mLocationContext.setWebViewWrapper(null);
        if (mWebView.getParent() != null)
        {
            ((ViewGroup) mWebView.getParent()).removeView(mWebView);
        }
        mWebView.destroy();
    }

    /**
     * Only methods with this annotation can be called from the page's script on recent Android
     * versions.
     */
    @JavascriptInterface
    public void reportError(String message, String source, int lineNumber, int columnNumber, String stackTrace)
    {
        new TrackedError(message, "JavaScriptError", source, lineNumber, columnNumber, stackTrace, new Date()).record();
    }
}
