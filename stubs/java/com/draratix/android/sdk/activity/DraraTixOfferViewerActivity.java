package com.draratix.android.sdk.activity;

import android.app.Activity;
import android.os.Bundle;

import com.google.gson.Gson;
import com.draratix.android.sdk.ApiHelper;
import com.draratix.android.sdk.DraraTixHelper;
import com.draratix.android.sdk.api.data.Offer;
import com.draratix.android.sdk.utility.DraraTixLog;
import com.draratix.android.sdk.utility.OfferJSInterface;

/**
 * Stand-in for the marketplace ad SDK's offer viewer activity: shows the offer of its intent
 * (extra {@link #EXTRA_OFFER}, the offer as JSON) through a {@link DraraTixWebTrafficViewController},
 * forwards back presses, resume, pause and saved state to it, and tells the helper when the offer
 * starts and with which result it finishes (1 paid out, 2 not).
 */
public class DraraTixOfferViewerActivity extends Activity implements DraraTixBaseViewController.ViewControllerListener {
    public static final String EXTRA_OFFER = "com.draratix.android.sdk.OFFER";

    DraraTixBaseWebViewController controller;
    private boolean resultReported;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String offerJson = getIntent().getStringExtra(EXTRA_OFFER);
        Offer offer = offerJson == null ? null : new Gson().fromJson(offerJson, Offer.class);
        DraraTixHelper helper = DraraTixHelper.getInstance();
        // A restored viewer can finish a paid-out offer without the helper; a new one cannot run.
        if (offer == null || (helper == null && savedInstanceState == null)) {
            DraraTixLog.e("The offer viewer has no offer or no helper.");
            setResult(2, getIntent());
            finish();
            return;
        }

        ApiHelper apiHelper = helper == null ? null : helper.getApiHelper();
        controller = new DraraTixWebTrafficViewController(this, savedInstanceState, offer, this, apiHelper,
                new DraraTixWebView(this), new OfferViewerHandler(), new OfferJSInterface());
        if (savedInstanceState == null) {
            helper.offerViewerStarted();
        }
        controller.setupWebView();
    }

    @Override
    public void onBackPressed() {
        if (controller != null) {
            controller.onBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (controller != null) {
            controller.onResume();
        }
    }

    @Override
    protected void onPause() {
        if (controller != null) {
            controller.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (controller != null) {
            controller.onSaveInstanceState(outState);
        }
    }

    @Override
    protected void onDestroy() {
        if (controller != null) {
            controller.onDestroy();
            controller.offerViewerHandler.cancelTimeout();
            controller.webView.destroy();
        }
        super.onDestroy();
    }

    /**
     * Reports the result the controller set before finishing: 1 when the offer paid out, 2
     * otherwise.
     */
    @Override
    public void finish() {
        if (!resultReported) {
            resultReported = true;
            DraraTixHelper helper = DraraTixHelper.getInstance();
            if (helper != null) {
                helper.offerViewerFinished(controller != null && controller.payoutComplete ? 1 : 2);
            }
        }
        super.finish();
    }

    @Override
    public void onSetRequestedOrientation(int requestedOrientation) {
        setRequestedOrientation(requestedOrientation);
    }

    @Override
    public void updateCloseVisibility(boolean visible) {
        DraraTixLog.d("close button " + (visible ? "shown" : "hidden"));
    }
}
