package com.applovin.nativeAds;

import android.os.Handler;
import android.os.Looper;

import com.applovin.sdk.AppLovinSdk;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the AppLovin SDK's native ads service. Answers come later on the main looper: a
 * ready SDK loads as many video ads as asked, each with its own video URL, and precaching reports
 * the images and then the video as cached; an SDK that is not ready fails with 204.
 */
public class AppLovinNativeAdService {
    private static final int NO_FILL = 204;
    private static final int VIDEO_CACHE_FAILED = -202;
    private static final String VIDEO_URL = "https://ads.applovin.example/native/video/";

    private static long sNextAdId = 1;

    private final AppLovinSdk mSdk;

    public AppLovinNativeAdService(AppLovinSdk sdk) {
        mSdk = sdk;
    }

    public void loadNativeAds(final int count, final AppLovinNativeAdLoadListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                if (!mSdk.isInitialized()) {
                    listener.onNativeAdsFailedToLoad(NO_FILL);
                    return;
                }
                List<AppLovinNativeAd> ads = new ArrayList<AppLovinNativeAd>();
                for (int i = 0; i < count; i++) {
                    long id = sNextAdId++;
                    ads.add(new AppLovinNativeAd(id, VIDEO_URL + id + ".mp4"));
                }
                listener.onNativeAdsLoaded(ads);
            }
        });
    }

    public void precacheResources(final AppLovinNativeAd ad, final AppLovinNativeAdPrecacheListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                if (!mSdk.isInitialized()) {
                    listener.onNativeAdImagePrecachingFailed(ad, NO_FILL);
                    listener.onNativeAdVideoPrecachingFailed(ad, NO_FILL);
                    return;
                }
                listener.onNativeAdImagesPrecached(ad);
                if (ad.getVideoUrl() != null) {
                    listener.onNativeAdVideoPreceached(ad);
                } else {
                    listener.onNativeAdVideoPrecachingFailed(ad, VIDEO_CACHE_FAILED);
                }
            }
        });
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
