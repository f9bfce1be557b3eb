/*
 * Connects the HyprMediate SDK to the AdProvider interface. As with the other providers, a static
 * init builds the single instance and registers lifecycle callbacks filtered to the configured
 * host activity. SDK start is deferred until a user profile with an account id has been supplied
 * and the host activity is created or resumed. A cached availability flag mirrors the SDK's last
 * inventory answer. Availability checks and display requests read that flag and start an inventory
 * check when it is false, and a successful display clears it. Inventory is rechecked after
 * initialization completes and after each display finishes.
 */
package com.quabelia.msports.sdk.ads.draratix;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.draratix.mediate.HyprMediate;
import com.draratix.mediate.HyprMediateError;
import com.draratix.mediate.HyprMediateListenerWithInit;
import com.draratix.mediate.HyprMediateReward;
import com.dorvolin.sdk.core.BootstrapConfig;
import com.dorvolin.sdk.core.CoreUtils;
import com.dorvolin.sdk.core.UserProfile;
import com.quabelia.msports.sdk.ads.AdManager;
import com.quabelia.msports.sdk.ads.AdProvider;

public class DraratixSdkManager implements AdProvider {
    private static final String TAG = "DraratixSdkManager";
    private static final String NAME = "Draratix";

    private final AdManager.AdStateListener mListener;
    /**
     * Must be set before the host activity is created or resumed for initialization to happen.
     */
    private UserProfile mUserProfile = null;

    /**
     * Stays false while the profile is missing, so every later host resume retries initialization.
     */
    private boolean mDraratixInited = false;
    /**
     * Written by hyprMediateCanShowAd and cleared on display, on initialization and when the host
     * activity is destroyed; one flag serves every ad type.
     */
    private boolean mAdAvailable = false;

    private static DraratixSdkManager mInstance = null;

    private DraratixSdkManager(Activity mainActivity, AdManager.AdStateListener listener, BootstrapConfig.AdConfig.ProviderConfig config) {
        mListener = listener;
        registerActivityListener(mainActivity, config);
    }

    public static DraratixSdkManager getInstance() {
        return mInstance;
    }

    /**
     * Same contract as the other providers: true only for a non-null config, otherwise the failure
     * goes to listener.
     */
    public static boolean init(final BootstrapConfig.AdConfig.ProviderConfig config, Activity mainActivity, AdManager.AdStateListener listener) {
        boolean rv = false;
        if (config != null) {
            mInstance = new DraratixSdkManager(mainActivity, listener, config);
            rv = true;
        } else {
            CoreUtils.logWarn(TAG, "Failed to read config from manifest");

            listener.onAdEvent(NAME, "SdkInit", "Failed", "Failed to read config");
        }

        return rv;
    }

    @Override
    public boolean isAdAvailable(AdManager.AD_TYPE type, Activity activity) {
        CoreUtils.logDebug(TAG, "isAdAvailable: " + mAdAvailable);

        boolean rv = false;
        if (mAdAvailable) {
            rv = true;
        } else {
            requestAds();
        }

        return rv;
    }

    @Override
    public boolean displayAd(AdManager.AD_TYPE type, Activity activity) {
        CoreUtils.logDebug(TAG, "displayAd: " + mAdAvailable);

        boolean rv = false;
        if (mAdAvailable) {
            HyprMediate.getInstance().showAd();
            mAdAvailable = false;  // show only once for each should-ad-be-shown case
            rv = true;
        } else {
            requestAds();
        }

        return rv;
    }

    @Override
    public void cancelAd(AdManager.AD_TYPE type) {

    }

    @Override
    public void setUserProfile(UserProfile userProfile) {
        mUserProfile = userProfile;
    }

    @Override
    public String getName() {
        return NAME;
    }

    private void requestAds() {
        HyprMediate.getInstance().checkInventory();
    }

