package com.adcolony.sdk;

/**
 * Stand-in for the AdColony SDK's per-request options: the user metadata sent with a request.
 */
public class AdColonyAdOptions {
    /**
     * Ignored here; AdColony keeps the metadata for the request.
     */
    public AdColonyAdOptions setUserMetadata(AdColonyUserMetadata metadata) {
        return this;
    }
}
