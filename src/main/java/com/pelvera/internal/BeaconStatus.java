package com.pelvera.internal;

/**
 * When a tracked beacon was entered and last seen, in System.nanoTime units.
 */
class BeaconStatus {
    private final long mEnteredTimeNanos;
    private long mLastSeenTimeNanos;

    BeaconStatus(long nanoTime) {
        mEnteredTimeNanos = nanoTime;
        mLastSeenTimeNanos = nanoTime;
    }

    void setLastSeenTimeNanos(long lastSeenTimeNanos) {
        mLastSeenTimeNanos = lastSeenTimeNanos;
    }

    long getLastSeenTimeNanos() {
        return mLastSeenTimeNanos;
    }

    int getSecondsInside() {
        return (int) ((System.nanoTime() - mEnteredTimeNanos) / 1000000000L);
    }
}
