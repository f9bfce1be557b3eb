package com.adcolony.sdk;

/**
 * Stand-in for the AdColony SDK's app options: the user id given to configure().
 */
public class AdColonyAppOptions {
    /**
     * Ignored here; AdColony stores the user id in the options.
     */
    public AdColonyAppOptions setUserID(String userId) {
        return this;
    }
}
