package com.draratix.android.sdk.activity;

/**
 * Stand-in for the marketplace ad SDK's navigation calls of the offer page.
 */
public enum JSEventFunctionType {
    CLOSE_PRESSED,
    CLOSE_NO_REWARD
}
