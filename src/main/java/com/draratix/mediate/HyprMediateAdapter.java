package com.draratix.mediate;

import android.app.Activity;

import com.google.gson.JsonObject;

/**
 * An ad provider adapter. {@link HyprMediate} creates one instance per configured ad provider by
 * reflection (the class <code>com.draratix.mediate.&lt;providerName&gt;_HyprAdapter</code>, which
 * needs a public default constructor) and reports the adapter's events to its
 * {@link HyprMediateAdapterDelegate}. Every method is called on the main thread.
 */
public interface HyprMediateAdapter {

    /**
     * Initializes the adapter and its ad provider SDK.
     *
     * @param activity      The Activity HyprMediate was initialized with.
     * @param configuration The ad provider's section of the server configuration (with
     *                      <code>custom_info</code> when the host app gave one).
     * @param userId        The user identifier.
     * @param delegate      Receives the adapter's events.
     * @return The initialized adapter, or null if it could not be initialized (after telling the
     * delegate why).
     */
    HyprMediateAdapter init(Activity activity, JsonObject configuration, String userId, HyprMediateAdapterDelegate delegate);

    /**
     * Asks whether an ad can be shown now.
     *
     * @param callback Receives the answer on the main thread, at once or later.
     */
    void canShowAd(HyprMediate.CanShowAdCallback callback);

    /**
     * Shows an ad; the delegate hears of its start, reward and end, or of the failure.
     *
     * @param activity The Activity HyprMediate was initialized with.
     */
    void showAd(Activity activity);

    /**
     * Passes an updated user identifier on to the ad provider.
     *
     * @param userId The new user identifier.
     */
    void setUserId(String userId);

    /**
     * @return The version of the adapter.
     */
    int version();

    /**
     * @return The version of the ad provider SDK the adapter drives.
     */
    String adProviderSdkVersion();

    /**
     * @return The HyprMediate Adapter API version the adapter implements; HyprMediate accepts 2.
     */
    int requiredAdapterAPIVersion();

    /**
     * Called when the Activity HyprMediate was initialized with is paused.
     *
     * @param activity The paused Activity.
     */
    void onPause(Activity activity);

    /**
     * Called when the Activity HyprMediate was initialized with is resumed.
     *
     * @param activity The resumed Activity.
     */
    void onResume(Activity activity);
}
