package com.draratix.android.sdk.utility;

/**
 * Stand-in for the marketplace ad SDK's properties: the base URL of the marketplace server, which
 * the build's hosts file points at the stand-in server.
 */
public final class DraraTixProperties {
    private static final String BASE_URL = "https://marketplace.draratix.example/";

    private DraraTixProperties() {
    }

    public static String getBaseUrl() {
        return BASE_URL;
    }
}
