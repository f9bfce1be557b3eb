package com.draratix.android.sdk.activity;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.draratix.android.sdk.ApiHelper;
import com.draratix.android.sdk.DraraTixHelper;
import com.draratix.android.sdk.api.data.Offer;
import com.draratix.android.sdk.api.data.WebTrafficObject;
import com.draratix.android.sdk.utility.DraraTixLog;
import com.draratix.android.sdk.utility.OfferJSInterface;

/**
 * Stand-in for the marketplace ad SDK's controller of a web traffic offer: loads the web traffic
 * page the offer page throws as a boomerang, reports its viewing to the marketplace server, and
 * marks the offer paid out when the page reports payout complete.
 */
public class DraraTixWebTrafficViewController extends DraraTixBaseWebViewController {

    DraraTixWebTrafficViewController(Activity activity, Bundle savedState, Offer offer, ViewControllerListener listener,
                                     ApiHelper apiHelper, DraraTixWebView webView, OfferViewerHandler offerViewerHandler,
                                     OfferJSInterface offerJSInterface) {
        super(activity, savedState, offer, listener, apiHelper, webView, offerViewerHandler, offerJSInterface);

        // Set before setupWebView, which hands this listener to the chrome client.
        webTrafficListener = new WebViewEventListener() {
            @Override
            public void handleOnProgressChanged(WebView view, int newProgress) {
                DraraTixLog.d("web traffic progress " + newProgress + " for " + view.getUrl());
            }

            @Override
            public void loadWebTrafficOffer(WebTrafficObject webTraffic) {
                DraraTixLog.d("loading web traffic offer " + webTraffic.getUrl());
                DraraTixWebTrafficViewController.this.webView.loadUrl(webTraffic.getUrl());
            }
        };

        offerJSInterface.setPayoutCompleteListener(new OfferJSInterface.PayoutCompleteListener() {
            @Override
            public void onPayoutComplete() {
                DraraTixLog.d("payout complete");
                payoutComplete = true;
                DraraTixWebTrafficViewController.this.offerViewerHandler.cancelTimeout();
            }
        });
    }

    /**
     * Reports the start of a web traffic viewing to the marketplace server; without an
     * initialized helper there is nobody to report for.
     */
    static void fireViewingDuration(String token, int viewingId) {
        DraraTixHelper helper = DraraTixHelper.getInstance();
        if (helper == null) {
            DraraTixLog.e("No helper: viewing " + viewingId + " is not reported.");
            return;
        }
        helper.getApiHelper().sendViewingDuration(token, viewingId);
    }
}
