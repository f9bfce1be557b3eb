package com.applovin.adview;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdRewardListener;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.applovin.sdk.AppLovinSdk;

import java.util.HashMap;

/**
 * Stand-in for the AppLovin SDK's rewarded video: preload() loads one ad later on the main looper
 * when the SDK is ready (adReceived), or fails with 204 when it is not. show() uses the ad up and
 * plays displayed, video began/ended, reward verified and hidden on the main looper; without an
 * ad it answers validationRequestFailed with -300.
 */
public class AppLovinIncentivizedInterstitial {
    private static final int NO_FILL = 204;
    private static final int NOT_PRELOADED = -300;

    private final AppLovinSdk mSdk;
    private AppLovinAd mAd;
    private String mUserIdentifier;

    private AppLovinIncentivizedInterstitial(AppLovinSdk sdk) {
        mSdk = sdk;
    }

    public static AppLovinIncentivizedInterstitial create(Context context) {
        return new AppLovinIncentivizedInterstitial(AppLovinSdk.getInstance(context));
    }

    public static AppLovinIncentivizedInterstitial create(AppLovinSdk sdk) {
        return new AppLovinIncentivizedInterstitial(sdk);
    }

    public void setUserIdentifier(String userIdentifier) {
        mUserIdentifier = userIdentifier;
    }

    public void preload(final AppLovinAdLoadListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                if (!mSdk.isInitialized()) {
                    if (listener != null) {
                        listener.failedToReceiveAd(NO_FILL);
                    }
                    return;
                }
                if (mAd == null) {
                    mAd = new AppLovinAd("INCENTIVIZED");
                }
                if (listener != null) {
                    listener.adReceived(mAd);
                }
            }
        });
    }

    public boolean isAdReadyToDisplay() {
        return mAd != null;
    }

    public void show(Activity activity, AppLovinAdRewardListener rewardListener,
                     AppLovinAdVideoPlaybackListener playbackListener, AppLovinAdDisplayListener displayListener) {
        show(activity, rewardListener, playbackListener, displayListener, null);
    }

    public void show(Activity activity, final AppLovinAdRewardListener rewardListener,
                     final AppLovinAdVideoPlaybackListener playbackListener,
                     final AppLovinAdDisplayListener displayListener, AppLovinAdClickListener clickListener) {
        final AppLovinAd ad = mAd;
        mAd = null;
        post(new Runnable() {
            @Override
            public void run() {
                if (ad == null) {
                    if (rewardListener != null) {
                        rewardListener.validationRequestFailed(null, NOT_PRELOADED);
                    }
                    return;
                }
                if (displayListener != null) {
                    displayListener.adDisplayed(ad);
                }
                if (playbackListener != null) {
                    playbackListener.videoPlaybackBegan(ad);
                    playbackListener.videoPlaybackEnded(ad, 100.0, true);
                }
                if (rewardListener != null) {
                    rewardListener.userRewardVerified(ad, new HashMap<String, String>());
                }
                if (displayListener != null) {
                    displayListener.adHidden(ad);
                }
            }
        });
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
