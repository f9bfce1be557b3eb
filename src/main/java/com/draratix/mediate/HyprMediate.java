package com.draratix.mediate;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

/**
 * Main entry point into the {@link HyprMediate} SDK. Any interaction in your application with
 * {@link HyprMediate} should be routed through this singleton class.
 * <p>
 * A typical integration in your Activity's onCreate(@Nullable Bundle savedInstanceState) method looks like this:
 * <blockquote><pre>
 * public void onCreate(Bundle savedInstanceState) {
 * super.onCreate(savedInstanceState);
 * setContentView(R.layout.activity_main);
 *
 * HyprMediate sharedInstance = HyprMediate.getInstance();
 * sharedInstance.initialize(this,
 * HyprMediateApiKey,
 * HyprMediateUser,
 * HyprMediateCustomInfo,
 * this);
 * }
 * </pre></blockquote></p>
 * <p>
 * Here's how you ask {@link HyprMediate} to display an ad:
 * <blockquote><pre>
 * HyprMediate.getInstance().checkInventory()  // result is delivered to your Listener
 *
 * HyprMediate.getInstance().showAd()
 * </pre></blockquote></p>
 * <p>
 * If you need to update the <code>userId</code> during a session, you can invoke this at any time:
 * <blockquote><pre>
 * HyprMediate.getInstance().setUserId(String)
 * </pre></blockquote></p>
 * <p>
 * Listener methods are called on the main thread. Calls to the public HyprMediate methods above that are made
 * from another thread are posted to the main thread.
 * </p>
 */
public class HyprMediate {

    public interface CanShowAdCallback {
        void OnResult(boolean state);
    }

    protected enum AvailabilityState {
        MEDIATION_AVAILABILITY_STATE_UNKNOWN,
        MEDIATION_AVAILABILITY_STATE_AVAILABLE,
        MEDIATION_AVAILABILITY_STATE_UNAVAILABLE
    }

    protected interface AdapterCallback {
        void OnResult(HyprMediateAdapter adapter);
    }

    /**
     * Raised by {@link HyprMediate} when an adapter is invalid or outdated.
     */
    public static class InvalidAdapterException extends RuntimeException {
        InvalidAdapterException(String inMessage) {
            super(inMessage);
        }
    }

    class DelegateHandler implements HyprMediateAdapterDelegate {
        /**
         * Triggered when a {@link HyprMediateAdapter} returns an error.
         *
         * @param inAdapter The adapter that encountered the error condition.
         * @param error     The error condition
         */
        @Override
        public void mediateAdapterErrorOccurred(@NonNull HyprMediateAdapter inAdapter, @NonNull HyprMediateError error) {
            HyprUtilities.getInstance().assertMyLooperIsMainLooper();
            HyprMediateLog.i(inAdapter.getClass().getSimpleName() + " returned " + error.toString());

            // Only reward errors go to analytics here; every error is still passed to the
            // listener.
            if (error.errorType() == HyprMediateError.ErrorType.REWARD_ERROR) {
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty("error_type", error.errorType().toString());
                jsonObject.addProperty("error_title", error.errorTitle());
                jsonObject.addProperty("error_description", error.errorDescription());
                HyprMediateAnalyticsManager.getInstance().recordError(jsonObject, inAdapter);
            }

            if (HyprMediate.getInstance().listener() != null) {
                HyprMediate.getInstance().listener().hyprMediateErrorOccurred(error);
            }
        }

        /**
         * Triggered when a {@link HyprMediateAdapter} fails to display an ad.
         *
         * @param inAdapter The adapter that encountered the error condition.
         * @param error     The error condition
         */
        @Override
        public void mediateAdapterFailedToDisplay(@NonNull HyprMediateAdapter inAdapter, @NonNull HyprMediateError error) {
            HyprUtilities.getInstance().assertMyLooperIsMainLooper();

            // A failed display ends the busy state so that checkInventory and showAd can be called
            // again.
            HyprMediate.getInstance().setIsBusy(false);

            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("error_type", error.errorType().toString());
            jsonObject.addProperty("error_title", error.errorTitle());
            jsonObject.addProperty("error_description", error.errorDescription());
            HyprMediateAnalyticsManager.getInstance().recordError(jsonObject, inAdapter);

            if (HyprMediate.getInstance().listener() != null) {
                HyprMediate.getInstance().listener().hyprMediateErrorOccurred(error);
            }
        }

        /**
         * Triggered when a {@link HyprMediateAdapter} encounters a initialization condition
         * rendering the adapter inoperable.
         *
         * @param inAdapter The adapter that encountered the error condition.
         * @param inReason  The developer error description of the condition
         */
        @Override
        public void mediateAdapterFailedToInitializeWithError(@NonNull HyprMediateAdapter inAdapter, @NonNull String inReason) {
            HyprUtilities.getInstance().assertMyLooperIsMainLooper();

            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("error_type", "configurationError");
            jsonObject.addProperty("error_title", "An adapter could not be initialized");
            jsonObject.addProperty("error_description", inReason);
            jsonObject.addProperty("ad_provider_sdk_version", inAdapter.adProviderSdkVersion());
            jsonObject.addProperty("ad_provider_adapter_version", inAdapter.version());
            // Initialization failures are added to the configuration validation errors, not sent
            // to the listener; a non-empty validation error list stops the app config from being
            // stored.
            HyprMediateHelper.getInstance().validationErrors().add(jsonObject);
        }

        /**
         * Triggered when a {@link HyprMediateAdapter} finishes displaying an ad.
         *
         * @param inAdapter The adapter that finished displaying the ad.
         */
        @Override
        public void mediateAdapterFinishedDisplaying(@NonNull HyprMediateAdapter inAdapter) {
            HyprUtilities.getInstance().assertMyLooperIsMainLooper();

            // Check which adapter we think is playing an ad or not to avoid sending a double-close event to the client
            if (HyprMediate.getInstance().mCurrentAdapter == null) {
                HyprMediateLog.d("Delayed finish callback received for " + inAdapter.getClass().getSimpleName());
            } else {
                HyprMediate.getInstance().mCurrentAdapter = null;
                HyprMediate.getInstance().setIsBusy(false);

                if (HyprMediate.getInstance().listener() != null)
                    HyprMediate.getInstance().listener().hyprMediateFinishedDisplaying();

                // Analytics for the finish are recorded only when this call actually ended the
                // current display.
                HyprMediateAnalyticsManager.getInstance().recordAdFinished(null, inAdapter);
            }
        }

        /**
         * Triggered when a {@link HyprMediateAdapter} signals that the user is eligible to receive a reward.
         *
         * @param inAdapter The adapter that signalled the reward.
         */
        @Override
        public void mediateAdapterRewardReceived(@NonNull HyprMediateAdapter inAdapter) {
            HyprUtilities.getInstance().assertMyLooperIsMainLooper();
            HyprMediateReward reward = recordRewardReceived(inAdapter);
            HyprMediateLog.i("Reward received: " + reward.toString());

            if (HyprMediate.getInstance().listener() != null) {
                HyprMediate.getInstance().listener().hyprMediateRewardDelivered(reward);
            }
        }

