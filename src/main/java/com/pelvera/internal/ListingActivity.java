/*
 * Displays a listing WebView that was built earlier and stored on a location context, found
 * through the service by the identifier extra. The view is moved into this activity's container
 * instead of being created here, and detached again in onDestroy so it can later be shown
 * elsewhere or destroyed by its wrapper. Without a context or a preloaded wrapper the activity
 * logs and finishes at once.
 */
package com.pelvera.internal;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.pelvera.R;
import com.pelvera.internal.utilities.DebugLog;

/**
 * Shows the listing that was preloaded for the context named by the "contextIdentifier" extra.
 */
public class ListingActivity extends Activity
{
    private static final String TAG = "ListingActivity";

    private WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_popup);

        findViewById(R.id.closeButton).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                finish();
            }
        });

        String identifier = getIntent().getStringExtra("contextIdentifier");
        LocationContextImpl locationContext = XoneService.getInstance().getLocationContext(identifier);
        ListingWebViewWrapper wrapper = locationContext != null ? locationContext.getWebViewWrapper() : null;
        if (wrapper == null)
        {
            DebugLog.e(TAG, "No preloaded listing for context " + identifier);
            finish();
            return;
        }

        // The view outlives this activity, so it may still sit in an earlier one.
        mWebView = wrapper.getWebView();
        // A view can have only one parent, and adding it while it is still attached elsewhere
        // throws IllegalStateException.
        if (mWebView.getParent() != null)
        {
            ((ViewGroup) mWebView.getParent()).removeView(mWebView);
        }
        ((ViewGroup) findViewById(R.id.webViewContainer)).addView(mWebView,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onDestroy()
    {
        // mWebView stays null when onCreate finished early, and the parent check covers a view
        // already moved away.
        if (mWebView != null && mWebView.getParent() != null)
        {
            ((ViewGroup) mWebView.getParent()).removeView(mWebView);
        }
        super.onDestroy();
    }
}
