/*
 * Wraps the AdColony SDK as an AdProvider that serves only interstitial ads, holding at most one
 * loaded interstitial in mInterstitialAd. Callers create the shared instance through init, which
 * registers lifecycle callbacks on the application. The SDK is configured only after the
 * configured host activity is created or resumed and setUserProfile has supplied an account id.
 * From then on requestAds reloads an interstitial whenever the slot is empty or expired, and
 * showing, cancelling, expiry and closing empty the slot. SDK events are forwarded to the
 * AdStateListener, tagged with the provider name and the INTERSTITIAL type name.
 */
package com.quabelia.msports.sdk.ads.adcolony;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.adcolony.sdk.AdColony;
import com.adcolony.sdk.AdColonyAdOptions;
import com.adcolony.sdk.AdColonyAppOptions;
import com.adcolony.sdk.AdColonyInterstitial;
import com.adcolony.sdk.AdColonyInterstitialListener;
import com.adcolony.sdk.AdColonyReward;
import com.adcolony.sdk.AdColonyUserMetadata;
import com.adcolony.sdk.AdColonyZone;
import com.dorvolin.sdk.core.BootstrapConfig;
import com.dorvolin.sdk.core.CoreUtils;
import com.dorvolin.sdk.core.UserProfile;
import com.quabelia.msports.sdk.ads.AdManager;
import com.quabelia.msports.sdk.ads.AdProvider;

public class AdcolonySdkManager implements AdProvider
{
    private final static String TAG = "AdcolonySdkManager";
    private static final String NAME = "Adcolony";

    /**
     * Null until init succeeds, so getInstance returns null before that; each successful init
     * replaces it with a new manager.
     */
    private static AdcolonySdkManager mInstance = null;

    private final AdManager.AdStateListener mListener;
    private final BootstrapConfig.AdConfig.ProviderConfig mConfig;
    /**
     * Set true only once initAdcolony gets past its app-options check and is never reset; until
     * then requestAds returns without requesting.
     */
    private boolean mAdcolonyInited = false;
    private AdColonyInterstitial mInterstitialAd = null;
    private AdColonyReward mRewardAd = null;
    private AdColonyAppOptions mAppOptions;
    /**
     * Filled field by field by setUserProfile and attached to every interstitial request, so
     * values from earlier profiles remain until overwritten.
     */
    private AdColonyUserMetadata mUserMetadata = new AdColonyUserMetadata();


    private AdcolonySdkManager(Activity activity, AdManager.AdStateListener callback, BootstrapConfig.AdConfig.ProviderConfig config)
    {
        mListener = callback;
        mConfig = config;
        // Only hooks the lifecycle here; the SDK itself is configured later, from the host
        // activity's callbacks.
        registerActivityListener(activity, config);
    }

    public static AdcolonySdkManager getInstance()
    {
        return mInstance;
    }

    /**
     * A null config logs a warning, returns false and leaves any previous instance in place.
     */
    public static boolean init(BootstrapConfig.AdConfig.ProviderConfig config, Activity activity, AdManager.AdStateListener callback)
    {
        if (config != null)
        {
            mInstance = new AdcolonySdkManager(activity, callback, config);
            return true;
        } else {
            CoreUtils.logWarn(TAG, "Config is missing, not using this ad provider");
        }
        return false;
    }

    @Override
    public boolean isAdAvailable(AdManager.AD_TYPE type, Activity activity)
    {
        boolean ret = false;
        CoreUtils.logDebug(TAG, "isAdAvailable: " + type+" " + mInterstitialAd +" " + mRewardAd);
        // Only INTERSTITIAL is handled; any other type returns false with no side effects.
        switch (type)
        {
            case INTERSTITIAL:
                if (mInterstitialAd != null && !mInterstitialAd.isExpired())
                {
                    ret = true;
                } else {
                    mInterstitialAd = null;
                    requestAds();
                }
                break;
        }
        return ret;
    }

