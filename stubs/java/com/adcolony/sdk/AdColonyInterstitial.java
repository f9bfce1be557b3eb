package com.adcolony.sdk;

import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the AdColony SDK's filled interstitial: it can be shown once; show() plays opened,
 * the reward (for a rewarded zone) and closed on the main looper. Once shown or cancelled it
 * counts as expired.
 */
public class AdColonyInterstitial {
    private final AdColonyZone mZone;
    private final AdColonyInterstitialListener mListener;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mExpired = false;

    private final Runnable mPlay = new Runnable() {
        @Override
        public void run() {
            mListener.onOpened(AdColonyInterstitial.this);
            AdColonyRewardListener rewardListener = AdColony.getRewardListener();
            if (rewardListener != null && mZone.isRewarded()) {
                rewardListener.onReward(new AdColonyReward(true));
            }
            mListener.onClosed(AdColonyInterstitial.this);
        }
    };

    AdColonyInterstitial(AdColonyZone zone, AdColonyInterstitialListener listener) {
        mZone = zone;
        mListener = listener;
    }

    public String getZoneID() {
        return mZone.getZoneID();
    }

    public boolean isExpired() {
        return mExpired;
    }

    public boolean show() {
        if (mExpired) {
            return false;
        }
        mExpired = true;
        // Opened, reward and closed arrive in one main-looper task here; AdColony spaces them over
        // the ad's playback.
        mHandler.post(mPlay);
        return true;
    }

    /**
     * Makes the ad unusable.
     */
    public void cancel() {
        mExpired = true;
    }

    @Override
    public String toString() {
        return "AdColonyInterstitial[" + mZone.getZoneID() + (mExpired ? ", expired" : "") + "]";
    }
}
