package com.applovin.nativeAds;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the AppLovin SDK's native ads service. Answers come later on the main looper: it
 * loads as many video ads as asked, each with its own video URL, and precaching reports the images
 * and then the video as cached.
 */
public class AppLovinNativeAdService {
    private static final String VIDEO_URL = "https://ads.applovin.example/native/video/";

    private static long sNextAdId = 1;

    /**
     * Never reports a failure, unlike the real service, which can answer onNativeAdsFailedToLoad.
     */
    public void loadNativeAds(final int count, final AppLovinNativeAdLoadListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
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
                listener.onNativeAdImagesPrecached(ad);
                listener.onNativeAdVideoPreceached(ad);
            }
        });
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
