/*
 * Holds the application key, debug flag and app configuration as a Serializable value. Setters
 * return this so calls chain, and the constructor goes through them, so a null configuration
 * becomes a default XoneConfiguration.
 */
package com.pelvera.internal;

import com.pelvera.XoneConfiguration;

import java.io.Serializable;

/**
 * This class represents the framework's configuration.
 */
class XoneSettings implements Serializable {

    private String mApplicationKey;
    private boolean mDebugMode;
    private XoneConfiguration mAppConfiguration;

    public XoneSettings(String applicationKey, boolean debugMode, XoneConfiguration appConfiguration) {
        setApplicationKey(applicationKey);
        setDebugMode(debugMode);
        setAppConfiguration(appConfiguration);
    }

    public String getApplicationKey() {
        return mApplicationKey;
    }

    public XoneSettings setApplicationKey(String applicationKey) {
        mApplicationKey = applicationKey;
        return this;
    }

    public boolean isDebugMode() {
        return mDebugMode;
    }

    public XoneSettings setDebugMode(boolean debugMode) {
        mDebugMode = debugMode;
        return this;
    }
    
    public XoneConfiguration getAppConfiguration() {
        return mAppConfiguration;
    }

    /**
     * This is the only assignment of mAppConfiguration, so once an instance has been constructed
     * getAppConfiguration never returns null.
     */
    public XoneSettings setAppConfiguration(XoneConfiguration appConfiguration) {
        if (appConfiguration == null) {
            appConfiguration = new XoneConfiguration();
        }
        mAppConfiguration = appConfiguration;
        return this;
    }

}