    @Override
    public boolean displayAd(AdManager.AD_TYPE type, Activity activity)
    {
        boolean ret = false;
        CoreUtils.logDebug(TAG, "displayAd: " + type);
        switch (type)
        {
            case INTERSTITIAL:
                // Unlike isAdAvailable, this does not check isExpired before showing.
                if (mInterstitialAd != null)
                {
                    ret = true;
                    mInterstitialAd.show();
                    // The slot is cleared right after show so the same ad is not shown twice, and
                    // requestAds then sees an empty slot and loads the next ad.
                    mInterstitialAd = null;
                    requestAds();
                }
                break;
        }
        return ret;
    }

    @Override
    public void cancelAd(AdManager.AD_TYPE type)
    {
        CoreUtils.logDebug(TAG, "cancelAd: " + type);
        switch (type)
        {
            case INTERSTITIAL:
                if (mInterstitialAd != null)
                {
                    mInterstitialAd.cancel();
                    mInterstitialAd = null;
                    requestAds();
                }
                break;
        }
    }

    @Override
    public void setUserProfile(UserProfile userProfile)
    {
        CoreUtils.logDebug(TAG, "setUserProfile: "+userProfile);
        if (userProfile != null)
        {
            if (userProfile.accountId != null)
            {
                // Each profile with an account id builds fresh app options whose user id is the
                // SHA-1 of the id string; these options are what let initAdcolony proceed on the
                // next host create or resume.
                mAppOptions = new AdColonyAppOptions();
                mAppOptions.setUserID(CoreUtils.sha1(userProfile.accountId.toString()));
            }
            if (userProfile.age != null)
            {
                mUserMetadata.setUserAge(userProfile.age);
            }
            // UNKNOWN leaves any earlier gender in place; every other value that is not FEMALE is
            // sent as "male".
            if (userProfile.gender != UserProfile.GENDER.UNKNOWN)
            {
                mUserMetadata.setUserGender(userProfile.gender == UserProfile.GENDER.FEMALE ? "female" : "male");
            }
        }
    }

    @Override
    public String getName()
    {
        return NAME;
    }

    // The SDK is only configured once the app options (user id) are known
    private void initAdcolony(Activity activity, BootstrapConfig.AdConfig.ProviderConfig config)
    {
        CoreUtils.logDebug(TAG, "initAdcolony");
        // Returning here leaves mAdcolonyInited false, so the next host onActivityResumed tries
        // again.
        if (mAppOptions == null)
        {
            CoreUtils.logDebug(TAG, "UserProfile is not set yet");
            return;
        }
        mAdcolonyInited = true;

        // onActivityCreated calls this without checking mAdcolonyInited, so a re-created host
        // activity configures the SDK again with the current options.
        AdColony.configure(activity, mAppOptions, config.key, config.secret);
        requestAds();
    }

    private void requestAds()
    {
        CoreUtils.logDebug(TAG, "requestAds");
        if (!mAdcolonyInited)
        {
            CoreUtils.logDebug(TAG, "SDK not initialized yet");
            return;
        }
        // Requests only when nothing usable is held, so calls made while a valid ad is stored do
        // not replace it.
        if (mInterstitialAd == null || mInterstitialAd.isExpired())
        {
            mInterstitialAd = null;
            CoreUtils.logDebug(TAG, "requestAds: "+mUserMetadata.getUserGender()+" "+mUserMetadata.getUserAge());

            AdColonyAdOptions options = new AdColonyAdOptions().setUserMetadata(mUserMetadata);
            AdColony.requestInterstitial(mConfig.secret, mInterstitialListener, options);
        } else {
            CoreUtils.logDebug(TAG, "Ad is already available");
        }
    }

