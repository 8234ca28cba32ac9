/*
 * Groups location updates into visits while started, by listening to the LocationProvider. Updates
 * that fail the accuracy filter are ignored. An update at or above the speed limit ends the
 * current visit. Otherwise an update either joins the visit or, once it lies at or beyond the
 * boundary distance from the visit's start, ends it and starts a new one. Listeners get
 * visitStarted and visitEnded, and a newly added listener is told of any ongoing visit.
 */
package com.pelvera.internal;

import android.location.Location;

import com.pelvera.internal.utilities.DebugLog;

import java.util.HashSet;
import java.util.Set;

/**
 * A {@link Controllable} object which listens for locations as a {@link LocationListener}
 * and then groups the locations into {@link Visit} objects that represent a continuous stay
 * near the same location. VisitTracker also notifies other components about the start and
 * ending of each visit.
 */
class VisitTracker implements VisitProvider, Controllable, LocationListener {
    private static final String TAG = "VisitTracker";

    private LocationProvider mLocationProvider;
    private Visit mCurrentVisit;

    private VisitBoundaryProvider mVisitBoundaryProvider;

    private Set<VisitListener> mVisitListeners;

    // Maximum allowed speed for location samples and minimum required accuracy of location samples
    private Float mMaxLocationSpeedMetersPerSecond;
    /**
     * Null means no filter; each filter applies only once its setter is called.
     */
    private Float mMinAccuracy;

    /**
     * The boundary is read from config on every check, so config changes apply to the next update.
     */
    public VisitTracker() {
        this(
                XoneService.getInstance().getGlobalDependencyProvider(),
                new VisitBoundaryProvider() {
                    @Override
                    public float getBoundaryMeters(Location startLocation) {
                        return ConfigManager.getInstance().visitBoundaryLengthMeters;
                    }
                });
    }

    public VisitTracker(GlobalDependencyProvider globalDependencyProvider,
            VisitBoundaryProvider visitBoundaryProvider) {
        mLocationProvider = globalDependencyProvider.getLocationProvider();
        mVisitBoundaryProvider = visitBoundaryProvider;
        mVisitListeners = new HashSet<VisitListener>();
    }

    public VisitTracker setMaxLocationSpeedMetersPerSecond(float maxSpeed) {
        mMaxLocationSpeedMetersPerSecond = maxSpeed;
        return this;
    }

    public VisitTracker setMinAccuracy(float minAccuracy) {
        mMinAccuracy = minAccuracy;
        return this;
    }

    public Visit getCurrentVisit() {
        return mCurrentVisit;
    }

    /**
     * A listener already in the set is not added twice, but it still gets another visitStarted
     * call here.
     */
    public void addListener(VisitListener listener) {
        mVisitListeners.add(listener);

        // notify new listener if there is a current visit
        if (mCurrentVisit != null) {
            listener.visitStarted(mCurrentVisit);
        }
    }

    public void removeListener(VisitListener listener) {
        mVisitListeners.remove(listener);
    }

    @Override
    public void start() {
        DebugLog.i(TAG, "Starting VisitTracker");
        mLocationProvider.addListener(this);
    }

    @Override
    public void stop() {
        DebugLog.i(TAG, "Stopping VisitTracker");
        mLocationProvider.removeListener(this);
        // Ending the visit on stop makes sure listeners get visitEnded for a visit still open.
        endCurrentVisit();
    }

    @Override
    public void update(Location location) {
        // Null or inaccurate locations are dropped without changing the current visit.
        if (location != null && locationMeetsAccuracyThreshold(location)) {
            if (!locationMeetsSpeedThreshold(location)) {
                endCurrentVisit();
            } else if (mCurrentVisit == null) {
                startNewVisit(location);
            } else {
                float boundaryLength = mVisitBoundaryProvider.getBoundaryMeters(
                        mCurrentVisit.getStartLocation());
                // Distance is measured from the visit's start, not the latest location; with a 100
                // m boundary, 99 m joins the visit while 100 m starts a new one.
                if (location.distanceTo(mCurrentVisit.getStartLocation()) >= boundaryLength) {
                    endCurrentVisit();
                    startNewVisit(location);
                } else {
                    mCurrentVisit.addLocationUpdate(location);
                }
            }
        }
    }

    private boolean locationMeetsAccuracyThreshold(Location location) {
        // A smaller accuracy value is better and the comparison is strict; locations without
        // accuracy fail once a threshold is set.
        return mMinAccuracy == null || (location.hasAccuracy()
                && location.getAccuracy() < mMinAccuracy);
    }

    private boolean locationMeetsSpeedThreshold(Location location) {
        // Locations without a speed always pass.
        return mMaxLocationSpeedMetersPerSecond == null || !location.hasSpeed()
                || location.getSpeed() < mMaxLocationSpeedMetersPerSecond;
    }

    private void startNewVisit(Location location) {
        mCurrentVisit = new Visit(location);
        for (VisitListener visitListener : mVisitListeners) {
            visitListener.visitStarted(mCurrentVisit);
        }
    }

    private void endCurrentVisit() {
        if (mCurrentVisit != null) {
            // Cleared before notifying, so a listener calling getCurrentVisit sees no ongoing
            // visit.
            Visit endingVisit = mCurrentVisit;
            mCurrentVisit = null;
            for (VisitListener visitListener : mVisitListeners) {
                visitListener.visitEnded(endingVisit);
            }
        }
    }
}
