/*
 * Bridges the game engine's script side and MsportsSdk in both directions. Engine calls to the
 * public methods are forwarded to MsportsSdk's static API. SDK events come back through the
 * listener given to init, and each one is sent to a single engine object and method as one string,
 * with a prefix naming the event. The class also serves as the SDK's ad provider factory: a Unity
 * provider asks the engine to initialize and show ads, and the engine reports results through
 * onAdCompleted and onAdsAvailabilityChanged. Those two reach the provider through a static
 * instance, so getAdProvider must have created it for UNITY first.
 */
package com.quabelia.msports.sdk;

import android.app.Activity;

import com.dorvolin.sdk.core.BootstrapConfig;
import com.dorvolin.sdk.core.CoreUtils;
import com.dorvolin.sdk.core.UserProfile;
import com.quabelia.msports.sdk.ads.AdManager;
import com.quabelia.msports.sdk.ads.AdProvider;
import com.quabelia.msports.sdk.ads.AdProviderFactory;
import com.unity3d.player.UnityPlayer;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

public class UnityPlugin implements AdProviderFactory {
    private static final String TAG = "UnityPlugin";

    /**
     * Every outgoing message goes to this one target and method, so the payload string alone tells
     * the engine side which event occurred.
     */
    private static final String MESSAGE_TARGET = "Quabelia.MSports.Android";
    private static final String MESSAGE_METHOD = "onMessage";
    private static final String MESSAGE_SHOWN = "shown";
    private static final String MESSAGE_HIDDEN = "hidden";
    private static final String MESSAGE_PLAY = "play";
    private static final String MESSAGE_SCORE = "score";
    private static final String MESSAGE_READY = "ready";
    /**
     * Payloads that carry data append it straight after the prefix. An error message "timeout" is
     * sent as "_error_timeout", with no extra separator.
     */
    private static final String MESSAGE_ERROR = "_error_";
    /**
     * The profile payload is this prefix, then the game id, "_" and the account id.
     */
    private static final String MESSAGE_USER_PROFILE = "_user_profile_";

    /**
     * The ad placement name follows this prefix, so an interstitial request is sent as
     * "show_unity_ad_of_type_video".
     */
    private static final String MESSAGE_SHOW_UNITY_AD_PREFIX = "show_unity_ad_of_type_";
    /**
     * The provider config key follows this prefix when the ad provider is created.
     */
    private static final String MESSAGE_INIT_UNITY_ADS_PREFIX = "initialize_unity_ads_with_app_id_";

    /**
     * Unlike the prefixes above, this one is joined to its data with an added "_".
     */
    private static final String MESSAGE_START_PVP_MATCH = "start_pvp_match";

    /**
     * A true useSandbox flag selects the STAGE environment; false selects PRODUCTION.
     */
    private final MsportsSdk.Environment SANDBOX = MsportsSdk.Environment.STAGE;

    /**
     * Holds the last profile from onUserProfile, so later overlay-shown events can send it again.
     * It stays null until the first profile arrives.
     */
    private UserProfile mUserProfile = null;

    public UnityPlugin() {
        CoreUtils.logDebug(TAG, "UnityPlugin()");
    }

    @SuppressWarnings("unused")
    public boolean isAvailable(final String gameId, final boolean useSandbox) {
        // gameId must be a valid UUID string, or UUID.fromString throws IllegalArgumentException.
        // The check uses the application context of the engine's current activity.
        return MsportsSdk.isAvailable(UUID.fromString(gameId),
                                      UnityPlayer.currentActivity.getApplicationContext(),
                                      useSandbox ? SANDBOX : MsportsSdk.Environment.PRODUCTION);
    }

