package com.applovin.sdk;

/**
 * Stand-in for the AppLovin SDK's settings: which ad types and sizes are preloaded on their own
 * ("NONE" for none), and verbose logging.
 */
public class AppLovinSdkSettings {
    private String mAutoPreloadTypes;

    public void setAutoPreloadTypes(String types) {
        mAutoPreloadTypes = types;
    }

    String getAutoPreloadTypes() {
        return mAutoPreloadTypes;
    }

    public void setAutoPreloadSizes(String sizes) {
        // Sizes are not used.
    }

    public void setVerboseLogging(boolean verbose) {
        // Logging is not used.
    }
}
