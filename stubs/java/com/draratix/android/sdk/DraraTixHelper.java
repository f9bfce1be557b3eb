package com.draratix.android.sdk;

import android.app.Activity;
import android.content.Intent;

import com.google.gson.Gson;
import com.draratix.android.sdk.activity.DependencyHolder;
import com.draratix.android.sdk.activity.DraraTixOfferViewerActivity;
import com.draratix.android.sdk.api.data.Offer;
import com.draratix.android.sdk.api.data.OffersAvailableResponse;
import com.draratix.android.sdk.utility.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the marketplace ad SDK's entry point: initialized with a distributor id and a user
 * id, it asks the marketplace server for the user's offers (kept in the offer cache), shows an
 * offer in {@link DraraTixOfferViewerActivity} and tells the caller when the offer viewer started
 * and with which result it finished (1 paid out, 2 not).
 */
public final class DraraTixHelper {
    private static final String SDK_VERSION = "stand-in";

    /**
     * Answered on the main thread; the list is empty when there are no offers or they could not
     * be had.
     */
    public interface OffersCallback {
        void onOffersReceived(List<Offer> offers);
    }

    /**
     * Told, on the main thread, about the offer viewer of the shown offer.
     */
    public interface OfferListener {
        void onOfferStarted();

        /**
         * @param resultCode 1 when the offer paid out, 2 otherwise
         */
        void onOfferFinished(int resultCode);
    }

    private static DraraTixHelper instance;

    private final ApiHelper apiHelper;
    private OfferListener offerListener;

    private DraraTixHelper(String distributorId, String userId) {
        apiHelper = new ApiHelper(distributorId, userId);
    }

    /**
     * Creates the helper, or gives the existing one the new distributor id and user id.
     */
    public static synchronized void initialize(String distributorId, String userId) {
        if (instance == null) {
            instance = new DraraTixHelper(distributorId, userId);
        } else {
            instance.apiHelper.setDistributorId(distributorId);
            instance.apiHelper.setUserId(userId);
        }
    }

    /**
     * The helper, or null before {@link #initialize(String, String)}.
     */
    public static synchronized DraraTixHelper getInstance() {
        return instance;
    }

    public static String getSdkVersion() {
        return SDK_VERSION;
    }

    public ApiHelper getApiHelper() {
        return apiHelper;
    }

    public void setUserId(String userId) {
        apiHelper.setUserId(userId);
    }

    public void requestOffers(final OffersCallback callback) {
        apiHelper.requestOffers(new ApiHelper.OffersCallback() {
            @Override
            public void onOffersAvailable(OffersAvailableResponse response) {
                DependencyHolder.getInstance().offerCache.setCurrentOffers(response);
                callback.onOffersReceived(response == null ? new ArrayList<Offer>() : response.getOffers());
            }
        });
    }

    /**
     * Starts the offer viewer for the offer; the listener hears of it until it finishes.
     */
    public void showOffer(Activity activity, Offer offer, OfferListener listener) {
        Utils.assertRunningOnMainThread();
        offerListener = listener;
        Intent intent = new Intent(activity, DraraTixOfferViewerActivity.class);
        intent.putExtra(DraraTixOfferViewerActivity.EXTRA_OFFER, new Gson().toJson(offer));
        activity.startActivity(intent);
    }

    /**
     * Called by the offer viewer when it starts showing the offer.
     */
    public void offerViewerStarted() {
        Utils.assertRunningOnMainThread();
        if (offerListener != null) {
            offerListener.onOfferStarted();
        }
    }

    /**
     * Called by the offer viewer when it finishes; the listener is then released.
     */
    public void offerViewerFinished(int resultCode) {
        Utils.assertRunningOnMainThread();
        OfferListener listener = offerListener;
        offerListener = null;
        if (listener != null) {
            listener.onOfferFinished(resultCode);
        }
    }
}
