package com.draratix.mediate;

import android.content.Context;
import android.content.Intent;

/**
 * A simple reference implementation for an Ad Provider. The "ad network" pretends to have an ad
 * available whenever it is not currently showing one. All calls are expected on the main looper.
 *
 * Only one ad playback is managed at a time. Attempting to play an ad while an ad is already
 * playing only logs a warning.
 */
public enum HyprTestModeAdProvider {
    INSTANCE;

    private static final String SDK_VERSION = "1.0.0";

    private HyprTestModeAdProviderListener listener;

    /* userID is either set directly through setUserID or passed on by the adapter during init. */
    private String userID;

    private boolean isShowingAd = false;

    protected void adHasError() {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        if (this.listener != null) { this.listener.adHasError(); }
    }

    protected void adHasFinished() {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        // Cleared before notifying the listener, so hasAd already returns true inside
        // adFinishedDisplaying.
        this.isShowingAd = false;
        if (this.listener != null) { this.listener.adFinishedDisplaying(); }
    }

    protected void adHasReward() {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        if (this.listener != null) { this.listener.adRewardReceived(); }
    }

    public String getSdkVersion() {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        return SDK_VERSION;
    }

    public String getUserID() {
        return userID;
    }

    public boolean hasAd() {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        return !this.isShowingAd;
    }

    public void setListener(HyprTestModeAdProviderListener listener) {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        this.listener = listener;
    }

    /**
     * Unlike the other methods, setUserID and getUserID do not assert the main looper.
     */
    public void setUserID(String userID) { this.userID = userID; }

    // No network request is made here; the test mode activity is started directly with the video URL.
    public void showAd(Context context, String videoURL) {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();

        // A second call while playing does not notify the listener at all, neither start nor
        // error.
        if (isShowingAd) {
            HyprMediateLog.w("Test Ad Provider already showing an ad");
        } else {
            // The listener is told of the start before the flag is set and before the activity
            // launches.
            if (this.listener != null) { this.listener.adStartedDisplaying(); }
            isShowingAd = true;
            Intent intent = new Intent(context, HyprMediateTestModeActivity.class);
            // The test activity reads the URL under the same key the adapter reads from its
            // configuration.
            intent.putExtra(HyprMediate_HyprAdapter.VIDEO_URL_KEY, videoURL);
            context.startActivity(intent);
        }
    }
}
