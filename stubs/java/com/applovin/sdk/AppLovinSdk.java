package com.applovin.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.applovin.nativeAds.AppLovinNativeAdService;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the AppLovin SDK instance: one default instance, ready after initializeSdk(), and
 * one instance per SDK key, ready as soon as it is made with its key. A ready instance keeps one
 * interstitial loaded (loaded later on the main looper, again after each one is taken) unless its
 * settings turn auto-preloading off with "NONE", and serves native ads.
 */
public class AppLovinSdk {
    private static final String NO_PRELOAD = "NONE";

    private static AppLovinSdk sDefaultInstance;
    private static final Map<String, AppLovinSdk> sKeyedInstances = new HashMap<String, AppLovinSdk>();

    private final AppLovinSdkSettings mSettings;
    private final AppLovinNativeAdService mNativeAdService;
    private boolean mInitialized = false;
    private AppLovinAd mInterstitial;

    private AppLovinSdk(AppLovinSdkSettings settings) {
        mSettings = settings;
        mNativeAdService = new AppLovinNativeAdService();
    }

    public static void initializeSdk(Context context) {
        getInstance(context).initializeSdk();
    }

    public static synchronized AppLovinSdk getInstance(Context context) {
        if (sDefaultInstance == null) {
            sDefaultInstance = new AppLovinSdk(new AppLovinSdkSettings());
        }
        return sDefaultInstance;
    }

    public static synchronized AppLovinSdk getInstance(String sdkKey, AppLovinSdkSettings settings, Context context) {
        AppLovinSdk sdk = sKeyedInstances.get(sdkKey);
        if (sdk == null) {
            sdk = new AppLovinSdk(settings != null ? settings : new AppLovinSdkSettings());
            sKeyedInstances.put(sdkKey, sdk);
            sdk.initializeSdk();
        }
        return sdk;
    }

    public void initializeSdk() {
        if (!mInitialized) {
            mInitialized = true;
            loadInterstitial();
        }
    }

    public AppLovinNativeAdService getNativeAdService() {
        return mNativeAdService;
    }

    public boolean hasInterstitial() {
        return mInterstitial != null;
    }

    /**
     * Hands out the loaded interstitial (null if none) and starts loading the next one.
     */
    public AppLovinAd takeInterstitial() {
        AppLovinAd ad = mInterstitial;
        mInterstitial = null;
        loadInterstitial();
        return ad;
    }

    private void loadInterstitial() {
        if (!mInitialized || NO_PRELOAD.equals(mSettings.getAutoPreloadTypes())) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mInterstitial == null) {
                    mInterstitial = new AppLovinAd("INTERSTITIAL");
                }
            }
        });
    }
}
