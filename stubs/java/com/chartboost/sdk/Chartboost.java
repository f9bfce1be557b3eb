/*
 * Runs the ad flow with no network requests and nothing drawn on screen, so every answer here
 * comes from the two location sets and tasks posted to the main looper, not from a served ad.
 */
package com.chartboost.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.chartboost.sdk.Libraries.CBLogging;
import com.chartboost.sdk.Model.CBError;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the Chartboost SDK's static API. After startWithAppId, caching a location's
 * interstitial or rewarded video answers didCache... later on the main looper and has... turns
 * true; before it, didFailToLoad... with SESSION_NOT_STARTED. A show uses the cached ad up and
 * plays will display, display, (for a rewarded video) completion with the reward, close and
 * dismiss on the main looper, then caches the location again when auto-caching is on; with
 * nothing cached it answers didFailToLoad... with NO_AD_FOUND. The delegate may refuse requests
 * and displays.
 */
public class Chartboost {
    public enum CBFramework {
        CBFrameworkUnity
    }

    public enum CBMediation {
        CBMediationDraraTix
    }

    private static final String TAG = "Chartboost";
    private static final String SDK_VERSION = "stand-in";
    private static final int REWARD_PER_VIDEO = 1;

    private static String sAppId;
    private static ChartboostDelegate sDelegate;
    private static boolean sAutoCacheAds = false;
    private static CBLogging.Level sLoggingLevel;
    private static final Set<String> sInterstitials = new HashSet<String>();
    private static final Set<String> sRewardedVideos = new HashSet<String>();

    public static void startWithAppId(Activity activity, String appId, String appSignature) {
        if (activity == null || appId == null || appId.isEmpty() || appSignature == null || appSignature.isEmpty()) {
            log("startWithAppId: app id and signature are required");
            return;
        }
        if (!appId.equals(sAppId)) {
            sInterstitials.clear();
            sRewardedVideos.clear();
        }
        sAppId = appId;
        post(new Runnable() {
            @Override
            public void run() {
                if (sDelegate != null) {
                    sDelegate.didInitialize();
                }
            }
        });
    }

    /**
     * Returns a fixed label, while the real SDK returns its own version string.
     */
    public static String getSDKVersion() {
        return SDK_VERSION;
    }

    public static void setDelegate(ChartboostDelegate delegate) {
        sDelegate = delegate;
    }

    public static void setLoggingLevel(CBLogging.Level level) {
        sLoggingLevel = level;
    }

    public static void setAutoCacheAds(boolean autoCacheAds) {
        sAutoCacheAds = autoCacheAds;
    }

    public static void setCustomId(String customId) {
        // The custom id is not used.
    }

    public static void setFramework(CBFramework framework, String version) {
        // The framework is not used.
    }

    public static void setMediation(CBMediation mediation, String version) {
        // The mediation is not used.
    }

    // The stand-in draws nothing over the activity, so its lifecycle needs no work.
    public static void onCreate(Activity activity) {
    }

    public static void onStart(Activity activity) {
    }

    public static void onResume(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }

    public static void onStop(Activity activity) {
    }

    public static void onDestroy(Activity activity) {
    }

    public static boolean hasInterstitial(String location) {
        return sInterstitials.contains(location);
    }

    public static boolean hasRewardedVideo(String location) {
        return sRewardedVideos.contains(location);
    }

    public static void cacheInterstitial(final String location) {
        log("cacheInterstitial: " + location);
        if (sAppId == null) {
            failInterstitial(location, CBError.CBImpressionError.SESSION_NOT_STARTED);
            return;
        }
        if (sDelegate != null && !sDelegate.shouldRequestInterstitial(location)) {
            return;
        }
        post(new Runnable() {
            @Override
            public void run() {
                if (sInterstitials.add(location) && sDelegate != null) {
                    sDelegate.didCacheInterstitial(location);
                }
            }
        });
    }

    public static void cacheRewardedVideo(final String location) {
        log("cacheRewardedVideo: " + location);
        if (sAppId == null) {
            failRewardedVideo(location, CBError.CBImpressionError.SESSION_NOT_STARTED);
            return;
        }
        post(new Runnable() {
            @Override
            public void run() {
                if (sRewardedVideos.add(location) && sDelegate != null) {
                    sDelegate.didCacheRewardedVideo(location);
                }
            }
        });
    }

    public static void showInterstitial(final String location) {
        log("showInterstitial: " + location);
        if (!sInterstitials.contains(location)) {
            failInterstitial(location, CBError.CBImpressionError.NO_AD_FOUND);
            return;
        }
        if (sDelegate != null && !sDelegate.shouldDisplayInterstitial(location)) {
            return;
        }
        sInterstitials.remove(location);
        post(new Runnable() {
            @Override
            public void run() {
                ChartboostDelegate delegate = sDelegate;
                if (delegate != null) {
                    // The whole sequence from display to dismiss runs in one posted task with no
                    // user action. The real SDK spreads these callbacks over the shown ad's life
                    // and also reports clicks, which this stub never does.
                    delegate.willDisplayInterstitial(location);
                    delegate.didDisplayInterstitial(location);
                    delegate.didCloseInterstitial(location);
                    delegate.didDismissInterstitial(location);
                }
            }
        });
        if (sAutoCacheAds) {
            cacheInterstitial(location);
        }
    }

    public static void showRewardedVideo(final String location) {
        log("showRewardedVideo: " + location);
        if (!sRewardedVideos.contains(location)) {
            failRewardedVideo(location, CBError.CBImpressionError.NO_AD_FOUND);
            return;
        }
        if (sDelegate != null && !sDelegate.shouldDisplayRewardedVideo(location)) {
            return;
        }
        sRewardedVideos.remove(location);
        post(new Runnable() {
            @Override
            public void run() {
                ChartboostDelegate delegate = sDelegate;
                if (delegate != null) {
                    delegate.willDisplayVideo(location);
                    delegate.didDisplayRewardedVideo(location);
                    // The stub always grants 1 and reports completion at once. The real SDK grants
                    // the reward configured for the video once it has been watched.
                    delegate.didCompleteRewardedVideo(location, REWARD_PER_VIDEO);
                    delegate.didCloseRewardedVideo(location);
                    delegate.didDismissRewardedVideo(location);
                }
            }
        });
        if (sAutoCacheAds) {
            cacheRewardedVideo(location);
        }
    }

    private static void failInterstitial(final String location, final CBError.CBImpressionError error) {
        post(new Runnable() {
            @Override
            public void run() {
                if (sDelegate != null) {
                    sDelegate.didFailToLoadInterstitial(location, error);
                }
            }
        });
    }

    private static void failRewardedVideo(final String location, final CBError.CBImpressionError error) {
        post(new Runnable() {
            @Override
            public void run() {
                if (sDelegate != null) {
                    sDelegate.didFailToLoadRewardedVideo(location, error);
                }
            }
        });
    }

    private static void log(String message) {
        if (sLoggingLevel != null) {
            Log.d(TAG, message);
        }
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
