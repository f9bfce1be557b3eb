package com.draratix.android.sdk.api.data;

/**
 * Stand-in for the marketplace ad SDK's offer, as the marketplace server sends it (read by Gson).
 */
public class Offer {
    private String id;
    private String type;
    private String transactionId;
    private String rewardToken;
    private int offerInitiationTimeout;
    private boolean showCloseButton;
    private String allowedOrientation;
    private boolean skipProscenium;

    public String getId() {
        return id;
    }

    /**
     * The kind of offer, e.g. "web_traffic".
     */
    public String getType() {
        return type;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public String getRewardToken() {
        return rewardToken;
    }

    /**
     * Seconds the page has to start the offer.
     */
    public int getOfferInitiationTimeout() {
        return offerInitiationTimeout;
    }

    public boolean isShowCloseButton() {
        return showCloseButton;
    }

    /**
     * "portrait", "landscape" or null for any orientation.
     */
    public String getAllowedOrientation() {
        return allowedOrientation;
    }

    public boolean isSkipProscenium() {
        return skipProscenium;
    }
}
