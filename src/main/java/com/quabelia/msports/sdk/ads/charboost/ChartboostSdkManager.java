/*
 * Connects the Chartboost SDK to the AdProvider interface used by AdManager. A static init call
 * builds the single instance, whose constructor registers application-wide lifecycle callbacks;
 * those callbacks act only on the configured host activity, start the SDK on its first create or
 * resume, and forward its lifecycle events to Chartboost. Ad queries and display calls go straight
 * to the SDK's default location. The delegate turns SDK callbacks into AdStateListener calls
 * tagged with the provider name and ad type. The completion flag is shared between the rewarded
 * completion, display and close callbacks.
 */
package com.quabelia.msports.sdk.ads.charboost;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.chartboost.sdk.CBLocation;
import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Libraries.CBLogging;
import com.chartboost.sdk.Model.CBError;
import com.dorvolin.sdk.core.BootstrapConfig;
import com.dorvolin.sdk.core.CoreUtils;
import com.dorvolin.sdk.core.UserProfile;
import com.quabelia.msports.sdk.ads.AdManager;
import com.quabelia.msports.sdk.ads.AdProvider;

public class ChartboostSdkManager implements AdProvider {
    private static final String TAG = "ChartboostSdkManager";
    private static final String NAME = "Chartboost";

    /**
     * Set by initChartboost; onActivityResumed checks it so the SDK is started once, but
     * onActivityCreated calls initChartboost without checking it.
     */
    private boolean mChartboostInited = false;
    /**
     * Set by didCompleteRewardedVideo and cleared by display and close, so it holds whether the
     * current rewarded video finished.
     */
    private boolean mRewardedVideoCompleted = false;
    private AdManager.AdStateListener mListener = null;

    /**
     * Null until init succeeds, so getInstance returns null before then or after a null config.
     */
    private static ChartboostSdkManager mInstance = null;

    /**
     * Only stores the listener and registers callbacks; the SDK itself is not started until the
     * host activity is created or resumed.
     */
    private ChartboostSdkManager(Activity mainActivity, AdManager.AdStateListener listener, BootstrapConfig.AdConfig.ProviderConfig config) {
        mListener = listener;
        registerActivityListener(mainActivity, config);
    }

    public static ChartboostSdkManager getInstance() {
        return mInstance;
    }

    /**
     * Returns true only when config is non-null. With a null config no instance is built, and the
     * failure is reported through listener, which must then be non-null.
     */
    public static boolean init(final BootstrapConfig.AdConfig.ProviderConfig config, Activity mainActivity, AdManager.AdStateListener listener) {
        boolean rv = false;
        if (config != null) {
            mInstance = new ChartboostSdkManager(mainActivity, listener, config);
            rv = true;
        } else {
            CoreUtils.logWarn(TAG, "Failed to read Chartboost config from manifest");

            listener.onAdEvent(NAME, "SdkInit", "Failed", "Failed to read config");
        }

        return rv;
    }

    @Override
    public boolean isAdAvailable(AdManager.AD_TYPE type, Activity activity) {
        // Every type other than REWARD is treated as an interstitial, and only the default
        // location's cache is checked.
        if (type == AdManager.AD_TYPE.REWARD) {
            return Chartboost.hasRewardedVideo(CBLocation.LOCATION_DEFAULT);
        } else {
            return Chartboost.hasInterstitial(CBLocation.LOCATION_DEFAULT);
        }
    }

    @Override
    public boolean displayAd(AdManager.AD_TYPE type, Activity activity) {
        CoreUtils.logDebug(TAG, "displayAd: " + type);
        // Each show is followed at once by a cache request for the same kind and location, so a
        // later isAdAvailable can find the next ad. The method returns true even when nothing was
        // cached; the actual outcome arrives through the delegate.
        if (type == AdManager.AD_TYPE.REWARD) {
            Chartboost.showRewardedVideo(CBLocation.LOCATION_DEFAULT);
            Chartboost.cacheRewardedVideo(CBLocation.LOCATION_DEFAULT);
        } else {
            Chartboost.showInterstitial(CBLocation.LOCATION_DEFAULT);
            Chartboost.cacheInterstitial(CBLocation.LOCATION_DEFAULT);
        }

        return true;
    }

    @Override
    public void cancelAd(AdManager.AD_TYPE type) {

    }

    @Override
    public void setUserProfile(UserProfile userProfile) {

    }

    @Override
    public String getName() {
        return NAME;
    }

