/*
 * Keeps at most one XoneTip, shown only while both an entered location (mContext) and a foreground
 * activity (mActivity) are known. Entering a location replaces any current tip. Exiting hides it
 * only if it is the same location. Activity resume and pause, reported by
 * ActivityLifecycleManager, are posted to the main handler, so mActivity and mTip change only on
 * the main thread. showTip applies all the guards, such as disabled activities and packages and
 * user dismissal, and picks the per-activity style over the global one.
 */
package com.pelvera.internal;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.pelvera.LocationContext;
import com.pelvera.XoneListener;
import com.pelvera.XoneManager;
import com.pelvera.XoneTip;
import com.pelvera.XoneTipStyle;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The XoneListener behind enableAutoTips: while a location is entered it keeps a tip over the
 * foreground activity, which ActivityLifecycleManager reports. Runs on the main thread.
 */
class AutoTipper implements XoneListener
{
    /**
     * Looked up by the activity's exact class; a subclass of a configured activity does not match.
     */
    private final Map<Class<? extends Activity>, XoneTipStyle> mActivityStyles = new HashMap<>();
    private final Set<Class<? extends Activity>> mDisabledActivities = new HashSet<>();
    /**
     * Package names must match exactly; a subpackage of a disabled package is not covered.
     */
    private final Set<String> mDisabledPackages = new HashSet<>();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private XoneTipStyle mGlobalStyle;
    private XoneTip.XoneTipListener mUserListener;
    /**
     * Null between the current activity's pause and the next resume, which blocks showTip.
     */
    private Activity mActivity;
    private LocationContextImpl mContext;
    private XoneTip mTip;

    private final XoneTip.XoneTipListener mTipListener = new XoneTip.XoneTipListener()
    {
        @Override
        public void onTipTapped(LocationContext locationContext)
        {
            // The listing opens first, then the app's own listener, if any, is told.
            XoneManager.showListingActivity(locationContext, mActivity);
            if (mUserListener != null)
            {
                mUserListener.onTipTapped(locationContext);
            }
        }

        @Override
        public void onTipDismissed(LocationContext locationContext)
        {
            // showTip refuses a context with this flag set, so this context gets no tip on later
            // resumes.
            locationContext.setDismissedByUser(true);
            hideTip();
            // The cast holds because tips are only built with mContext, which is a
            // LocationContextImpl.
            XoneService.getInstance().stockTipDismissedByUser((LocationContextImpl) locationContext);
            if (mUserListener != null)
            {
                mUserListener.onTipDismissed(locationContext);
            }
        }
    };

    AutoTipper(Activity activity, XoneTipStyle style, XoneTip.XoneTipListener listener)
    {
        mActivity = activity;
        configure(style, listener);
        // No tip over the SDK's own listing and permission screens.
        mDisabledPackages.add(AutoTipper.class.getPackage().getName());

        // Lifecycle callbacks arrive on the service thread.
        ActivityLifecycleManager.getInstance().addListener(new ActivityLifecycleManager.Listener()
        {
            @Override
            public void didEnterBackground() {}

            @Override
            public void didEnterForeground() {}

            @Override
            public void onResume(final Activity activity)
            {
                // Posting moves the change from the service thread to the main thread, where the
                // tip views live.
                mMainHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        mActivity = activity;
                        // showTip does nothing while mTip is still set, so a tip appears here only
                        // once the previous activity's pause has removed its tip.
                        showTip();
                    }
                });
            }

            @Override
            public void onPause(final Activity activity)
            {
                mMainHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // A late pause from an activity that is no longer current is ignored, so
                        // it cannot remove the newer activity's tip.
                        if (activity == mActivity)
                        {
                            hideTip();
                            mActivity = null;
                        }
                    }
                });
            }
        });
    }

    /**
     * A new style applies only to tips built later; a tip already showing keeps its style.
     */
    void configure(XoneTipStyle style, XoneTip.XoneTipListener listener)
    {
        mGlobalStyle = style;
        mUserListener = listener;
    }

    XoneTipStyle getGlobalStyle()
    {
        return mGlobalStyle;
    }

    void configureActivity(Class<? extends Activity> activityClass, XoneTipStyle style)
    {
        mActivityStyles.put(activityClass, style);
    }

    void disableActivity(Class<? extends Activity> activityClass)
    {
        mDisabledActivities.add(activityClass);
    }

    void disablePackage(String pkg)
    {
        mDisabledPackages.add(pkg);
    }

    @Override
    public void onEnteredXoneLocation(LocationContext locationContext)
    {
        // Hiding first lets a newly entered location replace the tip of an earlier one, even when
        // the old location was never exited.
        hideTip();
        mContext = (LocationContextImpl) locationContext;
        showTip();
    }

    @Override
    public void onExitedXoneLocation(LocationContext locationContext)
    {
        // An exit for any other location leaves the current tip alone.
        if (locationContext.equals(mContext))
        {
            hideTip();
            mContext = null;
        }
    }

    private void showTip()
    {
        // The first check keeps to one tip at a time. The rest require a location and a live
        // activity that the user has not excluded.
        if (mTip != null || mContext == null || mActivity == null || mActivity.isFinishing()
                || mContext.getDismissedByUser()
                || mDisabledActivities.contains(mActivity.getClass())
                || mDisabledPackages.contains(mActivity.getClass().getPackage().getName()))
        {
            return;
        }

        // The style for this activity's class wins; without one the global style is used.
        XoneTipStyle style = mActivityStyles.get(mActivity.getClass());
        mTip = new XoneTip(mActivity, mContext, style != null ? style : mGlobalStyle, mTipListener);
        mTip.show();
        XoneService.getInstance().stockTipShown(mContext);
    }

    private void hideTip()
    {
        if (mTip != null)
        {
            mTip.hide();
            // mTip is cleared at once, although the view is removed only after its slide-out. A
            // new tip can therefore be built while the old one is still animating away.
            mTip = null;
            XoneService.getInstance().stockTipHidden();
        }
    }
}
