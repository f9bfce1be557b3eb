package com.draratix.android.sdk.api.data;

/**
 * Stand-in for the marketplace ad SDK's web traffic offer, which the offer page throws as a
 * boomerang (read by Gson).
 */
public class WebTrafficObject {
    private String url;
    private String completionUrl;
    private String token;
    private String viewingId;

    /**
     * The page of the web traffic offer.
     */
    public String getUrl() {
        return url;
    }

    /**
     * The thank-you page loaded after the offer completed.
     */
    public String getCompletionUrl() {
        return completionUrl;
    }

    public String getToken() {
        return token;
    }

    public String getViewingId() {
        return viewingId;
    }
}
