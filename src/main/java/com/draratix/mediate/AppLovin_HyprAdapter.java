/*
 * Adapts an AppLovin incentivized interstitial (rewarded video) to the HyprMediateAdapter
 * interface. init validates the sdkKey setting and builds the SDK with automatic preloading off.
 * It then starts one preload and passes this object as the load, playback, reward and display
 * listener, so the SDK's callbacks come back here and go on to the delegate. The canPreload flag
 * is shared by canShowAd, the two load callbacks and adHidden. It is false while a preload is
 * outstanding and true once a load has succeeded or failed, so only one explicit preload is
 * requested at a time.
 */
package com.draratix.mediate;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.os.Looper;

import com.applovin.adview.AppLovinIncentivizedInterstitial;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdRewardListener;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkSettings;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

public class AppLovin_HyprAdapter
        implements HyprMediateAdapter, AppLovinAdLoadListener, AppLovinAdVideoPlaybackListener, AppLovinAdRewardListener, AppLovinAdDisplayListener {

    private static final int ADAPTER_VERSION = 11;
    private static final int REQUIRED_MEDIATION_API_VERSION = 2;

    public static final String kHYPRMediateAppConfigKeyAppLovinSDKKey = "sdkKey";

    /**
     * Set only after every config check passes; the SDK callbacks below report through it, so they
     * rely on a successful init.
     */
    HyprMediateAdapterDelegate delegate;

    /**
     * True when the last preload has finished, whether it succeeded or failed, meaning a new
     * preload may be started; false while one is in flight.
     */
    protected boolean canPreload;
    protected AppLovinIncentivizedInterstitial videoAd;

    /**
     * Stays false until init reads the app's debuggable flag, so the thread check never throws
     * before that point or in a non-debuggable app.
     */
    private boolean _canThrowException = false;

    /**
     * Throws only in debuggable apps, and only when the caller's Looper is not the main Looper; in
     * any other case it does nothing.
     */
    protected void assertMyLooperIsMainLooper(){
        if (_canThrowException) {
            if (!Looper.getMainLooper().equals(Looper.myLooper())) throw new RuntimeException("Expected to be on the main thread, but something went wrong. If you experience this error, please contact support@mediation.example.");
        }
    }

    @Override
    public HyprMediateAdapter init(Activity activity, JsonObject adapterConfiguration, String userId,
                                   HyprMediateAdapterDelegate delegate) {
        assertMyLooperIsMainLooper();
        // On a missing key the failure goes to the delegate parameter and null is returned, which
        // leaves delegate and videoAd unset on this instance.
        if (!adapterConfiguration.has(kHYPRMediateAppConfigKeyAppLovinSDKKey)) {
            delegate.mediateAdapterFailedToInitializeWithError(this,
                    "AppLovin_HyprAdapter could not initialize - " + kHYPRMediateAppConfigKeyAppLovinSDKKey + " " +
                            "is a required field");
            return null;
        }

        ApplicationInfo applicationInfo = activity.getApplicationInfo();
        int applicationFlags = applicationInfo.flags;
        // The AND keeps only the debuggable bit, so the result is true exactly when the manifest
        // marks the app debuggable; any other flags are ignored.
        _canThrowException = ((applicationFlags &= ApplicationInfo.FLAG_DEBUGGABLE) != 0);

        JsonElement sdkKeyElement = adapterConfiguration.get(kHYPRMediateAppConfigKeyAppLovinSDKKey);
        // Rejects numbers, booleans, objects, arrays and JSON null; only a JSON string passes.
        if (!sdkKeyElement.isJsonPrimitive() || !sdkKeyElement.getAsJsonPrimitive().isString()) {
            delegate.mediateAdapterFailedToInitializeWithError(this,
                    "AppLovin_HyprAdapter could not initialize - " + kHYPRMediateAppConfigKeyAppLovinSDKKey + " must be a string");
            return null;
        }

        final String sdkKey = sdkKeyElement.getAsString();

        // For example, "abc" (3 characters) is rejected here, while "abcd" passes.
        if (sdkKey.length() < 4) {
            delegate.mediateAdapterFailedToInitializeWithError(this,
                    "AppLovin_HyprAdapter could not initialize - " + kHYPRMediateAppConfigKeyAppLovinSDKKey + " must contain at least 4 characters");
            return null;
        }

        HyprMediateLog.d("AppLovin_HyprAdapter initializing with " + kHYPRMediateAppConfigKeyAppLovinSDKKey + "=" + sdkKey);

        this.delegate = delegate;

        AppLovinSdkSettings appLovinSdkSettings = new AppLovinSdkSettings();
        // Automatic preloading is turned off so that ads load only through the explicit preload
        // calls in init, canShowAd and adHidden.
        appLovinSdkSettings.setAutoPreloadTypes("NONE");
        appLovinSdkSettings.setAutoPreloadSizes("NONE");
        appLovinSdkSettings.setVerboseLogging(true);
        videoAd = AppLovinIncentivizedInterstitial.create(AppLovinSdk.getInstance(sdkKey, appLovinSdkSettings, activity));
        videoAd.setUserIdentifier(userId);
        // The flag is cleared before the first preload so that canShowAd does not start a second
        // one until adReceived or failedToReceiveAd sets it back to true.
        canPreload = false;
        videoAd.preload(this);
        return this;
    }

    @Override
    public void canShowAd(final HyprMediate.CanShowAdCallback callback) {
        assertMyLooperIsMainLooper();
        // Reports true only when the last load has finished and the SDK says an ad is ready.
        if (canPreload && videoAd.isAdReadyToDisplay()) {
            callback.OnResult(true);
            return;
        }

        // A load has finished but no ad is ready, for example after a failure. A fresh preload is
        // started and false is returned now, so availability shows up on a later call. While a
        // preload is still pending, only false is returned.
        if (canPreload) {
            HyprMediateLog.d("AppLovin_HyprAdapter canShowAd: Beginning video preload");
            canPreload = false;
            videoAd.preload(this);
        }
        callback.OnResult(false);
    }

    @Override
    public void showAd(Activity activity) {
        assertMyLooperIsMainLooper();
        // The same object serves as the reward, playback and display listener for this show.
        videoAd.show(activity, this, this, this);
    }

    @Override
    public void setUserId(String userId) {
        assertMyLooperIsMainLooper();
        videoAd.setUserIdentifier(userId);
    }

    @Override
    public int version() {
        assertMyLooperIsMainLooper();
        return ADAPTER_VERSION;
    }

    @Override
    public String adProviderSdkVersion() {
        assertMyLooperIsMainLooper();
        return "6.4.2";
    }

    @Override
    public int requiredAdapterAPIVersion() {
        assertMyLooperIsMainLooper();
        return REQUIRED_MEDIATION_API_VERSION;
    }

    /////////////////////////////////
    ///////// Activity Life Cycle
    //////////////////////////////////

    @Override
    public void onPause(Activity activity) {
        assertMyLooperIsMainLooper();
    }

    @Override
    public void onResume(Activity activity) {
        assertMyLooperIsMainLooper();
    }

    /////////////////////////////////
    ///////// AppLovinAdLoadListener Implementation
    //////////////////////////////////

    /**
     * These callbacks will be invoked upon preloading a video ad.
     */
    @Override
    public void adReceived(AppLovinAd appLovinAd) {
        assertMyLooperIsMainLooper();
        HyprMediateLog.d("AppLovin loaded ad");
        // Marks the load as finished; readiness itself is checked through isAdReadyToDisplay in
        // canShowAd.
        canPreload = true;
    }

    @Override
    public void failedToReceiveAd(int errorCode) {
        assertMyLooperIsMainLooper();
        // The switch below maps -600 to the user leaving the video early, so that code is not
        // logged as a load failure.
        if (errorCode != -600) {
            HyprMediateLog.d("AppLovin failed to load ad with error: " + appLovinErrorCodeToString(errorCode));
        }
        // A failed load also re-enables preloading, which lets the next canShowAd call retry.
        canPreload = true;
    }

    /**
     * These callbacks will be invoked when video playback begins and ends.
     */
    @Override
    public void videoPlaybackBegan(AppLovinAd appLovinAd) {
        assertMyLooperIsMainLooper();
        HyprMediateLog.d("AppLovin began video playback");
    }

    /**
     * @param percentPlayed   This value is the video percent watched
     * @param wasFullyWatched if <code>true</code>
     *                        indicates that the user watched the entire video.
     */
    @Override
    public void videoPlaybackEnded(AppLovinAd appLovinAd, double percentPlayed, boolean wasFullyWatched) {
        assertMyLooperIsMainLooper();
        HyprMediateLog.d("AppLovin ended video playback");
    }

    /////////////////////////////////
    ///////// AppLovinAdRewardListener Implementation
    //////////////////////////////////

    @Override
    public void userRewardVerified(AppLovinAd appLovinAd, Map map) {
        assertMyLooperIsMainLooper();
        HyprMediateLog.d("AppLovin received reward response " + getMapDescription(map));
        // This is the only place in this adapter that reports a reward to the delegate.
        delegate.mediateAdapterRewardReceived(this);
    }

    @Override
    public void userOverQuota(AppLovinAd appLovinAd, Map map) {
        assertMyLooperIsMainLooper();
        // Going over quota is reported as a reward error, not as a reward, with the server
        // response map turned into text.
        delegate.mediateAdapterErrorOccurred(this, new HyprMediateError(HyprMediateError.ErrorType.REWARD_ERROR,
                "didExceedQuotaWithResponse", getMapDescription(map)));
    }

    @Override
    public void userRewardRejected(AppLovinAd appLovinAd, Map map) {
        assertMyLooperIsMainLooper();
        delegate.mediateAdapterErrorOccurred(this, new HyprMediateError(HyprMediateError.ErrorType.REWARD_ERROR,
                "userRewardRejected", getMapDescription(map)));
    }

    @Override
    public void validationRequestFailed(AppLovinAd appLovinAd, int responseCode) {
        assertMyLooperIsMainLooper();
        // Code -600 (the user left early) is dropped here as well, so only other validation
        // failures reach the delegate.
        if (responseCode != -600) {
            delegate.mediateAdapterErrorOccurred(this, new HyprMediateError(HyprMediateError.ErrorType.REWARD_ERROR,
                    "validationRequestFailed", appLovinErrorCodeToString(responseCode)));
        }
    }


    /////////////////////////////////
    ///////// AppLovinAdDisplayListener Implementation
    //////////////////////////////////

    @Override
    public void userDeclinedToViewAd(AppLovinAd appLovinAd) {
        assertMyLooperIsMainLooper();
        // Report both the start and the end of a display for a declined ad.
        delegate.mediateStartedDisplaying(this);
        HyprMediateLog.d("User skipped ad");
        delegate.mediateAdapterFinishedDisplaying(this);
    }

    @Override
    public void adDisplayed(AppLovinAd appLovinAd) {
        assertMyLooperIsMainLooper();
        delegate.mediateStartedDisplaying(this);
    }

    @Override
    public void adHidden(AppLovinAd appLovinAd) {
        assertMyLooperIsMainLooper();
        // When an ad closes, the next load is requested and marked as outstanding before the
        // delegate hears that the display finished.
        videoAd.preload(this);
        canPreload = false;
        delegate.mediateAdapterFinishedDisplaying(this);
    }

    /////////////////////////////////
    ///////// Utilities
    //////////////////////////////////

    private String appLovinErrorCodeToString(int errorCode) {
        assertMyLooperIsMainLooper();
        String errorDescription;
        // Codes not listed fall through to the default text, so the method always returns a
        // non-null string.
        switch (errorCode) {
            case -103:
                errorDescription = "device has no connectivity";
                break;
            case -102:
                errorDescription = "a fetch ad request timed out (usually due to poor connectivity)";
                break;
            case -202:
                errorDescription = "an attempt to cache a video resource to the filesystem failed; the device may be out of space";
                break;
            case -201:
                errorDescription = "an attempt to cache an image resource to the filesystem failed; the device may be out of space";
                break;
            case -200:
                errorDescription = "an attempt to cache a resource to the filesystem failed; the device may be out of space";
                break;
            case -1:
                errorDescription = "an unspecified network issue occurred, for instance if the user is in Airplane Mode";
                break;
            case 204:
                errorDescription = "no ads are currently eligible for your device & location";
                break;
            case -6:
                errorDescription = "there was an error while attempting to render a native ad";
                break;
            case -400:
                errorDescription = "an unknown server-side error occurred";
                break;
            case -300:
                errorDescription = "the developer called for a rewarded video before one was available";
                break;
            case -500:
                errorDescription = "a reward validation requested timed out (usually due to poor connectivity)";
                break;
            case -600:
                errorDescription = "the user exited out of the video early";
                break;
            case -700:
                errorDescription = "there was an error while attempting to preload a native ad";
                break;
            case -900:
                errorDescription = "ad request url does not point to a valid, accessible location";
                break;
            default:
                errorDescription = "I don't know what happened";
        }
        return errorDescription;
    }

    /**
     * Renders a map as "{k=v, ...}". A null or empty map gives "{}", and entries keep the map's
     * own iteration order.
     */
    private String getMapDescription(Map<?, ?> map) {
        assertMyLooperIsMainLooper();
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        if (map != null) {
            for (Map.Entry<?, ?> e : map.entrySet()) {
                // After "{" the length is 1, so a separator is added only before the second and
                // later entries; for example, {a=1} then b=2 gives "{a=1, b=2}".
                if (sb.length() > 1) sb.append(", ");
                sb.append(e.getKey()).append("=").append(e.getValue());
            }
        }
        sb.append("}");
        return sb.toString();
    }
}
