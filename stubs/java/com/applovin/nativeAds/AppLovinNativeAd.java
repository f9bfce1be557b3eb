package com.applovin.nativeAds;

/**
 * Stand-in for the AppLovin SDK's native ad: a numbered ad with the URL of its video.
 */
public class AppLovinNativeAd {
    private final long mId;
    private final String mVideoUrl;

    AppLovinNativeAd(long id, String videoUrl) {
        mId = id;
        mVideoUrl = videoUrl;
    }

    public String getVideoUrl() {
        return mVideoUrl;
    }

    @Override
    public String toString() {
        return "AppLovinNativeAd#" + mId + "[" + mVideoUrl + "]";
    }
}
