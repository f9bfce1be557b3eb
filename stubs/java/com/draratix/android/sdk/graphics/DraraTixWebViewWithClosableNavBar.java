package com.draratix.android.sdk.graphics;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.draratix.android.sdk.activity.DraraTixBaseViewController;

/**
 * Stand-in for the marketplace ad SDK's closable web view: a web view for a window the offer page
 * opens, below a bar whose "Close" button removes it and resumes the offer.
 */
public class DraraTixWebViewWithClosableNavBar extends RelativeLayout {
    private final WebView webView;

    public DraraTixWebViewWithClosableNavBar(Activity activity, final DraraTixBaseViewController controller) {
        super(activity);

        Button closeButton = new Button(activity);
        closeButton.setId(View.generateViewId());
        closeButton.setText("Close");
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                controller.removeNewClosableWebViewAndResumeOffer(true);
            }
        });
        LayoutParams barParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        barParams.addRule(ALIGN_PARENT_TOP);
        barParams.addRule(ALIGN_PARENT_RIGHT);
        addView(closeButton, barParams);

        webView = new WebView(activity);
        // Links stay in this web view instead of opening a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        LayoutParams webParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        webParams.addRule(BELOW, closeButton.getId());
        addView(webView, webParams);
    }

    /**
     * The web view that shows the opened window.
     */
    public WebView getWebView() {
        return webView;
    }

    /**
     * Goes back in the web view's history, or removes this view and resumes the offer when there
     * is no history left.
     */
    public void popWebViewFromBackStack(DraraTixBaseViewController controller) {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            controller.removeNewClosableWebViewAndResumeOffer(true);
        }
    }

    public void onResume() {
        webView.onResume();
    }
}
