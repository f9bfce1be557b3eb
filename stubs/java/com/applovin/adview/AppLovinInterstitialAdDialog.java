/*
 * Imitates the interstitial dialog, taking its ad from the given SDK.
 */
package com.applovin.adview;

import android.os.Handler;
import android.os.Looper;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.applovin.sdk.AppLovinSdk;

/**
 * Stand-in for the AppLovin SDK's interstitial dialog: show() takes the SDK's loaded interstitial
 * and plays displayed, video began/ended and hidden on the main looper; dismiss() hides it early.
 * Without a loaded interstitial show() does nothing.
 */
public class AppLovinInterstitialAdDialog {
    private final AppLovinSdk mSdk;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private AppLovinAdVideoPlaybackListener mPlaybackListener;
    private AppLovinAdDisplayListener mDisplayListener;
    private AppLovinAd mAd;
    private boolean mShowing = false;

    private final Runnable mPlay = new Runnable() {
        @Override
        public void run() {
            if (mDisplayListener != null) {
                mDisplayListener.adDisplayed(mAd);
            }
            if (mPlaybackListener != null) {
                mPlaybackListener.videoPlaybackBegan(mAd);
                mPlaybackListener.videoPlaybackEnded(mAd, 100.0, true);
            }
            hide();
        }
    };

    AppLovinInterstitialAdDialog(AppLovinSdk sdk) {
        mSdk = sdk;
    }

    /**
     * The listener is not stored, whereas the library passes clicks on the shown ad to it.
     */
    public void setAdClickListener(AppLovinAdClickListener listener) {
        // No click is simulated.
    }

    public void setAdVideoPlaybackListener(AppLovinAdVideoPlaybackListener listener) {
        mPlaybackListener = listener;
    }

    public void setAdDisplayListener(AppLovinAdDisplayListener listener) {
        mDisplayListener = listener;
    }

    public void show() {
        if (mShowing) {
            return;
        }
        mAd = mSdk.takeInterstitial();
        if (mAd == null) {
            return;
        }
        mShowing = true;
        mHandler.post(mPlay);
    }

    public boolean isShowing() {
        return mShowing;
    }

    public void dismiss() {
        if (!mShowing) {
            return;
        }
        mHandler.removeCallbacks(mPlay);
        hide();
    }

    private void hide() {
        mShowing = false;
        if (mDisplayListener != null) {
            mDisplayListener.adHidden(mAd);
        }
    }
}
