package com.draratix.mediate;

import android.support.annotation.NonNull;

/**
 * A reward for the user, made of a virtual currency name and an amount of that currency.
 */
public final class HyprMediateReward {

    /**
     * Class constructor
     */
    public HyprMediateReward(@NonNull String virtualCurrencyName, long virtualCurrencyAmount) {

        // The amount is a long and is not checked, so zero or negative values are kept as given.
        mCurrencyName = virtualCurrencyName;
        mValue = virtualCurrencyAmount;
    }

    /**
     * Display a description of this reward
     * @return String containing this reward's description
     */
    @Override
    public String toString() {
        return "< amount=" + virtualCurrencyAmount() + ", name=" + virtualCurrencyName() + ">";
    }

    /**
     * @return Amount of the virtual currency to reward.
     */
    public long virtualCurrencyAmount() {
        return mValue;
    }

    /**
     * @return String representing the type of reward.
     */
    @NonNull
    public String virtualCurrencyName() {
        return mCurrencyName;
    }

    // Member
    private final String mCurrencyName;
    private final long mValue;
}
