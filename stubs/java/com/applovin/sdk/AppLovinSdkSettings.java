package com.applovin.sdk;

/**
 * Stand-in for the AppLovin SDK's settings: which ad types and sizes are preloaded on their own
 * ("NONE" for none), and verbose logging.
 */
public class AppLovinSdkSettings {
    private String mAutoPreloadTypes;
    private String mAutoPreloadSizes;
    private boolean mVerboseLogging;

    public void setAutoPreloadTypes(String types) {
        mAutoPreloadTypes = types;
    }

    String getAutoPreloadTypes() {
        return mAutoPreloadTypes;
    }

    public void setAutoPreloadSizes(String sizes) {
        mAutoPreloadSizes = sizes;
    }

    public void setVerboseLogging(boolean verbose) {
        mVerboseLogging = verbose;
    }
}
