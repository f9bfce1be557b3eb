package com.adcolony.sdk;

/**
 * Stand-in for the AdColony SDK's per-request options: the user metadata sent with a request.
 */
public class AdColonyAdOptions {
    private AdColonyUserMetadata mUserMetadata;

    public AdColonyAdOptions setUserMetadata(AdColonyUserMetadata metadata) {
        mUserMetadata = metadata;
        return this;
    }
}
