/*
 * Tracks whether the app as a whole is in the foreground by listening to every activity's
 * lifecycle callbacks once init() registers it with the Application. Resume and pause events are
 * forwarded to registered listeners on the XoneService thread. A pause starts a delayed check on
 * the main thread, and a resume arriving before that check runs cancels it. As a result, moving
 * between activities produces no background or foreground transition. didEnterForeground and
 * didEnterBackground fire only when the shared mForeground flag actually changes, and each
 * listener dispatch iterates over a snapshot copied under the instance lock.
 */
package com.pelvera.internal;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.pelvera.internal.utilities.DebugLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

@TargetApi(Build.VERSION_CODES.KITKAT)
public class ActivityLifecycleManager implements Application.ActivityLifecycleCallbacks
{
    private static final String TAG = "ActivityLifecycleMgr";

    /**
     * Last app-level state reported to listeners; seeded by init(), set true on any resume, and
     * set false only by the delayed check after a pause.
     */
    private boolean mForeground;
    /**
     * Set by each resume and cleared by each pause; the delayed check reads it to tell whether a
     * resume arrived during the debounce wait.
     */
    private boolean mReceivedForeground;
    private boolean mInitialized = false;
    /**
     * Guarded by this instance's lock; dispatch code copies it under the lock and iterates over
     * the copy, so listeners may add or remove themselves during a callback.
     */
    private List<Listener> mListeners = new ArrayList<>();
    /**
     * Bound to the main looper, so the delayed background check runs on the same thread that
     * delivers activity lifecycle callbacks and sees their flag writes in order.
     */
    private Handler mHandler;

    public static ActivityLifecycleManager getInstance()
    {
        return SingletonHolder.INSTANCE;
    }

    public void init(final Application application)
    {
        // A null application or a second call is ignored, so callbacks are registered at most once
        // per process.
        if (application == null || mInitialized)
        {
            return;
        }

        application.registerActivityLifecycleCallbacks(this);
        mInitialized = true;
        // Seeds the state from the activities that already exist, so calling init() after an
        // activity has resumed does not report background; no foreground event is sent for this
        // initial value.
        mForeground = isCurrentlyInForeground();
        DebugLog.i(TAG, "Starting activity lifecycle manager; currently in foreground = " + mForeground);
    }

    public void addListener(Listener listener)
    {
        synchronized (this)
        {
            mListeners.add(listener);
        }
    }

    public void removeListener(Listener listener)
    {
        synchronized (this)
        {
            mListeners.remove(listener);
        }
    }

    private ActivityLifecycleManager()
    {
        mHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Before init() runs, mForeground is false, so this reports background.
     */
    public boolean isBackground()
    {
        return !mForeground;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState)
    {

    }

    @Override
    public void onActivityStarted(Activity activity)
    {

    }

    @Override
    public void onActivityResumed(final Activity activity)
    {
        mReceivedForeground = true;
        // A null token removes every pending message and runnable, which cancels a background
        // check posted by an earlier pause.
        mHandler.removeCallbacksAndMessages(null);

        XoneService.runOnServiceThread(new Runnable()
        {
            @Override
            public void run()
            {
                List<Listener> listenersCopy;
                synchronized (ActivityLifecycleManager.this)
                {
                    listenersCopy = new ArrayList<>(mListeners);
                }

                for (final Listener listener : listenersCopy)
                {
                    listener.onResume(activity);
                }
            }
        });

        // Example: with the app in background (mForeground false), a resume sets it true and
        // queues didEnterForeground once; a second resume while already foreground queues only
        // onResume.
        boolean wasInBackground = !mForeground;
        mForeground = true;
        if (wasInBackground)
        {
            XoneService.runOnServiceThread(new Runnable()
            {
                @Override
                public void run()
                {
                    List<Listener> listenersCopy;
                    synchronized (ActivityLifecycleManager.this)
                    {
                        listenersCopy = new ArrayList<>(mListeners);
                    }

                    for (final Listener listener : listenersCopy)
                    {
                        listener.didEnterForeground();
                    }
                    DebugLog.i(TAG, "Entered Foreground");
                }
            });
        }
    }

    @Override
    public void onActivityPaused(final Activity activity)
    {
        mReceivedForeground = false;

        XoneService.runOnServiceThread(new Runnable()
        {
            @Override
            public void run()
            {
                List<Listener> listenersCopy;
                synchronized (ActivityLifecycleManager.this)
                {
                    listenersCopy = new ArrayList<>(mListeners);
                }

                for (final Listener listener : listenersCopy)
                {
                    listener.onPause(activity);
                }
            }
        });

        // Debounce example: activity A pauses and B resumes within the configured wait; the resume
        // sets mReceivedForeground true and cancels this runnable, so no background event is sent.
        // If no resume comes, the runnable sees false, flips mForeground and queues
        // didEnterBackground.
        mHandler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                if (!mReceivedForeground)
                {
                    boolean wasInForeground = mForeground;
                    mForeground = false;
                    // Guards against a duplicate background event when mForeground was already
                    // false, such as a pause arriving before any resume.
                    if (wasInForeground)
                    {
                        XoneService.runOnServiceThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                List<Listener> listenersCopy;
                                synchronized (ActivityLifecycleManager.this)
                                {
                                    listenersCopy = new LinkedList<>(mListeners);
                                }

                                for (Listener listener : listenersCopy)
                                {
                                    listener.didEnterBackground();
                                }

                                DebugLog.i(TAG, "Entered Background");
                            }
                        });
                    }
                }
            }
        }, ConfigManager.getInstance().activityLifecycleDebounceWaitMilliseconds);
    }

    @Override
    public void onActivityStopped(Activity activity)
    {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState)
    {

    }

    @Override
    public void onActivityDestroyed(Activity activity)
    {

    }

    public interface Listener
    {
        void didEnterBackground();
        void didEnterForeground();

        void onResume(Activity activity);
        void onPause(Activity activity);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static boolean isCurrentlyInForeground()
    {
        //Uses reflection on ActivityThread: in foreground if any tracked activity is not paused
        try
        {
            Class activityThreadClass = Class.forName("android.app.ActivityThread");
            Object activityThread = activityThreadClass.getMethod("currentActivityThread").invoke(null);
            Field activitiesField = activityThreadClass.getDeclaredField("mActivities");
            activitiesField.setAccessible(true);

            Map<Object, Object> activities = (Map<Object, Object>) activitiesField.get(activityThread);

            for (Object activityRecord : activities.values())
            {
                Class activityRecordClass = activityRecord.getClass();
                Field pausedField = activityRecordClass.getDeclaredField("paused");
                pausedField.setAccessible(true);
                if (!pausedField.getBoolean(activityRecord))
                {
                    return true;
                }
            }
        }
        catch (Exception e)
        {
            // Any reflection failure, such as a missing class, method or field, is recorded and
            // falls through to false, so init() then starts in the background state; no records,
            // or all records paused, give false as well.
            new TrackedError(e).record();
        }

        return false;
    }


    /**
     * Holder idiom: INSTANCE is created the first time getInstance() touches this class, and JVM
     * class initialisation makes that creation happen once even with concurrent callers.
     */
    private static class SingletonHolder
    {
        private static ActivityLifecycleManager INSTANCE = new ActivityLifecycleManager();
    }
}
