package com.adcolony.sdk;

/**
 * Stand-in for the AdColony SDK's app options: the user id given to configure().
 */
public class AdColonyAppOptions {
    private String mUserId;

    public AdColonyAppOptions setUserID(String userId) {
        mUserId = userId;
        return this;
    }
}
