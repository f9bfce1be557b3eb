package com.adcolony.sdk;

/**
 * Stand-in for the AdColony SDK's reward report: whether the view earned the reward.
 */
public class AdColonyReward {
    private final boolean mSuccess;

    AdColonyReward(boolean success) {
        mSuccess = success;
    }

    public boolean success() {
        return mSuccess;
    }
}
