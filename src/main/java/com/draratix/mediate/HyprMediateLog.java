package com.draratix.mediate;

import android.util.Log;

/**
 * HyprMediate logging utility.
 */
public final class HyprMediateLog {
    /**
     * Every method logs under this one tag, so filtering on it shows all SDK output.
     */
    private static final String DEFAULT_LOG_TAG = "HYPRMEDIATE_LOG";

    // Stop us from trying to instantiate this object.
    private HyprMediateLog() {
    }

    /**
     * {@link Log#d(String, String)} with the tag {@code HYPRMEDIATE_LOG}.
     *
     * @param msg The text to log.
     */
    public static void d(String msg) {
        Log.d(DEFAULT_LOG_TAG, msg);
    }

    /**
     * {@link Log#e(String, String)} with the tag {@code HYPRMEDIATE_LOG}.
     *
     * @param msg The text to log.
     */
    public static void e(String msg) {
        Log.e(DEFAULT_LOG_TAG, msg);
    }

    /**
     * {@link Log#e(String, String, Throwable)} with the tag {@code HYPRMEDIATE_LOG}.
     *
     * @param msg The text to log.
     * @param e   The throwable to log.
     */
    public static void e(String msg, Exception e) {
        // Passes the exception so Android prints its stack trace after the message.
        Log.e(DEFAULT_LOG_TAG, msg, e);
    }

    /**
     * {@link Log#i(String, String)} with the tag {@code HYPRMEDIATE_LOG}.
     *
     * @param msg The text to log.
     */
    public static void i(String msg) {
        Log.i(DEFAULT_LOG_TAG, msg);
    }

    /**
     * {@link Log#v(String, String)} with the tag {@code HYPRMEDIATE_LOG}.
     *
     * @param msg The text to log.
     */
    public static void v(String msg) {
        Log.v(DEFAULT_LOG_TAG, msg);
    }

    /**
     * {@link Log#w(String, String)} with the tag {@code HYPRMEDIATE_LOG}.
     *
     * @param msg The text to log.
     */
    public static void w(String msg) {
        Log.w(DEFAULT_LOG_TAG, msg);
    }
}
