package com.applovin.sdk;

/**
 * Stand-in for the AppLovin SDK's ad: a numbered ad of one type, handed to the listeners.
 */
public class AppLovinAd {
    private static long sNextId = 1;

    private final long mId;
    private final String mType;

    public AppLovinAd(String type) {
        synchronized (AppLovinAd.class) {
            mId = sNextId++;
        }
        mType = type;
    }

    @Override
    public String toString() {
        return "AppLovinAd#" + mId + "[" + mType + "]";
    }
}
