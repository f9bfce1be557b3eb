package com.draratix.android.sdk.activity;

import android.os.Message;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.RelativeLayout;

/**
 * Stand-in for the marketplace ad SDK's chrome client of the offer page: shows the page's
 * full-screen views (e.g. a video) in the overlay, opens the page's new windows in a closable web
 * view and passes the loading progress on.
 */
class DraraTixWebChromeClient extends WebChromeClient {
    private final RelativeLayout overlayLayout;
    private final RelativeLayout webContainer;
    private final RelativeLayout videoLoadingLayout;
    private final OfferViewerHandler offerViewerHandler;
    private final DraraTixBaseWebViewController.WebViewEventListener webViewEventListener;
    private final DraraTixBaseViewController controller;

    private View customView;
    private CustomViewCallback customViewCallback;

    DraraTixWebChromeClient(RelativeLayout overlayLayout, RelativeLayout webContainer, RelativeLayout videoLoadingLayout,
                            OfferViewerHandler offerViewerHandler, DraraTixBaseWebViewController.WebViewEventListener webViewEventListener,
                            DraraTixBaseViewController controller) {
        this.overlayLayout = overlayLayout;
        this.webContainer = webContainer;
        this.videoLoadingLayout = videoLoadingLayout;
        this.offerViewerHandler = offerViewerHandler;
        this.webViewEventListener = webViewEventListener;
        this.controller = controller;
    }

    /**
     * A full-screen view means the page is running, so the initiation timeout stops.
     */
    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        if (customView != null) {
            callback.onCustomViewHidden();
            return;
        }
        offerViewerHandler.cancelTimeout();
        customView = view;
        customViewCallback = callback;
        overlayLayout.addView(view, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        overlayLayout.setVisibility(View.VISIBLE);
        webContainer.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onHideCustomView() {
        if (customView == null) {
            return;
        }
        overlayLayout.removeView(customView);
        overlayLayout.setVisibility(View.INVISIBLE);
        webContainer.setVisibility(View.VISIBLE);
        customView = null;
        customViewCallback.onCustomViewHidden();
        customViewCallback = null;
    }

    @Override
    public View getVideoLoadingProgressView() {
        return videoLoadingLayout;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        if (webViewEventListener != null) {
            webViewEventListener.handleOnProgressChanged(view, newProgress);
        }
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        controller.addNewClosableWebView();
        WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
        transport.setWebView(controller.closableWebView.getWebView());
        resultMsg.sendToTarget();
        return true;
    }

    /**
     * Leaves a full-screen view on a back press.
     *
     * @return whether the back press was handled
     */
    boolean onHandleBackPressed() {
        if (customView != null) {
            onHideCustomView();
            return true;
        }
        return false;
    }
}
