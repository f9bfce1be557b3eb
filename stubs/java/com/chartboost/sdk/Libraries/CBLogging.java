package com.chartboost.sdk.Libraries;

/**
 * Stand-in for the Chartboost SDK's logging settings.
 */
public class CBLogging {
    public enum Level {
        INTEGRATION, ALL
    }
}
