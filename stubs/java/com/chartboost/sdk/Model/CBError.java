package com.chartboost.sdk.Model;

/**
 * Stand-in for the Chartboost SDK's error kinds: why an ad did not load or show, and why a click
 * was not recorded.
 */
public class CBError {
    public enum CBImpressionError {
        SESSION_NOT_STARTED, NO_AD_FOUND
    }

    public enum CBClickError {
    }
}
