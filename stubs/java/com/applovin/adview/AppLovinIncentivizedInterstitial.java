/*
 * Imitates the rewarded video, holding at most one ad per instance.
 */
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
 * (adReceived). show() uses the ad up and plays displayed, video began/ended, reward verified and
 * hidden on the main looper; without an ad it answers validationRequestFailed with -300.
 */
public class AppLovinIncentivizedInterstitial {
    private static final int NOT_PRELOADED = -300;

    private AppLovinAd mAd;

    /**
     * The context is ignored here; the library's create(Context) ties the instance to the SDK for
     * that context.
     */
    public static AppLovinIncentivizedInterstitial create(Context context) {
        return new AppLovinIncentivizedInterstitial();
    }

    public static AppLovinIncentivizedInterstitial create(AppLovinSdk sdk) {
        return new AppLovinIncentivizedInterstitial();
    }

    public void setUserIdentifier(String userIdentifier) {
        // The user identifier is not used.
    }

    public void preload(final AppLovinAdLoadListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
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
                    // Playback always reports 100 percent viewed and fully watched, whereas the
                    // library reports what the user actually watched.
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
