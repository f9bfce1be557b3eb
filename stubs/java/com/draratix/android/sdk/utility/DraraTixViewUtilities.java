package com.draratix.android.sdk.utility;

import android.app.Activity;
import android.graphics.Color;

import com.draratix.android.sdk.activity.DraraTixImageDownloader;

/**
 * Stand-in for the marketplace ad SDK's view utilities: the display width, colors from the
 * server's color strings, and loading screen images scaled to fit a width.
 */
public final class DraraTixViewUtilities {
    private DraraTixViewUtilities() {
    }

    public static int displayWidth(Activity activity) {
        return activity.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Parses a color string such as "#1E2A3A" and applies the alpha, from 0 to 1.
     */
    public static int getColor(float alpha, String colorString) {
        int color = Color.parseColor(colorString);
        return Color.argb(Math.round(alpha * 255), Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * Downloads the image and hands it to the listener on the main thread, scaled down to the
     * constraint's width when it is wider.
     */
    public static void fetchAppropriateImageForSize(String imageUrl, SizeConstraint constraint, DraraTixImageDownloader.DraraTixImageDownloaderListener listener) {
        new DraraTixImageDownloader(imageUrl, constraint.getWidth(), listener).start();
    }
}
