package com.draratix.android.sdk.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.RelativeLayout;

import com.draratix.android.sdk.graphics.DraraTixWebViewWithClosableNavBar;

/**
 * Stand-in for the marketplace ad SDK's base view controller: the activity it runs in, the layout
 * it fills (the activity's content), the listener for the activity's settings, and the lifecycle
 * steps the offer viewer activity forwards to it.
 */
public abstract class DraraTixBaseViewController {
    /**
     * Implemented by the activity the controller runs in.
     */
    public interface ViewControllerListener {
        void onSetRequestedOrientation(int requestedOrientation);

        void updateCloseVisibility(boolean visible);
    }

    protected final Activity activity;
    protected final ViewControllerListener viewControllerListener;
    protected final RelativeLayout contentLayout;
    protected final RelativeLayout.LayoutParams layoutParams;
    protected DraraTixWebViewWithClosableNavBar closableWebView;

    DraraTixBaseViewController(Activity activity, ViewControllerListener listener) {
        this.activity = activity;
        this.viewControllerListener = listener;
        this.contentLayout = new RelativeLayout(activity);
        this.layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
    }

    /**
     * Makes the content layout the activity's content.
     */
    void setupWebView() {
        activity.setContentView(contentLayout, layoutParams);
    }

    abstract void onSaveInstanceState(Bundle savedInstanceState);

    void onResume() {
        if (closableWebView != null) {
            closableWebView.onResume();
        }
    }

    abstract void onPause();

    abstract void onDestroy();

    abstract void onBackPressed();

    abstract void hideCustomView();

    /**
     * Shows a closable web view for a window the page opens.
     */
    public abstract void addNewClosableWebView();

    public abstract void removeNewClosableWebViewAndResumeOffer(boolean shouldResumeOffer);
}
