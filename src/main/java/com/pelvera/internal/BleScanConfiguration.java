package com.pelvera.internal;

/**
 * Scan timings set by the app through XoneManager.setScanTimings: scan windows of
 * scanDurationMillis repeat every scanDurationMillis + pauseBetweenScansMillis from
 * startTimeNanos (System.nanoTime clock).
 */
class BleScanConfiguration {
    private final long mStartTimeNanos;
    private final int mScanDurationMillis;
    private final int mPauseBetweenScansMillis;

    BleScanConfiguration(long startTimeNanos, int scanDurationMillis, int pauseBetweenScansMillis) {
        mStartTimeNanos = startTimeNanos;
        mScanDurationMillis = scanDurationMillis;
        mPauseBetweenScansMillis = pauseBetweenScansMillis;
    }

    int getScanDurationMillis() {
        return mScanDurationMillis;
    }

    /**
     * 0 inside a scan window, otherwise the time until the next one opens, rounded up to a whole
     * millisecond so that a window never opens before its start.
     */
    long getMillisUntilNextScan(long nowNanos) {
        long elapsedNanos = nowNanos - mStartTimeNanos;
        if (elapsedNanos < 0) {
            return (-elapsedNanos + 999999L) / 1000000L;
        }
        long periodNanos = (mScanDurationMillis + (long) mPauseBetweenScansMillis) * 1000000L;
        long intoPeriodNanos = periodNanos > 0 ? elapsedNanos % periodNanos : 0;
        return intoPeriodNanos < mScanDurationMillis * 1000000L ? 0 : (periodNanos - intoPeriodNanos + 999999L) / 1000000L;
    }
}