        /**
         * Triggered when a {@link HyprMediateAdapter} signals that it has started displaying an ad.
         *
         * @param inAdapter The adapter that started the ad playback.
         */
        @Override
        public void mediateStartedDisplaying(@NonNull HyprMediateAdapter inAdapter) {
            HyprUtilities.getInstance().assertMyLooperIsMainLooper();
            if (HyprMediate.getInstance().listener() != null)
                HyprMediate.getInstance().listener().hyprMediateStartedDisplaying();

            HyprMediateAnalyticsManager.getInstance().recordAdStarted(null, inAdapter);
        }
    }

    protected static class GatherAdapterInfo {
        public String _name;
        public double _eCPM;
        public long _adProviderId;
        public String _blacklist;
    }

    /**
     * The instance is created lazily by getInstance and is never reset.
     */
    static HyprMediate HyprMediateSharedInstance = null;
    protected static final int kHYPRMediateSDKVersionNumber = 56;

    protected Application.ActivityLifecycleCallbacks _activityLifecycleCallbacks;
    protected HyprMediateListener _mediateListener;
    protected List<HyprMediateAdapter> _adapters;
    protected Activity mLastActivity;
    boolean wasDisabled;
    private HyprMediateAdapter mCurrentAdapter = null;
    protected boolean _isBusy;

    protected DelegateHandler mDelegateHandler = new DelegateHandler();

    protected HyprMediate() {
    }

    public static synchronized HyprMediate getInstance() {
        if (HyprMediateSharedInstance == null)
            HyprMediateSharedInstance = new HyprMediate();
        return HyprMediateSharedInstance;
    }

