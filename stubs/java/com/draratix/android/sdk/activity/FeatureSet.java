package com.draratix.android.sdk.activity;

/**
 * Stand-in for the marketplace ad SDK's features the offer page sets up, e.g. {"showClose":true}
 * (read by Gson).
 */
public class FeatureSet {
    private boolean showClose;

    public boolean isShowClose() {
        return showClose;
    }
}