    private final AdColonyInterstitialListener mInterstitialListener = new AdColonyInterstitialListener()
    {
        @Override
        public void onRequestFilled(AdColonyInterstitial ad)
        {
            CoreUtils.logDebug(TAG, "onRequestFilled: "+ad);
            // The filled ad replaces whatever the slot held; the fill is also reported as an
            // event.
            mInterstitialAd = ad;
            mListener.onAdEvent(getName(), AdManager.AD_TYPE.INTERSTITIAL.name(), "RequestFilled");
        }

        @Override
        public void onRequestNotFilled(AdColonyZone zone)
        {
            CoreUtils.logDebug(TAG, "onRequestNotFilled: "+zone);
            // The slot is left as it was; a later isAdAvailable call or host resume triggers the
            // next request.
            mListener.onAdEvent(getName(), AdManager.AD_TYPE.INTERSTITIAL.name(), "RequestNotFilled");
        }

        @Override
        public void onOpened(AdColonyInterstitial ad)
        {
            CoreUtils.logDebug(TAG, "onOpened: "+ad);
            mListener.onAdDisplayed(getName(), AdManager.AD_TYPE.INTERSTITIAL.name());
        }

        @Override
        public void onClosed(AdColonyInterstitial ad)
        {
            CoreUtils.logDebug(TAG, "onClosed: "+ad);
            // No reload here, since displayAd already requested the next ad when it showed this
            // one.
            mInterstitialAd = null;
            mListener.onAdCompleted(getName(), AdManager.AD_TYPE.INTERSTITIAL.name());
        }

        @Override
        public void onIAPEvent(AdColonyInterstitial ad, String product_id, int engagement_type)
        {
            CoreUtils.logDebug(TAG, "onIAPEvent: "+product_id);
            mListener.onAdEvent(getName(), AdManager.AD_TYPE.INTERSTITIAL.name(), "IAPEvent", product_id);
        }

        @Override
        public void onExpiring(AdColonyInterstitial ad)
        {
            CoreUtils.logDebug(TAG, "onExpiring: "+ad);
            // Clears only when the expiring ad is the one still held, so an older ad expiring
            // cannot drop a newer one; the event is forwarded either way.
            if (mInterstitialAd == ad)
            {
                mInterstitialAd = null;
                requestAds();
            }
            mListener.onAdEvent(getName(), AdManager.AD_TYPE.INTERSTITIAL.name(), "Expiring");
        }

        @Override
        public void onLeftApplication(AdColonyInterstitial ad)
        {
            CoreUtils.logDebug(TAG, "onLeftApplication: "+ad);
            mListener.onAdEvent(getName(), AdManager.AD_TYPE.INTERSTITIAL.name(), "LeftApplication");
        }

        @Override
        public void onClicked(AdColonyInterstitial ad)
        {
            CoreUtils.logDebug(TAG, "onClicked: "+ad);
            mListener.onAdClicked(getName(), AdManager.AD_TYPE.INTERSTITIAL.name());
        }
    };

    private void registerActivityListener(Activity activity, final BootstrapConfig.AdConfig.ProviderConfig config)
    {
        activity.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks()
        {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState)
            {
                // Only the host activity named in the config drives SDK setup; other activities
                // are ignored.
                if (isHostActivity(activity, config.hostActivity))
                {
                    initAdcolony(activity, config);
                }
            }

            @Override
            public void onActivityStarted(Activity activity) {}

            @Override
            public void onActivityResumed(Activity activity)
            {
                if (isHostActivity(activity, config.hostActivity))
                {
                    // Retries setup on resume, which covers a profile that arrived after the host
                    // was created, then refills the slot.
                    if (!mAdcolonyInited) initAdcolony(activity, config);
                    requestAds();
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {}

            @Override
            public void onActivityStopped(Activity activity) {}

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

            @Override
            public void onActivityDestroyed(Activity activity) {}
        });
    }

    private static boolean isHostActivity(Activity activity, String hostActivity)
    {
        // Compares the full runtime class name exactly, so a subclass or a differently named
        // activity does not match, and a null hostActivity gives false.
        return activity.getClass().getName().equals(hostActivity);
    }

}
