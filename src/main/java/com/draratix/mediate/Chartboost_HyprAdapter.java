/*
 * Adapts a Chartboost rewarded video at the fixed "Default" location to the HyprMediateAdapter
 * interface. init checks appID and appSignature, starts the SDK and registers this object for
 * application-wide activity lifecycle callbacks. It then passes the current activity's create,
 * start and resume to the SDK and requests a cache with auto-caching on. From then on the
 * lifecycle callbacks reach Chartboost only for the tracked main activity, and they re-attach the
 * SDK when a new activity of the same class is created after the tracked one was destroyed. The
 * inner CBDelegate turns SDK events into delegate calls, and uses mTryingShowingVideo to tell a
 * failure during a show attempt apart from a failure of background caching.
 */
package com.draratix.mediate;

import android.app.Activity;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Looper;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Libraries.CBLogging;
import com.chartboost.sdk.Model.CBError;
import com.google.gson.JsonObject;

public class Chartboost_HyprAdapter implements HyprMediateAdapter, Application.ActivityLifecycleCallbacks {

    @SuppressWarnings("WeakerAccess")
    protected static final String HYPR_MEDIATE_APP_CONFIG_KEY_APP_ID = "appID";
    @SuppressWarnings("WeakerAccess")
    protected static final String HYPR_MEDIATE_APP_CONFIG_KEY_APP_SIGNATURE = "appSignature";

    private static final String ADAPTER_NAME = "Chartboost";
    private static final int ADAPTER_VERSION = 11;
    private static final String CUSTOM_INFO_KEY = "custom_info";
    private static final String UNITY_3D_VERSION_KEY = "unityVersion";
    private static final int REQUIRED_MEDIATION_API_VERSION = 2;
    /**
     * Assigned at the start of init, before validation; the failure paths report through the
     * method parameter, which holds the same object.
     */
    protected HyprMediateAdapterDelegate delegate = null;
    /**
     * The listener handed to Chartboost.setDelegate in init and again when the main activity is
     * re-attached.
     */
    protected CBDelegate cbDelegate = null;

    private boolean _canThrowException = false;

    protected String mAppID = null;
    protected String mAppSignature = null;
    /**
     * Class name of the activity passed to init. It is used to recognise a recreated instance of
     * that activity after the tracked one is destroyed.
     */
    protected String mMainActivityClass = null;
    /**
     * The activity whose lifecycle is forwarded to the SDK; it is null between that activity's
     * destruction and the creation of a matching replacement.
     */
    protected Activity mMainActivity = null;
    /**
     * True from showAd until willDisplayVideo or a load failure clears it; while true, a load
     * failure is reported as a display failure.
     */
    protected boolean mTryingShowingVideo = false;

    private void assertMyLooperIsMainLooper(){
        if (_canThrowException) {
            if (!Looper.getMainLooper().equals(Looper.myLooper())) throw new RuntimeException("Expected to be on the main thread, but something went wrong. If you experience this error, please contact support@mediation.example.");
        }
    }

