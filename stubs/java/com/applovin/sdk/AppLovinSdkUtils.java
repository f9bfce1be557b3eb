package com.applovin.sdk;

/**
 * Stand-in for the AppLovin SDK's utilities.
 */
public class AppLovinSdkUtils {
    public static boolean isValidString(String value) {
        return value != null && !value.isEmpty();
    }
}
