package com.draratix.android.sdk.utility;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

/**
 * Stand-in for the marketplace ad SDK's utilities: the main-thread check and the message of the
 * network error dialog, which depends on whether the device is connected.
 */
public final class Utils {
    private Utils() {
    }

    /**
     * Throws when called off the main thread.
     */
    public static void assertRunningOnMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Expected to run on the main thread, but ran on " + Thread.currentThread().getName());
        }
    }

    public static String getActivityNetworkErrorMsg(Activity activity) {
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
        if (network == null || !network.isConnected()) {
            return "No internet connection. Please check your connection and try again.";
        }
        return "The offer could not be loaded. Please try again later.";
    }
}