    @Override
    public HyprMediateAdapter init(Activity activity, JsonObject adapterConfiguration, String userId,
                                   HyprMediateAdapterDelegate delegate) {
        assertMyLooperIsMainLooper();
        ApplicationInfo applicationInfo = activity.getApplicationInfo();
        int applicationFlags = applicationInfo.flags;
        // Only the debuggable bit survives the AND, so thread checks can throw, and SDK logging is
        // set to ALL, only in debuggable builds.
        _canThrowException = ((applicationFlags &= ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        this.delegate = delegate;

        if (!adapterConfiguration.has(HYPR_MEDIATE_APP_CONFIG_KEY_APP_ID)) {
            delegate.mediateAdapterFailedToInitializeWithError(this,
                    ADAPTER_NAME + "_HyprAdapter could not initialize - " + HYPR_MEDIATE_APP_CONFIG_KEY_APP_ID + " " +
                            "is a required field");
            return null;
        }

        // A value that can't be read as a string, such as a JSON object, throws; the exception is
        // caught and logged, mAppID stays null, and the check below reports the failure. A number
        // is accepted, because 12345 reads as "12345".
        try {
            mAppID = adapterConfiguration.get(HYPR_MEDIATE_APP_CONFIG_KEY_APP_ID).getAsString();
        }catch(RuntimeException e){
            HyprMediateLog.d("Problem parsing app id");
        }

        // An empty string such as "" fails here just like a missing or unreadable value.
        if (mAppID == null || mAppID.isEmpty()) {
            delegate.mediateAdapterFailedToInitializeWithError(this,
                    ADAPTER_NAME + "_HyprAdapter could not initialize - " +
                            HYPR_MEDIATE_APP_CONFIG_KEY_APP_ID + " must be a non-empty string");
            return null;
        }

        if (!adapterConfiguration.has(HYPR_MEDIATE_APP_CONFIG_KEY_APP_SIGNATURE)) {
            delegate.mediateAdapterFailedToInitializeWithError(this,
                    ADAPTER_NAME + "_HyprAdapter could not initialize - expected key " +
                            HYPR_MEDIATE_APP_CONFIG_KEY_APP_SIGNATURE);
            return null;
        }

        // Parsed the same way as the app id: a value that throws leaves mAppSignature null so the
        // next check rejects it.
        try {
            mAppSignature = adapterConfiguration.get(HYPR_MEDIATE_APP_CONFIG_KEY_APP_SIGNATURE).getAsString();
        }catch(RuntimeException e){
            HyprMediateLog.d("Problem parsing appSignature");
        }

        if (mAppSignature == null || mAppSignature.isEmpty()) {
            delegate.mediateAdapterFailedToInitializeWithError(this,
                    ADAPTER_NAME + "_HyprAdapter could not initialize - " +
                            HYPR_MEDIATE_APP_CONFIG_KEY_APP_SIGNATURE + " must be a non-empty string");
            return null;
        }

        HyprMediateLog.d(ADAPTER_NAME + "_HyprAdapter initializing with appId=" + mAppID + " and " +
                "appSignature=" + mAppSignature);

        cbDelegate = new CBDelegate();

        Chartboost.startWithAppId(activity, mAppID, mAppSignature);
        // Only when the Unity player class is present is the SDK told it runs under that
        // framework, with the version read from the config.
        if (isRunningWithinUnity3d()) {
            final String unityVersionString = getUnity3DVersion(adapterConfiguration);
            HyprMediateLog.i("Setting Chartboost Unity Version Framework to " + unityVersionString);
            Chartboost.setFramework(Chartboost.CBFramework.CBFrameworkUnity, unityVersionString);
        }
        if (_canThrowException) {
            Chartboost.setLoggingLevel(CBLogging.Level.ALL);
        }

        // The tracked activity and its class name are stored before registering for callbacks, so
        // onActivityCreated never sees a null class name.
        mMainActivity = activity;
        mMainActivityClass = activity.getClass().getName();
        activity.getApplication().registerActivityLifecycleCallbacks(this);

        // The callbacks registered above report only later lifecycle events, so the current
        // activity's create, start and resume are passed to the SDK here.
        Chartboost.setDelegate(cbDelegate);
        Chartboost.onCreate(activity);
        Chartboost.onStart(activity);
        Chartboost.onResume(activity);

        // Requests the first rewarded video for the "Default" location, and then turns on
        // auto-caching for later ones.
        Chartboost.cacheRewardedVideo("Default");
        Chartboost.setAutoCacheAds(true);

        Chartboost.setCustomId(userId);

        // Report the HyprMediate version for reference
        Chartboost.setMediation(Chartboost.CBMediation.CBMediationDraraTix,
                "HyprMediate-" + HyprMediate.getInstance().version() + "-" + ADAPTER_VERSION);
        return this;
    }

    @Override
    public void canShowAd(HyprMediate.CanShowAdCallback callback) {
        assertMyLooperIsMainLooper();
        // When no video is cached, a cache request is sent and false is still returned;
        // availability shows up on a later call.
        boolean isAvailable = chartboostHasRewardedVideo();
        if (!isAvailable) {
            HyprMediateLog.d("Chartboost has No Video to show, requesting cache");
            Chartboost.cacheRewardedVideo("Default");
        }

        callback.OnResult(isAvailable);
    }

    @Override
    public void showAd(Activity activity) {
        assertMyLooperIsMainLooper();
        // Availability is checked again just before showing, because the cached video may have
        // gone since canShowAd; if it has, the delegate is told the display failed.
        if (chartboostHasRewardedVideo()) {
            // The flag is set before showing so that a load failure during this show reaches the
            // delegate as a display failure.
            mTryingShowingVideo = true;
            chartboostShowRewardedVideo();
        } else
            delegate.mediateAdapterFailedToDisplay(this, new HyprMediateError(HyprMediateError.ErrorType.AD_ERROR, "Chartboost",
              "Chartboost stopped having an ad available just before attempting to play an ad."));
    }

    @Override
    public void setUserId(String userId) {
        assertMyLooperIsMainLooper();
        Chartboost.setCustomId(userId);
    }

    @Override
    public int version() {
        assertMyLooperIsMainLooper();
        return ADAPTER_VERSION;
    }

    @Override
    public String adProviderSdkVersion() {
        return Chartboost.getSDKVersion();
    }

    @Override
    public int requiredAdapterAPIVersion() {
        return REQUIRED_MEDIATION_API_VERSION;
    }

    /////////////////////////////////
    ///////// Activity Life Cycle
    //////////////////////////////////

    @Override
    public void onPause(Activity activity) {
    }

    @Override
    public void onResume(Activity activity) {
    }


    /////////////////////////////////
    ///////// Utilities
    //////////////////////////////////

    private boolean isRunningWithinUnity3d() {
        // Loads the Unity player class by name without initializing it, so the check only tests
        // whether the class is present.
        boolean result;
        try {
            Class.forName("com.unity3d.player.UnityPlayer", false, getClass().getClassLoader());
            result = true;
        } catch (ClassNotFoundException e) {
            result = false;
        }
        HyprMediateLog.d("Is running within Unity 3D = " + result);
        return result;
    }

    /**
     * Reads custom_info.unityVersion from the config. A missing custom_info keeps "Unknown
     * Version", and so does a custom_info that is not an object or lacks unityVersion, since the
     * runtime exception that raises is caught.
     */
    String getUnity3DVersion(JsonObject adapterConfiguration) {
        String result = "Unknown Version";
        try {
            if (adapterConfiguration.has(CUSTOM_INFO_KEY)) {
                result = adapterConfiguration.getAsJsonObject(CUSTOM_INFO_KEY).get(UNITY_3D_VERSION_KEY).getAsString();
            }
        } catch (RuntimeException e) {
            HyprMediateLog.d("Could not parse unity ads from custom ID");
        }
        return result;
    }

    /**
     * A wrapper around the static SDK call at the "Default" location, kept as an overridable
     * method.
     */
    protected boolean chartboostHasRewardedVideo(){
        return Chartboost.hasRewardedVideo("Default");
    }

    protected void chartboostShowRewardedVideo(){
        Chartboost.showRewardedVideo("Default");
    }

    /////////////////////////////////
    ///////// Chartboost activity lifecycle support code.
    //////////////////////////////////

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {

        // Re-attaches only when no activity is tracked, i.e. after the tracked one was destroyed,
        // and only for an activity of the same class as the one passed to init.
        if (mMainActivity == null) {
            if (mMainActivityClass.equals(activity.getClass().getName())) {
                mMainActivity = activity;
                Chartboost.onCreate(activity);
                // The SDK is restarted with the stored credentials, and the delegate is set again
                // for the new activity instance.
                Chartboost.startWithAppId(mMainActivity, mAppID, mAppSignature);
                Chartboost.setDelegate(cbDelegate);
            }
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Compared by identity, so lifecycle events from other activities, or from other instances
        // of the same class, are not forwarded.
        if (activity == mMainActivity) Chartboost.onStart(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (activity == mMainActivity) Chartboost.onResume(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (activity == mMainActivity) Chartboost.onPause(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (activity == mMainActivity) Chartboost.onStop(activity);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        // Not needed
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Clearing the reference lets the next creation of an activity of the same class become
        // the tracked activity.
        if (activity == mMainActivity) {
            Chartboost.onDestroy(activity);
            mMainActivity = null;
        }
    }

    /**
     * Replaces the listener object, but the SDK keeps the old one until setDelegate is next
     * called, as onActivityCreated does on re-attach.
     */
    protected void resetDelegate() {
        cbDelegate = new CBDelegate();
    }

    /**
     * A non-static inner class, so its callbacks can reach this adapter's delegate and its
     * mTryingShowingVideo flag.
     */
    public class CBDelegate extends ChartboostDelegate {
        @Override
        public boolean shouldDisplayRewardedVideo(String location) {
            assertMyLooperIsMainLooper();
            HyprMediateLog.d(String.format("%s shouldDisplayRewardedVideo(%s)", ADAPTER_NAME, location == null ? "null" : location));
            // Every rewarded video display is allowed, whatever the location.
            return true;
        }

        @Override
        public void didCacheRewardedVideo(String location) {
            assertMyLooperIsMainLooper();
            HyprMediateLog.d(String.format("%s didCacheRewardedVideo(%s)", ADAPTER_NAME, location == null ? "null" : location));
        }

        @Override
        public void didFailToLoadRewardedVideo(String location, CBError.CBImpressionError error) {
            assertMyLooperIsMainLooper();
            HyprMediateLog.d(String.format("%s didFailToLoadRewardedVideo(%s, %s)", ADAPTER_NAME, location == null ? "null" :
                    location, error));

            // Outside a show attempt, load failures (for example from auto-caching) are only
            // logged.
            if (mTryingShowingVideo) {
                // A failure while trying to show an ad is passed to the adapter delegate so it isn't left waiting.
                delegate.mediateAdapterFailedToDisplay(Chartboost_HyprAdapter.this, new HyprMediateError(
                        HyprMediateError.ErrorType.AD_ERROR, ADAPTER_NAME, ADAPTER_NAME + " " + error));
                mTryingShowingVideo = false;
            }

        }

        @Override
        public void didDismissRewardedVideo(String location) {
            assertMyLooperIsMainLooper();
            HyprMediateLog.d(String.format("%s didDismissRewardedVideo(%s)", ADAPTER_NAME, location == null ? "null" : location));
            // The end of a display is reported on dismiss; the close callback below only logs.
            delegate.mediateAdapterFinishedDisplaying(Chartboost_HyprAdapter.this);
        }

        @Override
        public void didCloseRewardedVideo(String location) {
            assertMyLooperIsMainLooper();
            HyprMediateLog.d(String.format("%s didCloseRewardedVideo(%s)", ADAPTER_NAME, location == null ? "null" : location));
        }

        @Override
        public void didClickRewardedVideo(String location) {
            assertMyLooperIsMainLooper();
            HyprMediateLog.d(String.format("%s didClickRewardedVideo(%s)", ADAPTER_NAME, location == null ? "null" : location));
        }

        @Override
        public void didCompleteRewardedVideo(String location, int reward) {
            assertMyLooperIsMainLooper();
            HyprMediateLog.d("Chartboost didCompleteRewardedVideo(" + location + "," + reward + ")");
            // The reward is reported on completion, and the SDK's reward amount is only logged.
            delegate.mediateAdapterRewardReceived(Chartboost_HyprAdapter.this);
        }

        @Override
        public void didDisplayRewardedVideo(String location) {
            assertMyLooperIsMainLooper();
            HyprMediateLog.d("Chartboost didDisplayRewardedVideo " + location);
        }

        @Override
        public void willDisplayVideo(String location) {
            assertMyLooperIsMainLooper();
            HyprMediateLog.d("Chartboost willDisplayVideo " + location);
            // Playback is starting, so the flag is cleared; any later caching failure is then only
            // logged, not reported as a display failure.
            mTryingShowingVideo = false;
            delegate.mediateStartedDisplaying(Chartboost_HyprAdapter.this);
        }
    }
}
