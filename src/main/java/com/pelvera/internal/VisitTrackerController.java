/*
 * Starts and stops a single tracked Controllable according to the visitTrackingEnabled config
 * flag, and registers itself with XoneService and ConfigManager at construction so that service
 * shutdown and config changes reach it. mRunning keeps start and stop idempotent. mShutdown makes
 * shutdown final, so after onServiceShutdown no later config change or control call restarts
 * tracking.
 */
package com.pelvera.internal;

import android.annotation.TargetApi;
import android.os.Build.VERSION_CODES;

import java.lang.ref.WeakReference;

@TargetApi(VERSION_CODES.KITKAT)
public class VisitTrackerController implements Controller,
                                        XoneServiceShutdownListener,
                                        ConfigManager.ConfigListener {
    
    /**
     * Weak so this controller does not keep the tracker alive; once it is collected, start and
     * stop do nothing.
     */
    private WeakReference<Controllable> mVisitTracker;

    private boolean mRunning = false;
    private boolean mShutdown = false;

    public VisitTrackerController() {
        XoneService.getInstance().addServiceShutdownListener(this);
        ConfigManager.getInstance().addListener(this);
    }
    
    @Override
    public void control(Controllable controllable) {
        // If a tracker is already running, mRunning stays true, so a controllable passed in here
        // is not started until a stop happens first.
        mVisitTracker = new WeakReference<>(controllable);
        
        if (ConfigManager.getInstance().visitTrackingEnabled) {
            start();
        } 
    }

    @Override
    public void onServiceShutdown() {
        stop();
        mShutdown = true;
    }

    @Override
    public void onChange(ConfigManager manager, ConfigManager oldInstance) {
        // Only a flip of the flag acts, so changes to other settings leave tracking as it is.
        if (manager.visitTrackingEnabled != oldInstance.visitTrackingEnabled) {
            if (manager.visitTrackingEnabled) {
                start();
            } else {
                stop();
            }
        }
    }
    
    private void start() {
        Controllable visitTracker = null;
        if (mVisitTracker != null) {
            visitTracker = mVisitTracker.get();
        }

        // All three guards are needed: no tracker, already running and shut down each make this a
        // no-op.
        if (visitTracker != null && !mRunning && !mShutdown) {
            mRunning = true;
            visitTracker.start();
        }
    }
    
    private void stop() {
        // mRunning is cleared even when the tracker has been collected, so a later start can run
        // again with a new one.
        if (mRunning) {
            mRunning = false;
            
            Controllable visitTracker = null;
            if (mVisitTracker != null) {
                visitTracker = mVisitTracker.get();
            }
            
            if (visitTracker != null) {
                visitTracker.stop();
            }
        }
    }
}