    private void initChartboost(Activity hostActivity, BootstrapConfig.AdConfig.ProviderConfig config) {
        CoreUtils.logDebug(TAG, "initChartboost: " + hostActivity);

        // Set before the SDK starts, so a resume that follows this call does not start it a second
        // time.
        mChartboostInited = true;

        // The config's key and secret are passed as the app credentials.
        Chartboost.startWithAppId(hostActivity, config.key, config.secret);
        Chartboost.setLoggingLevel(CBLogging.Level.INTEGRATION);
        // Auto caching is enabled and both ad kinds are also prefetched explicitly at the default
        // location, so the first isAdAvailable call has a chance to succeed.
        Chartboost.setAutoCacheAds(true);
        Chartboost.setDelegate(mChartboostDelegate);

        Chartboost.cacheInterstitial(CBLocation.LOCATION_DEFAULT);
        Chartboost.cacheRewardedVideo(CBLocation.LOCATION_DEFAULT);
    }

    private void registerActivityListener(Activity mainActivity, final BootstrapConfig.AdConfig.ProviderConfig config) {
        // Registered on the Application, so events for every activity arrive here and each handler
        // filters for the host activity by class name.
        mainActivity.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated (Activity activity, Bundle savedInstanceState) {
                if (isHostActivity(activity, config.hostActivity)) {
                    // initChartboost runs before Chartboost.onCreate so the SDK has been started
                    // when it receives the create event.
                    initChartboost(activity, config);
                    Chartboost.onCreate(activity);
                }
            }

            @Override
            public void onActivityStarted(Activity activity) {
                if (isHostActivity(activity, config.hostActivity)) {
                    Chartboost.onStart(activity);
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {
                if (isHostActivity(activity, config.hostActivity)) {
                    // If the host activity was created before this registration, such as the
                    // activity passed to init, its create event is never seen, so its first resume
                    // starts the SDK instead.
                    if (!mChartboostInited) {
                        initChartboost(activity, config);
                    }

                    Chartboost.onResume(activity);
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
                if (isHostActivity(activity, config.hostActivity)) {
                    Chartboost.onPause(activity);
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
                if (isHostActivity(activity, config.hostActivity)) {
                    Chartboost.onStop(activity);
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                if (isHostActivity(activity, config.hostActivity)) {
                    Chartboost.onDestroy(activity);
                }
            }
        });
    }

    private static boolean isHostActivity(Activity activity, final String hostActivityName) {
        // Exact match on the fully qualified class name: a subclass of the host activity does not
        // match, and a null hostActivity matches nothing.
        return activity.getClass().getName().equals(hostActivityName);
    }

    /**
     * Field initialised with the instance, before the constructor body runs, so it is ready when
     * initChartboost passes it to the SDK.
     */
    private final ChartboostDelegate mChartboostDelegate = new ChartboostDelegate() {

        @Override
        public boolean shouldRequestInterstitial(String location) {
            return true;
        }

        @Override
        public boolean shouldDisplayInterstitial(String location) {
            return true;
        }

        @Override
        public void didCacheInterstitial(String location) {
            CoreUtils.logDebug(TAG, "didCacheInterstitial: " + location);
        }

        @Override
        public void didFailToLoadInterstitial(String location, CBError.CBImpressionError error) {
            CoreUtils.logDebug(TAG, "didFailToLoadInterstitial: " + location + " " + error.toString());
            // An interstitial load failure is reported as unavailable, while a rewarded load
            // failure is reported only as an event.
            mListener.onAdUnavailable(NAME, AdManager.AD_TYPE.INTERSTITIAL.name(), "FailedToLoad");
        }

        @Override
        public void willDisplayInterstitial(String location) {
            CoreUtils.logDebug(TAG, "willDisplayInterstitial: " + location);
            mListener.onAdEvent(NAME, AdManager.AD_TYPE.INTERSTITIAL.name(), "WillDisplay");
        }

        @Override
        public void didDismissInterstitial(String location) {
            CoreUtils.logDebug(TAG, "didDismissInterstitial: " + location);
            // Dismiss and close each report onAdCompleted, so the listener gets one completion per
            // callback the SDK makes.
            mListener.onAdCompleted(NAME, AdManager.AD_TYPE.INTERSTITIAL.name());
        }

        @Override
        public void didCloseInterstitial(String location) {
            CoreUtils.logDebug(TAG, "didCloseInterstitial: " + location);
            mListener.onAdCompleted(NAME, AdManager.AD_TYPE.INTERSTITIAL.name());
        }

        @Override
        public void didClickInterstitial(String location) {
            CoreUtils.logDebug(TAG, "didClickInterstitial: " + location);
            mListener.onAdClicked(NAME, AdManager.AD_TYPE.INTERSTITIAL.name());
        }

        @Override
        public void didDisplayInterstitial(String location) {
            CoreUtils.logDebug(TAG, "didDisplayInterstitial: " + location);
            mListener.onAdDisplayed(NAME, AdManager.AD_TYPE.INTERSTITIAL.name());
        }

        @Override
        public void didFailToRecordClick(String uri, CBError.CBClickError error) {
            CoreUtils.logDebug(TAG, "didFailToRecordClick: " + uri + " -> " + error);
            // Reported under the INTERSTITIAL type whichever ad was clicked.
            mListener.onAdEvent(NAME, AdManager.AD_TYPE.INTERSTITIAL.name(), "FailedToRecordClick");
        }

        @Override
        public boolean shouldDisplayRewardedVideo(String location) {
            return true;
        }

        @Override
        public void didCacheRewardedVideo(String location) {
            CoreUtils.logDebug(TAG, "didCacheRewardedVideo: " + location);

        }

        @Override
        public void didFailToLoadRewardedVideo(String location, CBError.CBImpressionError error) {
            CoreUtils.logDebug(TAG, "didFailToLoadRewardedVideo: " + location);
            // Unlike the interstitial case, this goes to onAdEvent, so listeners that watch
            // onAdUnavailable do not see rewarded load failures.
            mListener.onAdEvent(NAME, AdManager.AD_TYPE.REWARD.name(), "FailedToLoad");
        }

        @Override
        public void didDismissRewardedVideo(String location) {
            CoreUtils.logDebug(TAG, "didDismissRewardedVideo: " + location);
            mListener.onAdEvent(NAME, AdManager.AD_TYPE.REWARD.name(), "AdDismissed");
        }

        @Override
        public void didCloseRewardedVideo(String location) {
            CoreUtils.logDebug(TAG, "didCloseRewardedVideo: " + location);
            // Completion alone reports onAdCompleted for REWARD; a video closed before it
            // finished is reported unavailable, so no reward is granted for it.
            if (!mRewardedVideoCompleted) {
                mListener.onAdUnavailable(NAME, AdManager.AD_TYPE.REWARD.name(), "ClosedBeforeCompletion");
            }
            // Reset after each close so the next video starts clean. Trace: display clears it,
            // completion sets it, close skips the report and resets; a second display followed
            // directly by close then reports ClosedBeforeCompletion.
            mRewardedVideoCompleted = false;
        }

        @Override
        public void didClickRewardedVideo(String location) {
            CoreUtils.logDebug(TAG, "didClickRewardedVideo: " + location);
            mListener.onAdClicked(NAME, AdManager.AD_TYPE.REWARD.name());
        }

        @Override
        public void didCompleteRewardedVideo(String location, int reward) {
            CoreUtils.logDebug(TAG, "didCompleteRewardedVideo: " + location);
            // Set before the listener is notified, so the close that follows sees the video as
            // finished and sends no unavailable report.
            mRewardedVideoCompleted = true;
            mListener.onAdCompleted(NAME, AdManager.AD_TYPE.REWARD.name());
        }

        @Override
        public void didDisplayRewardedVideo(String location) {
            CoreUtils.logDebug(TAG, "didDisplayRewardedVideo: " + location);
            // Cleared on display so a true value left by an earlier video cannot hide an early
            // close of this one.
            mRewardedVideoCompleted = false;
            mListener.onAdDisplayed(NAME, AdManager.AD_TYPE.REWARD.name());

        }

        @Override
        public void willDisplayVideo(String location) {
            CoreUtils.logDebug(TAG, "willDisplayVideo: " + location);
            // Video-display notices are always attributed to the REWARD type.
            mListener.onAdEvent(NAME, AdManager.AD_TYPE.REWARD.name(), "WillDisplay");
        }

        @Override
        public void didCacheInPlay(String location) {
            CoreUtils.logDebug(TAG, "didCacheInPlay: " + location);

        }

        @Override
        public void didFailToLoadInPlay(String location, CBError.CBImpressionError error) {
            CoreUtils.logDebug(TAG, "didFailToLoadInPlay: " + location + " -> " + error);
            // The only callback that forwards error detail, as a fourth argument, with the text
            // "null" when the SDK gives no error.
            mListener.onAdEvent(NAME, AdManager.AD_TYPE.REWARD.name(), "FailedToLoadInPlay", error != null ? error.toString() : "null");
        }

        @Override
        public void didInitialize() {
            CoreUtils.logDebug(TAG, "didInitialize");
        }
    };

}