    @SuppressWarnings("unused")
    public void init(final String gameId, final String secretKey, final boolean useSandbox, final String screenshotFile) {
        CoreUtils.logDebug(TAG, "init(): " + gameId + " " + screenshotFile);
        MsportsSdk.setScreenshotFilePath(screenshotFile);
        // The plugin passes itself as the last argument, so the SDK obtains ad providers through
        // getAdProvider. Each listener callback turns an SDK event into one or two engine
        // messages.
        MsportsSdk.init(UUID.fromString(gameId),
                        secretKey,
                        UnityPlayer.currentActivity,
                        useSandbox ? SANDBOX : MsportsSdk.Environment.PRODUCTION,
            new MsportsSdk.MsportSdkListener() {

                @Override
                public void onSdkReady() {
                    CoreUtils.logDebug(TAG, "onSdkReady");
                }

                @Override
                public void onPlayButtonPressed() {
                    CoreUtils.logDebug(TAG, "onPlayButtonPressed");
                    UnityPlayer.UnitySendMessage(MESSAGE_TARGET, MESSAGE_METHOD, MESSAGE_PLAY);
                }

                @Override
                public void onOverlayShown() {
                    CoreUtils.logDebug(TAG, "onOverlayShown");
                    UnityPlayer.UnitySendMessage(MESSAGE_TARGET, MESSAGE_METHOD, MESSAGE_SHOWN);

                    // Before any profile has arrived, showing the overlay sends only "shown".
                    // Afterwards the cached profile follows the "shown" message.
                    if(mUserProfile != null) {
                        UnityPlayer.UnitySendMessage(MESSAGE_TARGET, MESSAGE_METHOD,
                                                     MESSAGE_USER_PROFILE +
                                                     MsportsSdk.getInstance().getGameId() +
                                                     "_" + mUserProfile.accountId);
                    }
                }

                @Override
                public void onOverlayHidden() {
                    CoreUtils.logDebug(TAG, "onOverlayHidden");
                    UnityPlayer.UnitySendMessage(MESSAGE_TARGET, MESSAGE_METHOD, MESSAGE_HIDDEN);
                }

                @Override
                public void onScoreRequested() {
                    CoreUtils.logDebug(TAG, "onScoreRequested");
                    UnityPlayer.UnitySendMessage(MESSAGE_TARGET, MESSAGE_METHOD, MESSAGE_SCORE);
                }

                @Override
                public void onUserProfile(final UserProfile userProfile) {
                    CoreUtils.logDebug(TAG, "onUserProfile");

                    // The profile is cached before it is sent, so that every later onOverlayShown
                    // can send the same account again.
                    mUserProfile = userProfile;
                    UnityPlayer.UnitySendMessage(MESSAGE_TARGET, MESSAGE_METHOD,
                                                 MESSAGE_USER_PROFILE +
                                                 MsportsSdk.getInstance().getGameId() +
                                                 "_" + userProfile.accountId);
                }

                @Override
                public void onError(final String message) {
                    CoreUtils.logWarn(TAG, "onError: " + message);
                    UnityPlayer.UnitySendMessage(MESSAGE_TARGET, MESSAGE_METHOD,
                            MESSAGE_ERROR + message);
                }

                @Override
                public void onStartPvpMatch(final String tournamentAndMatchId) {
                    // Surrounding whitespace is removed from the id, so " 42 " is sent as
                    // "start_pvp_match_42".
                    UnityPlayer.UnitySendMessage(MESSAGE_TARGET, MESSAGE_METHOD,
                            MESSAGE_START_PVP_MATCH + "_" + tournamentAndMatchId.trim());
                }

            }, this);
    }

    @SuppressWarnings("unused")
    public void setIconLocation(final int location){
        CoreUtils.logDebug(TAG, "setIconLocation(): " + location);
        MsportsSdk.setIconLocation(location);
    }

    @SuppressWarnings("unused")
    public void show(){
        CoreUtils.logDebug(TAG, "show()");
        MsportsSdk.show();
    }

    @SuppressWarnings("unused")
    public void postScore(final double score){
        CoreUtils.logDebug(TAG, "postScore(): " + score);
        MsportsSdk.postScore(score);
    }

    @SuppressWarnings("unused")
    public void gameStart(){
        CoreUtils.logDebug(TAG, "gameStart()");
        MsportsSdk.gameStart();
    }

    @SuppressWarnings("unused")
    public void deinit(){
        CoreUtils.logDebug(TAG, "deinit()");
        MsportsSdk.deinit();
    }

    @SuppressWarnings("unused")
    public void onAdCompleted(final boolean success) {
        CoreUtils.logDebug(TAG, "onAdCompleted(): " + success);

        // This depends on getAdProvider having created UnityAdProvider.mInstance for the UNITY
        // provider.
        UnityAdProvider.mInstance.onAdCompleted(success);
    }

    @SuppressWarnings("unused")
    public void onAdsAvailabilityChanged(final boolean rewardedAdAvailable,
                                         final boolean videoAdAvailable) {
        CoreUtils.logDebug(TAG, "onAdsAvailabilityChanged(): " + rewardedAdAvailable + "," + videoAdAvailable);
        // This also goes through the static provider instance, so the same ordering rule applies.
        UnityAdProvider.mInstance.onAdsAvailabilityChanged(rewardedAdAvailable, videoAdAvailable);
    }


    @Override
    public AdProvider getAdProvider(final AdManager.AD_PROVIDER adProvider,
                                    final BootstrapConfig.AdConfig.ProviderConfig providerConfig,
                                    final AdManager.AdStateListener adStateListener) {
        AdProvider result = null;

        // Only the UNITY provider gets a provider object; any other value returns null. Each UNITY
        // call builds a new instance that replaces the static one.
        switch (adProvider) {
            case UNITY:
                UnityAdProvider.init(adStateListener, providerConfig);
                result = UnityAdProvider.mInstance;
                break;
        }

        return result;
    }

    /**
     * This provider shows no ads on the Java side. It relays display requests to the engine and
     * keeps the availability flags the engine reports back.
     */
    static class UnityAdProvider implements AdProvider {

        private static final String TAG = "UnityAdProvider";
        private static final String NAME = "UnityAds";
        private static final String REWARDED_AD_PLACEMENT = "rewardedVideo";
        private static final String VIDEO_AD_PLACEMENT = "video";

        /**
         * This is the shared instance used by the plugin's ad callbacks. It is reassigned each
         * time init runs.
         */
        private static UnityAdProvider mInstance = null;

