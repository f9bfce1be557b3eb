package com.draratix.android.sdk.activity;

import android.content.Context;
import android.webkit.WebView;

/**
 * Stand-in for the marketplace ad SDK's web view that shows an offer's page: a plain web view.
 */
public class DraraTixWebView extends WebView {
    public DraraTixWebView(Context context) {
        super(context);
    }
}
