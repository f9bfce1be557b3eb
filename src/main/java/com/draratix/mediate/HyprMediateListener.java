package com.draratix.mediate;

/**
 * The host app's listener for {@link HyprMediate} events, set through
 * {@link HyprMediate#initialize(android.app.Activity, String, String, HyprMediateListener)} or
 * {@link HyprMediate#setListener(HyprMediateListener)}. Every method is called on the main thread.
 */
public interface HyprMediateListener {

    /**
     * The answer to {@link HyprMediate#checkInventory()}.
     *
     * @param canShowAd True if an ad provider can show an ad.
     */
    void hyprMediateCanShowAd(boolean canShowAd);

    /**
     * The user earned the reward of the ad being displayed.
     *
     * @param reward The virtual currency and amount to give the user.
     */
    void hyprMediateRewardDelivered(HyprMediateReward reward);

    /**
     * A call to HyprMediate or an ad provider failed.
     *
     * @param error The error condition.
     */
    void hyprMediateErrorOccurred(HyprMediateError error);

    /**
     * An ad started displaying.
     */
    void hyprMediateStartedDisplaying();

    /**
     * The ad being displayed was closed; HyprMediate accepts calls again.
     */
    void hyprMediateFinishedDisplaying();
}
