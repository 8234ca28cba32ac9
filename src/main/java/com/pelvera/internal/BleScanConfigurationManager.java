package com.pelvera.internal;

/**
 * Holds the app's scan timings; null until XoneManager.setScanTimings is called.
 */
class BleScanConfigurationManager {
    private static final BleScanConfigurationManager sInstance = new BleScanConfigurationManager();

    private volatile BleScanConfiguration mScanConfiguration;

    static BleScanConfigurationManager getInstance() {
        return sInstance;
    }

    BleScanConfiguration getScanConfiguration() {
        return mScanConfiguration;
    }

    void setScanConfiguration(BleScanConfiguration scanConfiguration) {
        mScanConfiguration = scanConfiguration;
        // The running cycle moves to the new timings at once.
        BleScanCycler.scanConfigurationChanged();
    }
}
