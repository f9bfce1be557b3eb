package com.draratix.android.sdk.api.data;

/**
 * Stand-in for the marketplace ad SDK's UI components of an offers response (read by Gson).
 */
public class UiComponents {
    private WebLoadingScreen webLoadingScreen;

    public WebLoadingScreen getWebLoadingScreen() {
        return webLoadingScreen;
    }

    /**
     * The screen shown while an offer's page loads: an image URL and a background color.
     */
    public static class WebLoadingScreen {
        private String image;
        private String backgroundColor;

        public String getWebLoadingScreenImage() {
            return image;
        }

        /**
         * A color such as "#1E2A3A", or null.
         */
        public String getWebLoadingBackgroundColorString() {
            return backgroundColor;
        }
    }
}
