package com.draratix.mediate;

import android.app.Activity;
import android.webkit.URLUtil;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * A HyprMediate adapter that plays test ads through HyprTestModeAdProvider.
 */
public class HyprMediate_HyprAdapter
        implements HyprMediateAdapter, HyprTestModeAdProviderListener {

    private static final int REQUIRED_MEDIATION_API_VERSION = 2;
    private static final String ADAPTER_NAME = "HyprMediate";
    private static final int ADAPTER_VERSION = 1;

    public static final String VIDEO_URL_KEY = "videoUrl";
    private String videoURL = null;

    protected HyprMediateAdapterDelegate delegate;

    /* implement HyprTestModeAdProviderListener */

    @Override
    public void adFinishedDisplaying() {
        // Callbacks reach the delegate only after a successful init, since the delegate field is
        // set only then; before that they are dropped.
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        if (this.delegate != null) {
            this.delegate.mediateAdapterFinishedDisplaying(this);
        }
    }

    @Override
    public void adHasError() {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        if (this.delegate != null) {
            // The test provider reports an error only when it lost its ad right before playback,
            // so this message is fixed rather than taken from the provider.
            String errMsg = "HyprMediate stopped having an ad available just before attempting to play an ad.";
            this.delegate.mediateAdapterFailedToDisplay(this, new HyprMediateError(HyprMediateError.ErrorType.AD_ERROR, ADAPTER_NAME, errMsg));
        }
    }

    @Override
    public String adProviderSdkVersion() {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        return com.draratix.mediate.HyprTestModeAdProvider.INSTANCE.getSdkVersion();
    }

    @Override
    public void adRewardReceived() {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        if (this.delegate != null) {
            this.delegate.mediateAdapterRewardReceived(this);
        }
    }

    @Override
    public void adStartedDisplaying() {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        if (this.delegate != null) {
            this.delegate.mediateStartedDisplaying(this);
        }
    }

    /* implement HyprMediateAdapter -- for additional protocol descriptions, see HyprMediateAdapter.java */

    /**
     * This function is called by the mediation controller to determined whether an ad should be presented.
     * @param callback receives the result once a check on whether an ad can be shown has been completed.
     */
    @Override
    public void canShowAd(HyprMediate.CanShowAdCallback callback) {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        // The answer is delivered synchronously on the calling thread, before canShowAd returns.
        callback.OnResult(this.canShowTestAd());
    }

    /**
     * True whenever the test provider is not already playing an ad; the shared INSTANCE means all
     * adapter instances see the same state.
     */
    protected boolean canShowTestAd() { return com.draratix.mediate.HyprTestModeAdProvider.INSTANCE.hasAd(); }

    /* The configuration must contain a string "videoUrl" holding a valid URL of the test video.
     * If it is missing, not a string or malformed, the delegate is told of the failure and null
     * is returned. Otherwise this adapter registers itself as the test provider's listener,
     * passes on the userID, keeps the delegate and returns itself.
     */
    @Override
    public HyprMediateAdapter init(Activity context, JsonObject configuration, String userID, HyprMediateAdapterDelegate delegate) {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        // Any failed check below sets this to null, so the caller can tell success from failure by
        // the return value alone.
        HyprMediateAdapter result = this;

        // The checks run in order (present, string, valid URL), so the delegate hears of only the
        // first failure.
        if (!configuration.has(VIDEO_URL_KEY)) {
            delegate.mediateAdapterFailedToInitializeWithError(this, "HyprMediate_HyprAdapter could not initialize - videoURL is a required field");
            result = null;
        } else {
            JsonElement videoURLelement = configuration.get(VIDEO_URL_KEY);
            // A number or object under "videoUrl" is rejected here, because getAsString would
            // otherwise coerce or throw.
            if (!videoURLelement.isJsonPrimitive() || !videoURLelement.getAsJsonPrimitive().isString()) {
                delegate.mediateAdapterFailedToInitializeWithError(this, "HyprMediate_HyprAdapter could not initialize - videoURL is not a string");
                result = null;
            } else {
                this.videoURL = videoURLelement.getAsString();
                if (!URLUtil.isValidUrl(this.videoURL)) {
                    delegate.mediateAdapterFailedToInitializeWithError(this, "HyprMediate_HyprAdapter could not initialize - videoURL is malformed");
                    result = null;
                } else {
                    // The provider holds a single listener, so the most recently initialized
                    // adapter receives all provider callbacks.
                    com.draratix.mediate.HyprTestModeAdProvider.INSTANCE.setListener(this);
                    com.draratix.mediate.HyprTestModeAdProvider.INSTANCE.setUserID(userID);
                    // Stored last, so callbacks fired before init completes never reach a
                    // delegate.
                    this.delegate = delegate;
                }
            }
        }

        return result;
    }

    /**
     * Not used by this adapter.
     */
    @Override
    public void onPause(Activity context) {
    }

    /**
     * Not used by this adapter.
     */
    @Override
    public void onResume(Activity context) {
    }

    /**
     * This function should return the HyprMediate Adapter API implemented by this adapter.
     * @return the HyprMediate Adapter API implemented by this adapter.
     */
    @Override
    public int requiredAdapterAPIVersion() {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        return REQUIRED_MEDIATION_API_VERSION;
    }

    /**
     * This function will be called by the mediation controller when an updated userID is known.
     * @param userID the new userID that should be used when communicating with the provider.
     */
    @Override
    public void setUserId(String userID) {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        com.draratix.mediate.HyprTestModeAdProvider.INSTANCE.setUserID(userID);
    }

    /**
     * This function will be called by the mediation controller when this adapter instance has
     * been selected for display, and an ad should now be played.
     * @param context the host context under which the ad should be displayed.
     */
    @Override
    public void showAd(Activity context) {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        // If init failed, videoURL may be null or malformed here; it is passed to the provider
        // unchanged.
        com.draratix.mediate.HyprTestModeAdProvider.INSTANCE.showAd(context, this.videoURL);
    }

    /**
     * This function should return the version of the adapter.
     * @return the version of the adapter.
     */
    @Override
    public int version() {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        return ADAPTER_VERSION;
    }
}
