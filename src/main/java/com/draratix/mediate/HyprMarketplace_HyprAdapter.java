package com.draratix.mediate;

import android.app.Activity;

import com.draratix.android.sdk.DraraTixHelper;
import com.draratix.android.sdk.api.data.Offer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A HyprMediate adapter that shows the offers of the marketplace through its ad SDK
 * ({@link DraraTixHelper}). HyprMediate re-initializes this adapter on each configuration refresh.
 */
public class HyprMarketplace_HyprAdapter implements HyprMediateAdapter {

    /**
     * requiredAdapterAPIVersion returns this value, and HyprMediate accepts 2.
     */
    private static final int REQUIRED_MEDIATION_API_VERSION = 2;
    public static final String ADAPTER_NAME = "HyprMarketplace";
    private static final int ADAPTER_VERSION = 1;

    /**
     * Configuration key whose value is the marketplace distributor id of the app.
     */
    public static final String DISTRIBUTOR_ID_KEY = "distributorID";

    /**
     * The offers result code of an offer that paid out.
     */
    private static final int RESULT_PAID_OUT = 1;

    /**
     * This is set only by a successful init; init's failure paths report to the delegate argument
     * instead.
     */
    protected HyprMediateAdapterDelegate delegate;

    /**
     * The offers of the last canShowAd; showAd shows the first one.
     */
    private List<Offer> offers = new ArrayList<>();

    /* implement HyprMediateAdapter -- for additional protocol descriptions, see HyprMediateAdapter.java */

    /**
     * The configuration must contain a non-empty string "distributorID". If it does not, the
     * delegate is told of the failure and null is returned. Otherwise the marketplace SDK is
     * initialized (or given the new values) with it and the userID, and this adapter is returned.
     */
    @Override
    public HyprMediateAdapter init(Activity activity, JsonObject configuration, String userID, HyprMediateAdapterDelegate delegate) {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();

        // The checks run in order and give distinct errors for a missing key, a non-string (a
        // number, an object or JSON null) and an empty string.
        if (!configuration.has(DISTRIBUTOR_ID_KEY)) {
            delegate.mediateAdapterFailedToInitializeWithError(this, "HyprMarketplace_HyprAdapter could not initialize - distributorID is a required field");
            return null;
        }

        JsonElement distributorIdElement = configuration.get(DISTRIBUTOR_ID_KEY);
        if (!distributorIdElement.isJsonPrimitive() || !distributorIdElement.getAsJsonPrimitive().isString()) {
            delegate.mediateAdapterFailedToInitializeWithError(this, "HyprMarketplace_HyprAdapter could not initialize - distributorID is not a string");
            return null;
        }

        String distributorId = distributorIdElement.getAsString();
        if (distributorId.isEmpty()) {
            delegate.mediateAdapterFailedToInitializeWithError(this, "HyprMarketplace_HyprAdapter could not initialize - distributorID must be a non-empty string");
            return null;
        }

        HyprMediateLog.d("HyprMarketplace_HyprAdapter initializing with distributorID=" + distributorId);
        // This runs on every init, so a configuration refresh passes the new distributor id and
        // userID on to the SDK.
        DraraTixHelper.initialize(distributorId, userID);
        this.delegate = delegate;
        return this;
    }

    /**
     * Asks the marketplace for the user's offers; an ad can be shown when there is at least one.
     * @param callback receives the result once the marketplace has answered.
     */
    @Override
    public void canShowAd(final HyprMediate.CanShowAdCallback callback) {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        DraraTixHelper.getInstance().requestOffers(new DraraTixHelper.OffersCallback() {
            @Override
            public void onOffersReceived(List<Offer> receivedOffers) {
                HyprUtilities.getInstance().assertMyLooperIsMainLooper();
                // The received list is copied so that showAd's removals never touch the SDK's
                // list; it replaces the offers of any earlier request.
                offers = new ArrayList<>(receivedOffers);
                // True only when at least one offer arrived; an empty answer means no ad.
                callback.OnResult(!offers.isEmpty());
            }
        });
    }

    /**
     * Shows the first offer of the last canShowAd in the marketplace's offer viewer. The delegate
     * hears of the start, of the reward when the offer paid out, and of the end.
     * @param activity the host activity from which the offer viewer is started.
     */
    @Override
    public void showAd(Activity activity) {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        // The list is empty when the last canShowAd found nothing or earlier showAd calls have
        // used up every offer.
        if (offers.isEmpty()) {
            delegate.mediateAdapterFailedToDisplay(this, new HyprMediateError(HyprMediateError.ErrorType.AD_ERROR, ADAPTER_NAME,
                    "HyprMarketplace stopped having an offer available just before attempting to show it."));
            return;
        }

        // Each offer carries its own transaction, so it is shown only once.
        Offer offer = offers.remove(0);
        DraraTixHelper.getInstance().showOffer(activity, offer, new DraraTixHelper.OfferListener() {
            @Override
            public void onOfferStarted() {
                HyprUtilities.getInstance().assertMyLooperIsMainLooper();
                delegate.mediateStartedDisplaying(HyprMarketplace_HyprAdapter.this);
            }

            @Override
            public void onOfferFinished(int resultCode) {
                HyprUtilities.getInstance().assertMyLooperIsMainLooper();
                // The reward is reported before the end, so the display is still current when the
                // reward is delivered.
                if (resultCode == RESULT_PAID_OUT) {
                    delegate.mediateAdapterRewardReceived(HyprMarketplace_HyprAdapter.this);
                }
                delegate.mediateAdapterFinishedDisplaying(HyprMarketplace_HyprAdapter.this);
            }
        });
    }

    /**
     * This function will be called by the mediation controller when an updated userID is known.
     * @param userID the new userID that should be used when asking the marketplace for offers.
     */
    @Override
    public void setUserId(String userID) {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        DraraTixHelper.getInstance().setUserId(userID);
    }

    /**
     * This function should return the version of the adapter.
     * @return the version of the adapter.
     */
    @Override
    public int version() {
        // Even the constant getters assert the thread, so a caller that breaks the interface's
        // main-thread rule fails here.
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        return ADAPTER_VERSION;
    }

    @Override
    public String adProviderSdkVersion() {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        return DraraTixHelper.getSdkVersion();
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
     * Not used by this adapter.
     */
    @Override
    public void onPause(Activity activity) {
    }

    /**
     * Not used by this adapter.
     */
    @Override
    public void onResume(Activity activity) {
    }
}