    private boolean isTestModeInManifest() {
        boolean testMode = false;
        Context context = HyprMediateHelper.getInstance().mainActivity();
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // A missing meta-data bundle throws here, which is caught below and read as test mode
            // off.
            testMode = ai.metaData.getBoolean("testmode");
        } catch (Exception e) {
            HyprMediateLog.e("Exception parsing value " + e.getMessage());
        }
        return testMode;
    }

    protected List<HyprMediateAdapter> adapters() {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        return _adapters;
    }

    /**
     * Sends initial availability requests to all {@link HyprMediateAdapter} instances configured at
     * runtime.
     *
     * @param completedCallback the callback to allow the handler of the first available adapter
     * @param inCallsite        the callsite of this request (for logging and debugging)
     */
    protected void checkCanShowAd(final AdapterCallback completedCallback, final String inCallsite) {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        HyprMediateAnalyticsManager.getInstance().recordMediateAvailabilityRequested(inCallsite);
        final int adapterCount = adapters() == null ? 0 : adapters().size();

        // At the view cap, or with no adapters, the answer is null right away and no adapter is
        // asked.
        if (HyprUserCapping.atViewLimit() || adapterCount == 0) {
            completedCallback.OnResult(null);
            return;
        }

        // One slot per adapter, by index, all starting UNKNOWN; the callbacks below compare and
        // update these slots by adapterIndex.
        final List<AvailabilityState> availabilityResults = new ArrayList<>(adapterCount);

        for (int i = 0; i < adapterCount; i++) {
            availabilityResults.add(AvailabilityState.MEDIATION_AVAILABILITY_STATE_UNKNOWN);
        }

        final AtomicBoolean hasReturnedAnswer = new AtomicBoolean(false);

        for (int i = 0; i < adapterCount; i++) {
            final int adapterIndex = i;
            final HyprMediateAdapter adapter = adapters().get(i);

            HyprMediateAnalyticsManager.getInstance().recordAvailabilityRequested(null, adapter, inCallsite);

            final AtomicBoolean canShowAdCallbackWasCalled = new AtomicBoolean(false);

            final CanShowAdCallback canShowAdCallback = new CanShowAdCallback() {
                @Override
                public void OnResult(boolean canShowAd) {
                    HyprUtilities.getInstance().assertMyLooperIsMainLooper();
                    // The flag is set on the first call even when canShowAd is false, so a timeout
                    // that fires after a real answer never records a timeout or overrides it; only
                    // a true answer is recorded as an availability response.
                    if (!canShowAdCallbackWasCalled.getAndSet(true) && canShowAd) {
                        HyprMediateAnalyticsManager.getInstance().recordAvailabilityResponseTrue(null, adapter, inCallsite);
                    }

                    // An adapter's slot is written only once and only until an answer has been
                    // delivered, so a late callback or a timeout after a real answer cannot change
                    // the result or call completedCallback a second time.
                    if (AvailabilityState.MEDIATION_AVAILABILITY_STATE_UNKNOWN == availabilityResults.get(adapterIndex) &&
                            !hasReturnedAnswer.get()) {

                        availabilityResults.set(adapterIndex,
                                canShowAd ? AvailabilityState.MEDIATION_AVAILABILITY_STATE_AVAILABLE :
                                        AvailabilityState.MEDIATION_AVAILABILITY_STATE_UNAVAILABLE);

                        HyprMediateLog.d(inCallsite + ": Adapter " +
                                (canShowAd ? "can" : "cannot") + " show an ad: " + adapter);

                        // Answer once the first adapter in order is available or all adapters are unavailable
                        HyprMediateAdapter nextAdapter = null;
                        // Scanning stops at the first AVAILABLE slot, so configuration order
                        // decides the favorite. An UNKNOWN slot ahead of it returns early, because
                        // an earlier adapter might still answer true. For example, with results
                        // [UNKNOWN, AVAILABLE] nothing is delivered yet; with [UNAVAILABLE,
                        // AVAILABLE] the second adapter is chosen.
                        for (int j = 0; j < adapterCount; j++) {
                            final AvailabilityState state = availabilityResults.get(j);
                            if (state == AvailabilityState.MEDIATION_AVAILABILITY_STATE_AVAILABLE) {
                                nextAdapter = adapters().get(j);
                                HyprMediateAnalyticsManager.getInstance().recordMediateAvailabilityResponseTrue(null, nextAdapter, inCallsite);
                                break;
                            } else if (state == AvailabilityState.MEDIATION_AVAILABILITY_STATE_UNKNOWN) {
                                return;
                            }
                        }
                        // This is reached only when a favorite was found or every slot is
                        // UNAVAILABLE; in the latter case nextAdapter stays null.
                        hasReturnedAnswer.set(true);
                        completedCallback.OnResult(nextAdapter);
                    }
                }
            };

            // The adapter's answer is routed through canShowAdCallback so that it and the timeout
            // share the same once-only bookkeeping.
            adapter.canShowAd(new CanShowAdCallback() {
                @Override
                public void OnResult(boolean canShowAd) {
                    HyprUtilities.getInstance().assertMyLooperIsMainLooper();
                    canShowAdCallback.OnResult(canShowAd);
                }
            });

            // Spin up the timer to allow for canShowAd timeouts
            HyprMediateHelper.getInstance().runBlock(new Runnable() {
                @Override
                public void run() {
                    HyprUtilities.getInstance().assertMyLooperIsMainLooper();
                    // The timeout counts as a false answer only if the adapter has not answered,
                    // so a slow adapter cannot hold the whole check open past
                    // canShowAdTimeoutInSeconds.
                    if (!canShowAdCallbackWasCalled.get()) {
                        HyprMediateLog.w(inCallsite + ": Adapter timed out trying to check availability: " + adapter + " according to " + this);
                        JsonObject jsonObject = new JsonObject();
                        jsonObject.addProperty("error_type", "canShowAdError");
                        jsonObject.addProperty("error_title", "canShowAdTimeout");
                        jsonObject.addProperty("error_description", "Adapter did not call canShowAd before timeout expired.");
                        HyprMediateAnalyticsManager.getInstance().recordError(jsonObject, adapter);
                        canShowAdCallback.OnResult(false);
                    }
                }
            }, HyprMediateHelper.getInstance().canShowAdTimeoutInSeconds());

        }
    }

    /**
     * Checks for ad inventory for all configured ad providers.
     * <p>
     * A call to this method triggers calls to the HyprMediateAdapter associated with ad provider's
     * <code>canShowAd</code> method.
     * </p>
     * <p>
     * The first HyprMediateAdapter, in configuration order, that can show an ad is referred to as the "favorite."
     * </p>
     * <p>
     * <b>Note:</b> This request may trigger a check with the HyprMediate server for updated configuration.
     * If the configuration is determined to need updating the SDK will perform that request. The subsequent ad
     * provider availability checks will not take place until the configuration request is completed.
     * In this case, {@link HyprMediateListener#hyprMediateCanShowAd(boolean)} will be triggered
     * once the configuration is complete and the ad provider availabilty has been determined.
     * </p>
     * <p>
     * This is a non-blocking call to your thread.
     * </p>
     * <p>
     * The {@link HyprMediateListener} instance stored in {@link #listener()} will receive a
     * {@link HyprMediateListener#hyprMediateCanShowAd(boolean)} call with <code>true</code> if a
     * favorite adapter was found, otherwise <code>false</code>.
     * </p>
     */
    public void checkInventory() {
        // A call from another thread is posted to the main thread and this call returns without a
        // result; the listener is told later.
        if (!Looper.getMainLooper().equals(Looper.myLooper())) {
            HyprMediateHelper.getInstance().runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    HyprUtilities.getInstance().assertMyLooperIsMainLooper();
                    checkInventory();
                }
            });
            return;
        }

        HyprUtilities.getInstance().assertMyLooperIsMainLooper();

        // No need to record errors here. It's the client's checkInventory that needs to happen.
        if (isDisabled()) {
            if (listener() != null) {
                listener().hyprMediateCanShowAd(false);
            }
            return;
        }

        if (isUnsupportedAndroidOSVersion()) {
            if (listener() != null) {
                listener().hyprMediateCanShowAd(false);
            }
            return;
        }

        if (!hasBeenInitialized()) {
            HyprMediateLog.w("HyprMediate was not initialized before calling canShowAd");
            if (listener() != null) {
                listener().hyprMediateCanShowAd(false);
            }
            return;
        }

        if (isBusy()) {
            HyprMediateLog.w("HyprMediate is busy. Wait for HyprMediate to call your listener before making new calls to HyprMediate.");
            if (listener() != null) {
                listener().hyprMediateCanShowAd(false);
            }
            return;
        }

        // Busy is set before the asynchronous check so that overlapping checkInventory or showAd
        // calls are refused until the answer is delivered.
        setIsBusy(true);
        findFirstAdapterWhichCanShowAd(new AdapterCallback() {
            @Override
            public void OnResult(HyprMediateAdapter firstAvailableAdapter) {
                HyprUtilities.getInstance().assertMyLooperIsMainLooper();
                setIsBusy(false);
                if (listener() != null) {
                    listener().hyprMediateCanShowAd(firstAvailableAdapter != null);
                }
            }
        }, "canShowAd");
    }

    /**
     * Finds the first ad provider to have ad availability, the "favorite".
     */
    protected void findFirstAdapterWhichCanShowAd(final AdapterCallback completedCallback, final String inCallsite) {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        // No ad is displaying while availability is looked up, so an adapter left current by a
        // failed display is dropped; a resume during the lookup then finishes no display.
        mCurrentAdapter = null;

        // Once the refresh time has passed, the configuration and adapters are reloaded before
        // availability is checked, so the check always runs against the current config.
        if (new Date().compareTo(HyprMediateHelper.getInstance().nextAppConfigRefreshTime()) >= 0) {
            // Refresh time has passed, refresh app config (and adapters)
            initialize(
                    HyprMediateHelper.getInstance().mediateAPIKey(),
                    HyprMediateHelper.getInstance().userId(),
                    new InitializeCompletedCallback() {
                        @MainThread
                        @Override
                        public void OnCompleted() {
                            HyprUtilities.getInstance().assertMyLooperIsMainLooper();
                            checkCanShowAd(completedCallback, inCallsite);
                        }
                    }
            );
        } else {
            checkCanShowAd(completedCallback, inCallsite);
        }
    }

    /**
     * Helper method to return the first HyprMarketplace_HyprAdapter instance from _adapters if present.
     *
     * @return HyprMarketplace_HyprAdapter, or null if there is none
     */
    @Nullable
    protected HyprMarketplace_HyprAdapter getHyprMarketplaceAdapter() {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        if (adapters() != null) {
            Iterator<HyprMediateAdapter> iterator = adapters().iterator();
            HyprMediateAdapter adapter;
            while (iterator.hasNext()) {
                adapter = iterator.next();
                if (adapter instanceof HyprMarketplace_HyprAdapter) {
                    return (HyprMarketplace_HyprAdapter) adapter;
                }
            }
        }
        return null;
    }

    /**
     * Logs an invalid adapter failure. Raises an {@link InvalidAdapterException} when running in the
     * debugger, otherwise records the error.
     *
     * @param reason Message to include.
     */
    protected void handleInvalidAdapterFailure(String reason) {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        HyprMediateLog.e(reason);
        // In the debugger this throws out of initializeAdProvider, which stops the current
        // configuration pass; in release the failure is only recorded and the adapter is left out.
        if (HyprMediateHelper.getInstance().isInDebugger()) {
            raiseInvalidAdapterException("Invalid adapter. " + reason);
        } else {
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("error_type", "invalidAdapter");
            jsonObject.addProperty("error_title", "An adapter could not be initialized.");
            jsonObject.addProperty("error_description", reason);
            HyprMediateAnalyticsManager.getInstance().recordError(jsonObject, null);
        }
    }

    protected void handleParameterError(String inReason) {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        HyprMediateLog.e(inReason);

        // In the debugger this throws to the caller; in release it only records the error and
        // validateStringArgument returns false.
        if (HyprMediateHelper.getInstance().isInDebugger()) {
            throw new IllegalArgumentException("Invalid argument. " + inReason);
        } else {
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("error_type", "invalidArgument");
            jsonObject.addProperty("error_title", "The SDK received an invalid argument in Release mode.");
            jsonObject.addProperty("error_description", inReason);
            HyprMediateAnalyticsManager.getInstance().recordError(jsonObject, null);
        }
    }

    protected boolean hasBeenInitialized() {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        // Initialization is judged by the stored user id alone, which is set before the
        // configuration request finishes.
        return HyprMediateHelper.getInstance().userId() != null;
    }

    /**
     * Initializes {@link HyprMediate} and calls
     * {@link #initialize(Activity, String, String, String, HyprMediateListener)} with <code>customInfo</code>
     * set to null.
     *
     * @param mainActivity      The Activity that initialized the SDK. This activity will be propagated to the ad providers.
     * @param mediateAPIKey     The HyprMediate API token. HyprMediate needs this to know which configuration information is needed for this application.
     * @param userId            The user identifier. Some ad providers track and report by this identifier.
     * @param listener          The listener to use for the {@link HyprMediate} and ad network callbacks.
     */
    @MainThread
    public void initialize(final Activity mainActivity,
                           final String mediateAPIKey,
                           final String userId,
                           @Nullable final HyprMediateListener listener) {
        initialize(mainActivity, mediateAPIKey, userId, null, listener);
    }

    /**
     * Initializes {@link HyprMediate} and requests configuration from the HyprMediate REST API.
     * This method needs to be called before any other HyprMediate interface can be used.
     *
     * @param mainActivity      The Activity that initialized the SDK. This activity will be propagated to the ad providers.
     * @param mediateAPIKey     The HyprMediate API token. HyprMediate needs this to know which configuration information is needed for this application.
     * @param userId            The user identifier. Some ad providers track and report by this identifier.
     * @param customInfo        The information the host app wants to have passed to all ad providers.
     * @param listener          The listener to use for the {@link HyprMediate} and ad network callbacks.
     */
    @MainThread
    public void initialize(final Activity mainActivity,
                           final String mediateAPIKey,
                           final String userId,
                           @Nullable final String customInfo,
                           @Nullable final HyprMediateListener listener) {

        // A call from another thread is posted again with the same arguments, so the checks below
        // always run on the main thread.
        if (!Looper.getMainLooper().equals(Looper.myLooper())) {
            HyprMediateHelper.getInstance().runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    initialize(mainActivity, mediateAPIKey, userId, customInfo, listener);
                }
            });
            return;
        }

        if (mainActivity == null) {
            throw new IllegalArgumentException("mainActivity needs to be non null");
        } else {

            // Whether the SDK may throw follows whether the host app is debuggable; this must be
            // set before any check that can throw.
            HyprUtilities.getInstance().setCanThrowException(HyprUtilities.isAppDebuggable(mainActivity));

            HyprUtilities.getInstance().assertMyLooperIsMainLooper();

            HyprMediateHelper.getInstance().setMainActivity(mainActivity);

            // The listener is stored even if the SDK turns out to be disabled, so it can still
            // receive the false answers and errors.
            setListener(listener);

            // No need to record errors here. It's the client's initialize that needs to happen.
            if (isDisabled() || isUnsupportedAndroidOSVersion()) {
                return;
            }

            // Parse the json and set it in the Helper; invalid json is recorded as an error and stored as null
            if (customInfo != null) {
                JsonElement element = null;
                try {
                    element = new JsonParser().parse(customInfo);
                } catch (Exception e) {
                    JsonObject jsonObject = new JsonObject();
                    jsonObject.addProperty("error_type", "initializationError");
                    jsonObject.addProperty("error_title", "customInfo passed to initialize is invalid");
                    jsonObject.addProperty("error_description", "Invalid customInfo json: " + customInfo);
                    HyprMediateAnalyticsManager.getInstance().recordError(jsonObject, null, e);
                }

                HyprMediateHelper.getInstance().setCustomInfo(element);
            }

            if (!validateStringArgument(mediateAPIKey, "HyprMediate.initialize(<main activity>, %s, <user id>, <listener>) mediateAPIKey")) {
                return;
            }
            if (!validateStringArgument(userId, "HyprMediate.initialize(<main activity>, <api key>, %s, <listener>) userId")) {
                return;
            }

            // While a check, a display or another initialization is running, a new initialize is
            // dropped and its listener is still stored.
            if (isBusy()) {
                HyprMediateLog.d("Please wait for all callbacks to be called before re-initializing the SDK");
                return;
            }

            setIsBusy(true);
            initialize(mediateAPIKey, userId, new InitializeCompletedCallback() {
                @MainThread
                @Override
                public void OnCompleted() {
                    HyprUtilities.getInstance().assertMyLooperIsMainLooper();
                    setIsBusy(false);
                    HyprMediateLog.d("HyprMediate initialization complete");
                    if (_mediateListener != null) {
                        if (_mediateListener instanceof HyprMediateListenerWithInit) {
                            ((HyprMediateListenerWithInit) _mediateListener).hyprMediateInitializationComplete();
                        }
                    }
                }
            });
        }
    }

    /**
     * Initializes (and re-initializes) HyprMediate configuration on the main thread.
     *
     * @param mediateAPIKey     The HyprMediate API token. HyprMediate needs this to know which configuration information is needed for this application.
     * @param userId            The identifier of the user for whom to request configuration.
     * @param completedCallback The callback to trigger once the configuration request has been processed.
     */
    @MainThread
    protected void initialize(final String mediateAPIKey, final String userId, final InitializeCompletedCallback completedCallback) {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();

        // Discard any pending assignments. They should not carry over from instance to instance.
        HyprMediateHelper.getInstance().setPendingAssignments(new ArrayList<>());

        // On a re-initialization the GAID was already fetched the first time, so the wait below
        // ends at once. On the first initialization, completion waits until initGaid has called
        // back.
        final AtomicBoolean gaidFetched = new AtomicBoolean(hasBeenInitialized());
        // The lifecycle callbacks, last activity, device id and GAID are set up only before the
        // first user id is stored; hasBeenInitialized turns true at setUserId below.
        if (!hasBeenInitialized()) {
            // Supply the Activity to the helper the first time we initialize
            final Activity activity = HyprMediateHelper.getInstance().mainActivity();
            registerActivityLifecycleCallbacks(activity);
            setLastActivity(activity);
            HyprMediateHelper.getInstance().setDeviceId(Settings.Secure.getString(activity.getContentResolver(), "android_id"));

            HyprMediateHelper.getInstance().initGaid(activity, new Runnable() {
                @Override
                public void run() {
                    HyprUtilities.getInstance().assertMyLooperIsMainLooper();
                    gaidFetched.set(true);
                }
            });
        }

        // Set config information to the helper
        HyprMediateHelper.getInstance().setMediateAPIKey(mediateAPIKey);
        HyprMediateHelper.getInstance().setUserId(userId);

        HyprMediateHelper.getInstance().requestConfiguration(
                mediateAPIKey,
                new HyprMediateHelper.ConfigurationCallback() {
                    @Override
                    public void OnResult(int statusCode, JsonObject appConfig) {
                        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
                        if (appConfig != null) {
                            // If there is no status field, treat it as success
                            boolean isError = false;
                            try {
                                // A missing or non-string status field throws and leaves isError
                                // false, so the response counts as a success.
                                isError = "error".equals(appConfig.getAsJsonPrimitive("status").getAsString());
                            } catch (RuntimeException e) {
                                // Swallow this exception. It means the status field is missing.
                            }

                            if (isError) {
                                try {
                                    HyprMediateHelper.getInstance().recordError("configurationError", "Configuration failed to load. Please check your API token.", appConfig.getAsJsonPrimitive("message").getAsString());
                                } catch (Exception e) {
                                    HyprMediateHelper.getInstance().recordError("configurationError", "Configuration failed to load. Please check your API token.", "Unknown error");
                                }
                            } else {
                                // Get the test mode flag before things have been moved around
                                boolean previousTestMode = HyprMediateHelper.getInstance().testModeEnabled();

                                HyprMediateHelper.getInstance().validateRootConfiguration(appConfig);

                                // The manifest "testmode" flag is applied after the server
                                // configuration, so it can force test mode on but never turn it
                                // off.
                                if (isTestModeInManifest()) {
                                    HyprMediateLog.d("Test mode in meta file");
                                    HyprMediateHelper.getInstance().setTestModeEnabled(true);
                                }

                                HyprMediateHelper.getInstance().validateVirtualCurrency("virtualCurrency", appConfig);

                                HyprMediateHelper.getInstance().validateAnalytics("analyticsConfiguration", appConfig);

                                HyprMediateHelper.getInstance().validateErrorReporting("errorReportingConfiguration", appConfig);

                                JsonArray adProviders = HyprMediateHelper.getInstance().arrayOfSections(appConfig, "adProviderConfigurations");

                                if (adProviders != null) {
                                    // Only create adapters if the configuration passed validation
                                    if (HyprMediateHelper.getInstance().validationErrors().isEmpty()) {
                                        HyprMediateHelper.getInstance().flushPendingAssignments();

                                        // Test mode is logged on the first successful
                                        // configuration or when the flag has changed.
                                        if (HyprMediateHelper.getInstance().appConfig() == null || HyprMediateHelper.getInstance().testModeEnabled() != previousTestMode) {
                                            logTestMode();
                                        }

                                        // There are no validation errors, so we can create adapters at this point
                                        setAdapters(new ArrayList<HyprMediateAdapter>());
                                        final int count = adProviders.size();

                                        for (int i = 0; i < count; i++) {
                                            HyprMediateAdapter adapter = initializeAdProvider(adProviders.get(i).getAsJsonObject());
                                            if (adapter != null) {
                                                // Pending assignments are flushed after each adapter
                                                // so that a later provider's failed validation
                                                // cannot discard an earlier provider's values.
                                                HyprMediateHelper.getInstance().flushPendingAssignments();
                                                adapters().add(adapter);
                                            } else {
                                                // Report any pending validation errors
                                                HyprMediateHelper.getInstance().reportPendingValidationErrorsForAppConfig(appConfig);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        if (appConfig != null) {
                            // The config is stored only when there are no validation errors. With
                            // errors and status 406, test mode is turned on and the SDK marks
                            // itself disabled, so from then on every public call returns early.
                            if (HyprMediateHelper.getInstance().validationErrors().isEmpty()) {
                                HyprMediateHelper.getInstance().setAppConfig(appConfig);
                            } else {
                                if (statusCode == 406) {
                                    HyprMediateHelper.getInstance().setTestModeEnabled(true);
                                    wasDisabled = true;
                                }
                                HyprMediateHelper.getInstance().reportPendingValidationErrorsForAppConfig(appConfig);
                            }
                        }

                        // Use runnable so we can check and wait for the gaid to come back
                        new Runnable() {
                            @Override
                            public void run() {
                                if (gaidFetched.get()) {
                                    // We need to wrap up the request and process the results
                                    HyprMediateHelper.getInstance().setNextAppConfigRefreshTime(new Date(new Date().getTime() + TimeUnit.SECONDS.toMillis(HyprMediateHelper.getInstance().appConfigRefreshInterval())));
                                    completedCallback.OnCompleted();
                                } else {
                                    // Wait some time then check again.
                                    HyprMediateHelper.getInstance().runBlock(this, 1.0);
                                }
                            }
                        }.run();

                    }
                });
    }

    /**
     * Validates an ad provider configuration and reuses or creates the matching adapter.
     *
     * @param config JsonObject of the required information to initialize an adapter
     * @return The initialized adapter, or null if it could not be initialized
     */
    protected HyprMediateAdapter initializeAdProvider(JsonObject config) {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        final GatherAdapterInfo validatedInfo = new GatherAdapterInfo();
        boolean validConfig = HyprMediateHelper.getInstance().applyToDestinationNonEmptyString(new HyprMediateHelper.AssignString() {
            @Override
            public void apply() {
                HyprUtilities.getInstance().assertMyLooperIsMainLooper();
                validatedInfo._name = _value;
            }
        }, config, "providerName");

        // If we are rounding up, any positive value will work.
        // But if we *aren't* rounding up, the eCPM must be at least (min * 1000) / exchange rate
        final double computedMin = HyprMediateHelper.getInstance().virtualCurrencyRoundUp() ? 0.0 :
                (HyprMediateHelper.getInstance().virtualCurrencyRewardMin() * 1000.0) / HyprMediateHelper.getInstance().virtualCurrencyExchangeRate();

        // The && chain stops at the first failing field, so later fields are not validated or
        // queued for assignment.
        validConfig = validConfig && HyprMediateHelper.getInstance().applyToDestinationDouble(new HyprMediateHelper.AssignDouble() {
            @Override
            public void apply() {
                HyprUtilities.getInstance().assertMyLooperIsMainLooper();
                validatedInfo._eCPM = _value;
            }
        }, config, "eCPM", computedMin, Double.MAX_VALUE);

        validConfig = validConfig && HyprMediateHelper.getInstance().applyToDestinationLong(new HyprMediateHelper.AssignLong() {
            @Override
            public void apply() {
                HyprUtilities.getInstance().assertMyLooperIsMainLooper();
                validatedInfo._adProviderId = _value;
            }
        }, config, "providerID");

        validConfig = validConfig && HyprMediateHelper.getInstance().applyToDestinationNonEmptyString(new HyprMediateHelper.AssignString() {
            @Override
            public void apply() {
                HyprUtilities.getInstance().assertMyLooperIsMainLooper();
                validatedInfo._blacklist = _value;
            }
        }, config, "sdkBlacklistRegex");

        if (!validConfig) {
            return null;
        }

        // Make all the assignments. Everything validated
        HyprMediateHelper.getInstance().flushPendingAssignments();

        // Spaces are removed so that the name can serve as the adapter class prefix and as the
        // adapterInfos key.
        validatedInfo._name = validatedInfo._name.replace(" ", ""); // remove spaces
        HyprMediateAdapter currentAdapter = null;

        if (HyprMediateHelper.getInstance().customInfo() != null) {
            config.add("custom_info", HyprMediateHelper.getInstance().customInfo());
        }

        // If we have an adapter for validatedInfo._name
        if (HyprMediateHelper.getInstance().adapterInfos() != null &&
                HyprMediateHelper.getInstance().adapterInfos().get(validatedInfo._name) != null) {
            HyprMediateLog.d("Reusing adapter for " + validatedInfo._name);
            HyprMediateAdapterInfo info = HyprMediateHelper.getInstance().adapterInfos().get(validatedInfo._name);
            currentAdapter = info.adapter();
            // Only the HyprMarketplace adapter is re-initialized; other adapters only get their eCPM updated.
            if (!isBlacklisted(validatedInfo._blacklist, currentAdapter)) {
                if (currentAdapter instanceof HyprMarketplace_HyprAdapter) {
                    // init may return null; in that case the stored info is not updated and the
                    // adapter is left out of the list.
                    currentAdapter = currentAdapter.init(HyprMediateHelper.getInstance().mainActivity(), config, HyprMediateHelper.getInstance().userId(), mDelegateHandler);
                    if (currentAdapter != null) {
                        // Update the config and other settings
                        updateInfo(config, validatedInfo, info);
                    }
                } else {
                    // Other reused adapters are not re-initialized; only their eCPM is updated, so
                    // a changed configuration or provider id is not stored for them.
                    info.setECPM(validatedInfo._eCPM);
                }
            } else {
                // Black listed
                currentAdapter = null;
            }
        } else {
            HyprMediateLog.d("Initializing adapter for " + validatedInfo._name);
            // For example, the provider name "Hypr Marketplace" becomes "HyprMarketplace" and
            // loads com.draratix.mediate.HyprMarketplace_HyprAdapter by reflection.
            final String className = validatedInfo._name + "_HyprAdapter";

            try {
                Class<?> clazz = Class.forName("com.draratix.mediate." + className);
                Object object = clazz.newInstance();
                // Only adapters that declare Adapter API version 2 are accepted; any other value
                // is reported as unsupported.
                if (object instanceof HyprMediateAdapter && 2 == ((HyprMediateAdapter) object).requiredAdapterAPIVersion()) {
                    currentAdapter = (HyprMediateAdapter) object;
                    // Initialize
                    if (isBlacklisted(validatedInfo._blacklist, currentAdapter)) {
                        currentAdapter = null;
                    } else {
                        currentAdapter = currentAdapter.init(HyprMediateHelper.getInstance().mainActivity(), config, HyprMediateHelper.getInstance().userId(), mDelegateHandler);
                        if (currentAdapter != null) {
                            // Set the config properties
                            HyprMediateAdapterInfo info = new HyprMediateAdapterInfo();
                            // The info holds the instance that was created, not the value returned
                            // by init.
                            info.setAdapter((HyprMediateAdapter) object);
                            updateInfo(config, validatedInfo, info);
                        }
                    }
                } else {
                    if (object instanceof HyprMediateAdapter) {
                        int requiredVersion = ((HyprMediateAdapter) object).requiredAdapterAPIVersion();
                        handleInvalidAdapterFailure("Adapter " + className + " version " + ((HyprMediateAdapter) object).version() + " is unsupported. It expected hyprMediate Android SDK Adapter API version " + requiredVersion + ", but this SDK version " + version() + " has Adapter API version 2. Visit our website to download the latest hyprMediate Android SDK and ad provider adapters.");
                    } else {
                        handleInvalidAdapterFailure(object + ", an instance of " + className + ", does not implement the HYPRMediateAdapter interface. Visit our website to download the latest hyprMediate Android SDK and ad provider adapters.");
                    }
                }
            } catch (ClassNotFoundException e) {
                handleInvalidAdapterFailure("Adapter " + className + " is unavailable. Please follow the 'Adding Ad Providers' documentation to setup the ad provider in your project.");
            } catch (IllegalAccessException e) {
                handleInvalidAdapterFailure("Adapter " + className + " must have a default constructor and must be a non-abstract class.");
            } catch (InstantiationException | ExceptionInInitializerError | SecurityException e) {
                handleInvalidAdapterFailure("Exception thrown when instantiating " + className + ": " + e.getMessage());
            }
        }

        return currentAdapter;
    }

    /**
     * Determine if the specified adapter is blacklisted (needs upgrading) using the specified regular expresion pattern (<code>matchingPattern</code>).
     *
     * @param matchingPattern The regex for identifying only versions to disable. It is searched for in "<adapter version>|<ad provider sdk version>".
     * @param adapter         The adapter to check.
     * @return True if there is a match (the adapter is blacklisted.)
     */
    protected boolean isBlacklisted(String matchingPattern, HyprMediateAdapter adapter) {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        return isBlacklisted(matchingPattern, HyprMediateHelper.getInstance().adapterName(adapter), adapter.version(), adapter.adProviderSdkVersion());
    }

    /**
     * Determine if the specified adapter is blacklisted (needs upgrading) using the specified regular expresion pattern (<code>matchingPattern</code>).
     *
     * @param matchingPattern    The regex for identifying only versions to disable. It is searched for in "<adapter version>|<ad provider sdk version>".
     * @param adapterName        The name of the ad provider adapter
     * @param version            The version of the ad provider adapter
     * @param adProviderSdkVersion The version of the ad provider SDK
     * @return True if there is a match or the regex is invalid (the adapter is blacklisted.)
     */
    protected boolean isBlacklisted(String matchingPattern, String adapterName, int version, String adProviderSdkVersion) {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        Pattern pattern;
        try {
            // An invalid regex counts as blacklisted and is added to the validation errors, which
            // stops this config from being stored.
            pattern = Pattern.compile(matchingPattern);
        } catch (IllegalArgumentException e) {
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("error_type", "configurationError");
            jsonObject.addProperty("error_title", "Blacklisted versions regex for " + adapterName + " is invalid");
            jsonObject.addProperty("error_description", "Unable to create an Pattern instance from sdkBlacklistRegex value " + matchingPattern);
            // add this to the config validation errors
            HyprMediateHelper.getInstance().validationErrors().add(jsonObject);
            return true;
        }

        // The pattern is searched, not fully matched, against "<adapter version>|<sdk version>",
        // for example "3|7.2.1", so a pattern such as "^3\|" disables adapter version 3.
        boolean isMatch = pattern.matcher(version + "|" + adProviderSdkVersion).find();
        if (isMatch) {
            HyprMediateLog.e(adapterName + " is an outdated adapter. Visit our website to find the latest HyprMediate Android SDK and ad provider adapters.");
            // In a debuggable app a blacklisted adapter throws instead of being silently skipped.
            if (HyprUtilities.getInstance().getCanThrowException()) {
                raiseInvalidAdapterException(adapterName + " is an outdated adapter. Visit our website to find the latest HyprMediate Android SDK and ad provider adapters.");
            }
        }
        return isMatch;
    }

    protected boolean isBusy() {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        return _isBusy;
    }

    protected boolean isDisabled() {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        return wasDisabled;
    }

    protected boolean isUnsupportedAndroidOSVersion() {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        boolean isUnsupportedAndroidOSVersion =
                (Build.VERSION.SDK_INT <
                        Build.VERSION_CODES.JELLY_BEAN);
        if (isUnsupportedAndroidOSVersion) {
            HyprMediateLog.e("HyprMediate requires Android OS version 4.1 or newer. SDK disabled.");
        }
        return isUnsupportedAndroidOSVersion;
    }

    protected Activity lastActivity() {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        return mLastActivity;
    }

    @Nullable
    protected HyprMediateListener listener() {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        return _mediateListener;
    }

    /**
     * Logs an informational message indicating if the application is running in test mode, as defined by
     * HyprMediate.
     */
    protected void logTestMode() {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        String message = "Mediate is not in test mode.";
        if (HyprMediateHelper.getInstance().testModeEnabled()) {
            message = "Mediate is in test mode.";
        }
        HyprMediateLog.i(message);
    }

    protected void onPause(Activity activity) {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        if (adapters() != null) {
            for (HyprMediateAdapter adapter : adapters()) {
                adapter.onPause(activity);
            }
        }
    }

    protected void onResume(Activity activity) {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        if (adapters() != null) {
            for (HyprMediateAdapter adapter : adapters()) {
                adapter.onResume(activity);
            }
        }
    }

    /**
     * Throws an {@link InvalidAdapterException}.
     *
     * @param reason Message to include in the thrown exception.
     */
    protected void raiseInvalidAdapterException(String reason) {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        throw new InvalidAdapterException(reason);
    }

    /**
     * Awards virtual currency to the client based on the eCPM of the {@link HyprMediateAdapter}.
     * Note that the awarded amount of virtual currency is also bounded by the minimum/maximum
     * reward amount as specified in the server configuration.
     *
     * @param adapter The adapter that triggered the reward request
     * @return The effective reward
     */
    protected HyprMediateReward recordRewardReceived(@NonNull HyprMediateAdapter adapter) {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        String adapterName = HyprMediateHelper.getInstance().adapterName(adapter);
        // This assumes a stored info exists for the adapter's name, as updateInfo ensures for
        // every adapter in the list.
        HyprMediateAdapterInfo adapterInfo = HyprMediateHelper.getInstance().adapterInfos().get(adapterName);

        JsonObject rewardJson = new JsonObject();

        // The cast truncates toward zero before the clamp to the minimum and maximum. For example,
        // with eCPM 12.5 and rate 100, 12.5 * 100 / 1000 = 1.25 becomes 1, and a minimum of 2
        // raises the reward to 2.
        long computedAward = (long) (adapterInfo.eCPM() * HyprMediateHelper.getInstance().virtualCurrencyExchangeRate() / 1000.0);
        long minAward = HyprMediateHelper.getInstance().virtualCurrencyRewardMin();
        long maxAward = (HyprMediateHelper.getInstance().virtualCurrencyRewardMax() != null) ?
                (long) HyprMediateHelper.getInstance().virtualCurrencyRewardMax() : Long.MAX_VALUE;
        HyprMediateReward reward = new HyprMediateReward(HyprMediateHelper.getInstance().virtualCurrencyName(), Math.max(minAward, Math.min(maxAward, computedAward)));

        rewardJson.addProperty("ad_provider_eCPM", adapterInfo.eCPM());
        rewardJson.addProperty("virtual_currency_exchange_rate", HyprMediateHelper.getInstance().virtualCurrencyExchangeRate());
        rewardJson.addProperty("virtual_currency_awarded", reward.virtualCurrencyAmount());
        rewardJson.addProperty("virtual_currency_name", HyprMediateHelper.getInstance().virtualCurrencyName());
        rewardJson.addProperty("virtual_currency_reward_max", HyprMediateHelper.getInstance().virtualCurrencyRewardMax());
        rewardJson.addProperty("virtual_currency_reward_min", HyprMediateHelper.getInstance().virtualCurrencyRewardMin());
        rewardJson.addProperty("virtual_currency_round_up", HyprMediateHelper.getInstance().virtualCurrencyRoundUp());

        HyprMediateAnalyticsManager.getInstance().recordRewardDelivered(rewardJson, adapter);

        return reward;
    }

    /**
     * Registers for callbacks as Activity lifecycle events occur.
     *
     * @param activity The Activity whose Application receives the callbacks.
     */
    protected void registerActivityLifecycleCallbacks(Activity activity) {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        _activityLifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                HyprUtilities.getInstance().assertMyLooperIsMainLooper();
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                HyprUtilities.getInstance().assertMyLooperIsMainLooper();
            }

            @Override
            public void onActivityPaused(Activity activity) {
                HyprUtilities.getInstance().assertMyLooperIsMainLooper();

                // Ignore pause calls from activities that aren't the registered activity.
                if (HyprMediateHelper.getInstance().mainActivity() == activity) {
                    onPause(activity);
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {
                HyprUtilities.getInstance().assertMyLooperIsMainLooper();
                // Every resumed activity becomes the last activity; showAd compares it with the
                // main activity to detect the wrong-activity case.
                setLastActivity(activity);

                // Ignore resume calls from activities that aren't the registered activity.
                if (HyprMediateHelper.getInstance().mainActivity() == activity) {
                    onResume(activity);

                    // Send finished displaying if the SDK is still busy with an adapter,
                    // after the onResume() calls have gone through to the adapters.
                    if (isBusy() && HyprMediate.getInstance().mCurrentAdapter != null) {
                        mDelegateHandler.mediateAdapterFinishedDisplaying(HyprMediate.getInstance().mCurrentAdapter);
                    }
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                HyprUtilities.getInstance().assertMyLooperIsMainLooper();

            }

            @Override
            public void onActivityStarted(Activity activity) {
                HyprUtilities.getInstance().assertMyLooperIsMainLooper();

            }

            @Override
            public void onActivityStopped(Activity activity) {
                HyprUtilities.getInstance().assertMyLooperIsMainLooper();

            }
        };

        activity.getApplication().registerActivityLifecycleCallbacks(_activityLifecycleCallbacks);
    }

    protected void setAdapters(ArrayList<HyprMediateAdapter> adapters) {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        _adapters = adapters;
    }

    protected void setIsBusy(boolean isBusy) {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        _isBusy = isBusy;
        HyprMediateLog.d("isBusy set to " + isBusy);
    }

    protected void setLastActivity(Activity activity) {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        mLastActivity = activity;
    }

    /**
     * Sets the listener for application and HyprMediate lifecycle.
     * This call can be made at any time. This does not need to be set via
     * {@link #initialize(Activity, String, String, HyprMediateListener)}.
     *
     * @param listener The listener to receive application and HyprMediate lifecycle events.
     */
    @MainThread
    public void setListener(@Nullable final HyprMediateListener listener) {
        if (!Looper.getMainLooper().equals(Looper.myLooper())) {
            HyprMediateHelper.getInstance().runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    setListener(listener);
                }
            });
            return;
        }

        HyprUtilities.getInstance().assertMyLooperIsMainLooper();

        _mediateListener = listener;
    }

    /**
     * Sets the user identifier. This call can be made at any time after initialization.
     * Calls to this method are proxied into the {@link HyprMediateAdapter} layer.
     *
     * @param userId The client's user identifier for use in
     *               {@link HyprMediateAdapter#setUserId(String)}.
     */
    public void setUserId(final String userId) {
        if (!Looper.getMainLooper().equals(Looper.myLooper())) {
            HyprMediateHelper.getInstance().runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    HyprUtilities.getInstance().assertMyLooperIsMainLooper();
                    setUserId(userId);
                }
            });
            return;
        }

        HyprUtilities.getInstance().assertMyLooperIsMainLooper();

        // No need to record errors here. It's the client's setUserId that needs to happen.
        if (isDisabled()) {
            return;
        }

        if (isUnsupportedAndroidOSVersion()) {
            return;
        }

        if (!hasBeenInitialized()) {
            HyprMediateLog.e("HyprMediate was not initialized before calling setUserId");
            return;
        }

        // An empty or null id is rejected, so the adapters keep the previous user id.
        if (!validateStringArgument(userId, "HyprMediate.setUserId(%s) userId"))
            return;

        HyprMediateHelper.getInstance().setUserId(userId);

        if (adapters() != null) {
            for (HyprMediateAdapter adapter : adapters()) {
                adapter.setUserId(userId);
            }
        }
    }

    /**
     * Displays an ad. Prior to calling this method, your code should make a request to
     * {@link #checkInventory()} to ensure an ad is ready
     * prior to calling this method.

     * <p>If no ads are ready HyprMediate will return an error to {@link HyprMediateListener#hyprMediateErrorOccurred(HyprMediateError)}.</p>
     */
    public void showAd() {
        if (!Looper.getMainLooper().equals(Looper.myLooper())) {
            HyprMediateHelper.getInstance().runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    HyprUtilities.getInstance().assertMyLooperIsMainLooper();
                    showAd();
                }
            });
            return;
        }

        HyprUtilities.getInstance().assertMyLooperIsMainLooper();

        // No need to record errors here. The errors are reported to the client's listener.
        String errorDescription;
        if (isDisabled()) {
            errorDescription = "The SDK is disabled";
            if (listener() != null) {
                listener().hyprMediateErrorOccurred(new HyprMediateError(HyprMediateError.ErrorType.AD_ERROR, HyprMediateError.ErrorType.AD_ERROR.toString(), errorDescription));
            }
            return;
        }

        if (isUnsupportedAndroidOSVersion()) {
            errorDescription = "HyprMediate requires Android OS version 4.1 or newer. SDK disabled.";
            if (listener() != null) {
                listener().hyprMediateErrorOccurred(new HyprMediateError(HyprMediateError.ErrorType.AD_ERROR, HyprMediateError.ErrorType.AD_ERROR.toString(), errorDescription));
            }
            return;
        }

        if (!hasBeenInitialized()) {
            errorDescription = "The SDK has not been initialized";
            if (listener() != null) {
                listener().hyprMediateErrorOccurred(new HyprMediateError(HyprMediateError.ErrorType.AD_ERROR, HyprMediateError.ErrorType.AD_ERROR.toString(), errorDescription));
            }
            return;
        }

        if (isBusy()) {
            errorDescription = "HyprMediate is busy. Wait for HyprMediate to call your listener before making new calls to HyprMediate.";
            if (listener() != null) {
                listener().hyprMediateErrorOccurred(new HyprMediateError(HyprMediateError.ErrorType.AD_ERROR, HyprMediateError.ErrorType.AD_ERROR.toString(), errorDescription));
            }
            return;
        }
        // Busy stays set until the display ends through the finish or failure callbacks, or until
        // no adapter is found below.
        setIsBusy(true);

        // Record an error if the ad is shown from an Activity other than the one Mediate was initialized with.
        if (lastActivity() != HyprMediateHelper.getInstance().mainActivity()) {
            errorDescription = "Show ad was called from an activity different from the activity used to initialize mediation.  This may cause undesired behavior with ad providers.  Please use the same activity for initialization and showing ads.";
            errorDescription += "\n\tThe registered activity is " + HyprMediateHelper.getInstance().mainActivity().getClass().getSimpleName();
            errorDescription += "\n\tThe calling activity is " + lastActivity().getClass().getSimpleName();
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("error_type", "wrongActivity");
            jsonObject.addProperty("error_title", "showAd called from wrong Activity");
            jsonObject.addProperty("error_description", errorDescription);
            HyprMediateAnalyticsManager.getInstance().recordError(jsonObject, null);
        }

        // Show the ad
        findFirstAdapterWhichCanShowAd(new AdapterCallback() {
            @Override
            public void OnResult(final HyprMediateAdapter firstAvailableAdapter) {
                HyprUtilities.getInstance().assertMyLooperIsMainLooper();
                if (firstAvailableAdapter != null) {
                    HyprMediateLog.i(firstAvailableAdapter.getClass().getSimpleName() + " is showing an ad");

                    // The view is counted before the adapter shows the ad, so HyprUserCapping
                    // limits displays that were attempted.
                    HyprUserCapping.incrementTodaysViewCount();
                    HyprMediateAnalyticsManager.getInstance().recordAdDisplayed(null, firstAvailableAdapter);

                    // This is set before showAd, because a synchronous finish callback from the
                    // adapter must find it to end the display.
                    HyprMediate.getInstance().mCurrentAdapter = firstAvailableAdapter;
                    firstAvailableAdapter.showAd(HyprMediateHelper.getInstance().mainActivity());
                } else {
                    setIsBusy(false);
                    if (listener() != null) {
                        listener().hyprMediateErrorOccurred(new HyprMediateError(HyprMediateError.ErrorType.AD_ERROR, HyprMediateError.ErrorType.AD_ERROR.toString(), "No ad available."));
                    }
                }

            }
        }, "showAd");
    }

    /**
     * The HyprMediate SDK version number.
     *
     * @return HyprMediate SDK version number.
     */
    public int version() {
        return kHYPRMediateSDKVersionNumber;
    }

    protected void updateInfo(JsonObject config,
                              GatherAdapterInfo newInfo,
                              HyprMediateAdapterInfo currentInfo) {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        currentInfo.setConfiguration(config);
        currentInfo.setECPM(newInfo._eCPM);
        currentInfo.setAdProviderId(newInfo._adProviderId);
        // lazy initialization
        if (HyprMediateHelper.getInstance().adapterInfos() == null) {
            HyprMediateHelper.getInstance().setAdapterInfos(new HashMap<String, HyprMediateAdapterInfo>());
        }
        HyprMediateHelper.getInstance().adapterInfos().put(newInfo._name, currentInfo);
    }

    /**
     * Validates String arguments passed to HyprMediate
     *
     * @param value  The string to validate
     * @param inName The name of the argument for logging
     */
    protected boolean validateStringArgument(String value, String inName) {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        if (value == null) {
            // inName is a format string whose %s is replaced by the bad value, for example
            // "HyprMediate.setUserId(null) userId is a required argument."
            handleParameterError(String.format("%s is a required argument.", String.format(inName, "null")));
            return false;
        }
        if (value.isEmpty()) {
            handleParameterError(String.format("%s must be a non empty string.", String.format(inName, "\"\"")));
            return false;
        }
        return true;
    }

    /**
     * Called once a configuration request has been processed.
     */
    interface InitializeCompletedCallback {
        @MainThread
        void OnCompleted();
    }
}
