/**
 * Stand-in for the Facebook SDK's entry point: takes the application id and the context it is
 * initialized with, which nothing here needs.
 */
package com.facebook;

import android.content.Context;

/**
 * Unlike the SDK, both calls here do nothing.
 */
public final class FacebookSdk {
    private FacebookSdk() {
    }

    public static void setApplicationId(String id) {
    }

    public static void sdkInitialize(Context context) {
    }
}