    private void initDraraTix(Activity hostActivity, BootstrapConfig.AdConfig.ProviderConfig config) {
        // Skipping here leaves the SDK unstarted but retryable on the next resume of the host
        // activity.
        if (mUserProfile == null || mUserProfile.accountId == null) {
            CoreUtils.logDebug(TAG, "Skip init as user profile is not available: " + mUserProfile);
            return;
        }

        CoreUtils.logDebug(TAG, "initDraraTix: " + mUserProfile);

        final String hyprAPIToken = config.key;
        // The SDK receives CoreUtils.sha1 of the account id's string form rather than the id
        // itself.
        final String hyprUserId = CoreUtils.sha1(mUserProfile.accountId.toString());

        // Marked started before initialize so resumes do not start it again, and availability is
        // reset until the SDK reports inventory.
        mDraratixInited = true;
        mAdAvailable = false;

        HyprMediate.getInstance().initialize(hostActivity, hyprAPIToken, hyprUserId, mDraratixListener);
    }

    private static boolean isHostActivity(Activity activity, final String hostActivityName) {
        return activity.getClass().getName().equals(hostActivityName);
    }

    private void registerActivityListener(Activity mainActivity, final BootstrapConfig.AdConfig.ProviderConfig config) {
        mainActivity.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                if (isHostActivity(activity, config.hostActivity)) {
                    CoreUtils.logDebug(TAG, "onActivityCreated - calling initDraraTix");
                    // Called on every host creation without checking the started flag, so a
                    // re-created host activity starts the SDK again.
                    initDraraTix(activity, config);
                }
            }

            @Override
            public void onActivityStarted(Activity activity) {

            }

            @Override
            public void onActivityResumed(Activity activity) {
                // Covers a host activity created before registration and a profile that arrived
                // after creation.
                if (isHostActivity(activity, config.hostActivity)
                        && !mDraratixInited) {
                    CoreUtils.logDebug(TAG, "onActivityResumed - calling initDraraTix");
                    initDraraTix(activity, config);
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                if (isHostActivity(activity, config.hostActivity)) {
                    CoreUtils.logDebug(TAG, "onActivityDestroyed");
                    // Cleared so a new host instance waits for a fresh inventory report before
                    // showing.
                    mAdAvailable = false;
                }
            }
        });
    }

    private final HyprMediateListenerWithInit mDraratixListener = new HyprMediateListenerWithInit() {
        @Override
        public void hyprMediateInitializationComplete() {
            CoreUtils.logDebug(TAG, "hyprMediateInitializationComplete");
            // The first inventory check, made only once the SDK reports it is ready.
            requestAds();
        }

        @Override
        public void hyprMediateCanShowAd(boolean adAvailable) {
            CoreUtils.logDebug(TAG, "hyprMediateCanShowAd: " + adAvailable);
            mAdAvailable = adAvailable;
        }

        @Override
        public void hyprMediateRewardDelivered(HyprMediateReward hyprMediateReward) {
            // The reward is only logged; no reward or completion reaches the listener from this
            // callback.
            CoreUtils.logDebug(TAG, "hyprMediateRewardDelivered: " + hyprMediateReward);
        }

        @Override
        public void hyprMediateErrorOccurred(HyprMediateError hyprMediateError) {
            CoreUtils.logDebug(TAG, "hyprMediateErrorOccurred: " + hyprMediateError);
        }

        @Override
        public void hyprMediateStartedDisplaying() {
            CoreUtils.logDebug(TAG, "hyprMediateStartedDisplaying");
            // Reported as INTERSTITIAL whatever type was requested.
            mListener.onAdDisplayed(NAME, AdManager.AD_TYPE.INTERSTITIAL.name());
        }

        @Override
        public void hyprMediateFinishedDisplaying() {
            CoreUtils.logDebug(TAG, "hyprMediateFinishedDisplaying");
            mListener.onAdCompleted(NAME, AdManager.AD_TYPE.INTERSTITIAL.name());
            // Completion is reported first, then inventory is checked again so the next display
            // can find an ad.
            requestAds();
        }
    };
}