        private final AdManager.AdStateListener mListener;
        /**
         * Both flags start false, so no ad counts as available until the engine first reports
         * availability. Atomic holders make a flag set by one thread visible to readers on
         * another.
         */
        private final AtomicBoolean mRewardedAdAvailable = new AtomicBoolean(false);
        private final AtomicBoolean mVideoAdAvailable = new AtomicBoolean(false);

        /**
         * This is the type of the most recent display request, and completion callbacks report its
         * name. It is null until displayAd first succeeds.
         */
        private AdManager.AD_TYPE mDisplayedAdType = null;

        private UnityAdProvider(final AdManager.AdStateListener listener,
                                final BootstrapConfig.AdConfig.ProviderConfig providerConfig) {
            CoreUtils.logDebug(TAG, "UnityAdProvider init: " + providerConfig.key);

            mListener = listener;

            // Creating the provider at once asks the engine to initialize its ads with the
            // configured key.
            UnityPlayer.UnitySendMessage(MESSAGE_TARGET, MESSAGE_METHOD,
                    MESSAGE_INIT_UNITY_ADS_PREFIX + providerConfig.key);
        }


        static void init(final AdManager.AdStateListener listener,
                         final BootstrapConfig.AdConfig.ProviderConfig providerConfig) {
            mInstance = new UnityAdProvider(listener, providerConfig);
        }

        @Override
        public boolean isAdAvailable(final AdManager.AD_TYPE adType, final Activity activity) {
            CoreUtils.logDebug(TAG, "isAdAvailable: " + adType + " -> " +
                                mRewardedAdAvailable + "," + mVideoAdAvailable);
            // REWARD reads the rewarded flag and INTERSTITIAL reads the video flag. Every other
            // type is logged and reported as unavailable.
            switch (adType) {
                case REWARD:
                    return mRewardedAdAvailable.get();
                case INTERSTITIAL:
                    return mVideoAdAvailable.get();
                default:
                    CoreUtils.logWarn(TAG,
                            "Unsupported ad type for UnityAdProvider.isAdAvailable(): " +
                            adType);
                    return false;
            }
        }

        @Override
        public boolean displayAd(final AdManager.AD_TYPE adType, final Activity activity) {
            CoreUtils.logDebug(TAG, "displayAd: " + adType);

            String unityAdPlacement = null;

            // REWARD maps to the "rewardedVideo" placement and INTERSTITIAL to "video". Other
            // types leave the placement null.
            switch (adType) {
                case REWARD:
                    unityAdPlacement = REWARDED_AD_PLACEMENT;
                    break;
                case INTERSTITIAL:
                    unityAdPlacement = VIDEO_AD_PLACEMENT;
                    break;
                default:
                    CoreUtils.logWarn(TAG,
                            "Unsupported ad type for UnityAdProvider.displayAd(): " +
                            adType);
                    break;
            }

            // The result is true only when one of the two supported types chose a placement.
            // Nothing else is done for unsupported types.
            final boolean result = null != unityAdPlacement;

            if (result) {
                // The activity passed in is finished before the engine is asked to show the ad.
                activity.finish();

                // A type still set here means no completion has arrived for the earlier request.
                // It is logged and then replaced by the new type.
                if(null != mDisplayedAdType) {
                    CoreUtils.logWarn(TAG, "Previous ad was not completed: " + mDisplayedAdType
                            + " -> " + adType);
                }

                CoreUtils.logDebug(TAG, "UnitySendMessage: " +
                        MESSAGE_SHOW_UNITY_AD_PREFIX + unityAdPlacement);

                // The type is recorded before the message is sent, so the engine's later
                // completion call can be reported under the type it is for.
                mDisplayedAdType = adType;

                UnityPlayer.UnitySendMessage(MESSAGE_TARGET, MESSAGE_METHOD,
                        MESSAGE_SHOW_UNITY_AD_PREFIX + unityAdPlacement);
            }

            return result;
        }

        @Override
        public void cancelAd(final AdManager.AD_TYPE adType) {

        }

        @Override
        public void setUserProfile(UserProfile userProfile) {

        }

        @Override
        public String getName() {
            return NAME;
        }

        void onAdCompleted(final boolean success) {
            // The listener is called on the UI thread. Success reports completion; failure reports
            // the ad as unavailable. Both use the name of the last displayed type.
            MsportsSdk.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    if (success) {
                        mListener.onAdCompleted(NAME, mDisplayedAdType.name());
                    }
                    else {
                        CoreUtils.logWarn(TAG, "UnityAd SDK reported error");
                        mListener.onAdUnavailable(NAME, mDisplayedAdType.name(), "UnityAd SDK reported error");
                    }
                }
            });
        }

        void onAdsAvailabilityChanged(final boolean rewardedAdAvailable,
                                      final boolean videoAdAvailable) {
            CoreUtils.logDebug(TAG, "UnityAdProvider.onAdsAvailabilityChanged(): " +
                    rewardedAdAvailable + "," + videoAdAvailable);
            // These values are the ones isAdAvailable returns until the engine next reports a
            // change.
            mRewardedAdAvailable.set(rewardedAdAvailable);
            mVideoAdAvailable.set(videoAdAvailable);
        }
    }

}
