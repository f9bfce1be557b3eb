package com.chartboost.sdk;

/**
 * Stand-in for the Chartboost SDK's ad location names.
 */
public class CBLocation {
    public static final String LOCATION_DEFAULT = "Default";
}
