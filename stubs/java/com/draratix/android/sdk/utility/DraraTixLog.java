package com.draratix.android.sdk.utility;

import android.util.Log;

/**
 * Stand-in for the marketplace ad SDK's logger: writes to the Android log under one tag.
 */
public final class DraraTixLog {
    private static final String TAG = "DraraTix";

    private DraraTixLog() {
    }

    public static void d(String message) {
        Log.d(TAG, message);
    }

    public static void e(String message) {
        Log.e(TAG, message);
    }
}
