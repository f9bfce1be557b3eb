package com.draratix.android.sdk.activity;

/**
 * Stand-in for the marketplace ad SDK's listener of the offer page's calls, told on the main
 * thread.
 */
public interface OnJSEventListener {
    void onNavigationJSEvent(JSEventFunctionType jsEventFunctionType);

    void onFeatureSetupJSEvent(FeatureSet featureSet);

    /**
     * @param boomerang the web traffic offer as JSON
     */
    void onThrowBoomerangJSEvent(String boomerang);
}
