/*
 * Wraps the AdColony SDK as a mediation adapter for rewarded interstitials. init validates the
 * JSON config, configures AdColony with the first zone and starts the first ad request. Loading is
 * driven by the inner listener: callbacks store or clear the loaded interstitial and reset the
 * isRequestInProgress flag, which requestAd uses to allow one request at a time. canShowAd, showAd
 * and the reward and display callbacks report to the delegate, and closing or expiry triggers the
 * next request. Every entry point checks that it runs on the main looper, but only debuggable apps
 * throw.
 */
package com.draratix.mediate;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.os.Looper;

import com.adcolony.sdk.AdColony;
import com.adcolony.sdk.AdColonyAppOptions;
import com.adcolony.sdk.AdColonyInterstitial;
import com.adcolony.sdk.AdColonyInterstitialListener;
import com.adcolony.sdk.AdColonyReward;
import com.adcolony.sdk.AdColonyRewardListener;
import com.adcolony.sdk.AdColonyZone;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class AdColony_HyprAdapter implements HyprMediateAdapter, AdColonyRewardListener {

    /**
     * Returned by version() so the mediation layer can identify this adapter build.
     */
    private static final int ADAPTER_VERSION = 13;
    private static final int REQUIRED_MEDIATION_API_VERSION = 2;
    public static final String ADAPTER_NAME = "AdColony";
    /**
     * Configuration key whose value is the AdColony app ID.
     */
    protected static final String HYPR_MEDIATE_APP_CONFIG_APP_ID = "appID";


    /**
     * Configuration key whose value is an array of AdColony zone IDs.
     */
    protected static final String HYPR_MEDIATE_APP_CONFIG_ZONE_ID = "zoneIds";

    /**
     * Set in init and used by every callback, so init must run before any other method.
     */
    protected HyprMediateAdapterDelegate delegate = null;

    private InterstitialListener mAdColonyInterstitialListener;
    protected AdColonyInterstitial mAdColonyInterstitial;
    protected String mZoneId;

    /**
     * Stays false until init reads the debuggable flag, so the check at the start of init itself
     * never throws.
     */
    private boolean _canThrowException = false;

    protected void assertMyLooperIsMainLooper() {
        // Throws only when the app is debuggable and the current thread's looper is not the main
        // looper; release builds skip the check.
        if (_canThrowException & !Looper.getMainLooper().equals(Looper.myLooper())) {
            throw new RuntimeException("Expected to be on the main thread, but something went wrong. If you experience this error, please contact support@mediation.example.");
        }
    }

    @Override
    public HyprMediateAdapter init(Activity activity, JsonObject jsonObject, String userId, HyprMediateAdapterDelegate hyprMediateAdapterDelegate) {
        assertMyLooperIsMainLooper();
        // FLAG_DEBUGGABLE decides whether thread checks may throw for the rest of this adapter's
        // life.
        _canThrowException = ((activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

        delegate = hyprMediateAdapterDelegate;

        String appId = null;
        List<String> zoneIds = new ArrayList<String>();

        // Each failed check reports to the delegate and returns null instead of this, so the
        // caller can tell the adapter is unusable.
        if (!jsonObject.has(HYPR_MEDIATE_APP_CONFIG_APP_ID)) {
            delegate.mediateAdapterFailedToInitializeWithError(this, "AdColony_HyprAdapter" +
                    " could not initialize - appID is a required field");
            return null;
        }

        try {
            // A non-primitive value makes getAsString throw; the catch leaves appId null, which
            // the next check rejects.
            appId = jsonObject.get(HYPR_MEDIATE_APP_CONFIG_APP_ID).getAsString();
        } catch (RuntimeException e) {
            HyprMediateLog.d("Problem parsing app id");
        }

        if (appId == null || appId.isEmpty()) {
            delegate.mediateAdapterFailedToInitializeWithError(this, "AdColony_HyprAdapter" +
                    " could not initialize - appID must be a non-empty string");
            return null;
        }

        if (!jsonObject.has(HYPR_MEDIATE_APP_CONFIG_ZONE_ID)) {
            delegate.mediateAdapterFailedToInitializeWithError(this,"AdColony_HyprAdapter" +
                    " could not initialize - expected key " + HYPR_MEDIATE_APP_CONFIG_ZONE_ID);
            return null;
        }
        JsonElement zoneIdsElement = jsonObject.get(HYPR_MEDIATE_APP_CONFIG_ZONE_ID);
        if (zoneIdsElement.isJsonArray()) {
            JsonArray zoneIdsJSONArray = zoneIdsElement.getAsJsonArray();
            // Entries that throw or are empty are skipped rather than failing init; for example
            // ["", "z1", "z2"] keeps "z1" and "z2".
            for (int i = 0; i < zoneIdsJSONArray.size(); i++) {
                try {
                    String zoneId = zoneIdsJSONArray.get(i).getAsString();
                    if (!zoneId.isEmpty()) {
                        zoneIds.add(zoneId);
                    }
                } catch (RuntimeException e) {
                    HyprMediateLog.d("Problem parsing zone id");
                }
            }
        } else {
            delegate.mediateAdapterFailedToInitializeWithError(this,"AdColony_HyprAdapter" +
                    " could not initialize - expected zoneIds to be an array");
            return null;
        }

        // An array with only bad or empty entries ends up here as well as an empty array.
        if (zoneIds.size() == 0) {
            delegate.mediateAdapterFailedToInitializeWithError(this,"AdColony_HyprAdapter" +
                    " could not initialize - at least one zone is required to play ads");
            return null;
        }

        // This adapter only uses the first configured zone.
        mZoneId = zoneIds.get(0);
        // For ["z1", "z2"], mZoneId is "z1" and "z2" is only mentioned in this log.
        if(zoneIds.size() > 1) {
            HyprMediateLog.d(
                    "AdColony adapter has multiple zones.  We will only be using the first one.  " +
                            "Zone = " + mZoneId
            );
        }
        HyprMediateLog.d("AdColony_HyprAdapter initializing with appId=" + appId);

        // Configure ad colony
        mAdColonyInterstitialListener = new InterstitialListener();

        final AdColonyAppOptions appOptions = new AdColonyAppOptions()
                .setUserID(userId);

        // A false result is only logged; init still registers the listener, requests an ad and
        // returns this.
        if (!AdColony.configure(activity, appOptions, appId, mZoneId)) {
            HyprMediateLog.w("AdColony not configured correctly.");
        }

        // Registered globally, so rewards from AdColony arrive in onReward regardless of which
        // request produced the ad.
        AdColony.setRewardListener(this);

        requestAd();

        return this;
    }

    @Override
    public void canShowAd(HyprMediate.CanShowAdCallback canShowAdCallback) {
        assertMyLooperIsMainLooper();
        boolean canShow = isAdAvailable();
        if(!canShow) {
            requestAd();
        }
        canShowAdCallback.OnResult(canShow);
    }

    /**
     * The ad colony implementation of requesting a new ad.
     */
    protected void requestAd() {
        assertMyLooperIsMainLooper();
        // Prevents duplicate requests; the flag is cleared by the fill and no-fill callbacks or by
        // an immediate request failure.
        if(isRequestInProgress)
        {
            HyprMediateLog.d("AdColony ad request already in progress.");
            return;
        }
        isRequestInProgress = true;

        // A false return means no callback will arrive, so the flag is reset here to let a later
        // call retry.
        if (!AdColony.requestInterstitial(mZoneId, mAdColonyInterstitialListener)) {
            delegate.mediateAdapterErrorOccurred(this, new HyprMediateError(HyprMediateError.ErrorType.AD_ERROR,    "Ad Colony",
                    "AdColony failed when requesting an ad"));
            isRequestInProgress = false;
        }
    }

    protected boolean isRequestInProgress = false;

    protected boolean isAdAvailable() {
        assertMyLooperIsMainLooper();

        // An expired interstitial counts as unavailable even though the field still holds it.
        if (mAdColonyInterstitial != null && !mAdColonyInterstitial.isExpired()) {
            return true;
        }
        return false;
    }

    @Override
    public void showAd(Activity activity) {
        assertMyLooperIsMainLooper();
        if (!adColonyShowAd()) {
            // An ad reported as available by canShowAd may be gone by the time it is shown.
            delegate.mediateAdapterFailedToDisplay(this, new HyprMediateError(HyprMediateError.ErrorType.AD_ERROR, "showAd failed", "AdColony stopped having an ad available just before attempting to play an ad."));
        }
    }

    /**
     * Passes the given user ID on to AdColony.
     * @param userId The user ID to hand to AdColony.
     */
    @Override
    public void setUserId(String userId) {
        assertMyLooperIsMainLooper();
        // Builds a new options object, so only the user ID is set on it.
        AdColony.setAppOptions(new AdColonyAppOptions().setUserID(userId));
    }


    /**
     * Shows the loaded interstitial, if any.
     */
    protected boolean adColonyShowAd() {
        // False both when nothing has loaded and when AdColony refuses to show the stored
        // interstitial.
        return mAdColonyInterstitial != null && mAdColonyInterstitial.show();
    }

    @Override
    public int version() {
        assertMyLooperIsMainLooper();
        return ADAPTER_VERSION;
    }

    @Override
    public String adProviderSdkVersion() {
        assertMyLooperIsMainLooper();
        return AdColony.getSDKVersion();
    }

    @Override
    public int requiredAdapterAPIVersion() {
        assertMyLooperIsMainLooper();
        return REQUIRED_MEDIATION_API_VERSION;
    }

    @Override
    public void onPause(Activity activity) {

    }

    @Override
    public void onResume(Activity activity) {

    }

    // Reward listener implementation
    @Override
    public void onReward(AdColonyReward rewardInfo) {
        assertMyLooperIsMainLooper();
        HyprMediateLog.d("AdColony onReward success = " + rewardInfo.success());
        // Only a successful view is forwarded; failed views are just logged and the delegate hears
        // nothing.
        if (rewardInfo.success()) {
            delegate.mediateAdapterRewardReceived(this);
        } else {
            HyprMediateLog.d("AdColony reported an unsuccessful viewing.");
        }
    }

    /**
     * Receives AdColony load and display events for requests made in requestAd and updates the
     * adapter's shared fields.
     */
    class InterstitialListener extends AdColonyInterstitialListener {

        @Override
        public void onRequestFilled(AdColonyInterstitial ad) {
            assertMyLooperIsMainLooper();

            // Looks up the zone of the filled ad to check that it suits a rewarded interstitial
            // before keeping it.
            AdColonyZone zone = AdColony.getZone(ad.getZoneID());
            HyprMediateLog.d("AdColony onRequestFilled for zone " + zone.getZoneID());

            // Zone type 0 is an interstitial zone.
            if (zone.isValid() && zone.isRewarded() && zone.getZoneType() == 0) {
                // Replaces any earlier interstitial, which is no longer reachable for showing.
                mAdColonyInterstitial = ad;
                isRequestInProgress = false;
            } else {
                // A rejected fill leaves mAdColonyInterstitial as it was and reports the mismatch
                // with each failing condition appended to the message.
                isRequestInProgress = false;
                delegate.mediateAdapterErrorOccurred(AdColony_HyprAdapter.this,
                        new HyprMediateError(HyprMediateError.ErrorType.AD_ERROR, "Request Error",
                        "AdColony request filled for zone " + zone.getZoneID() + "." +
                                (zone.getZoneType() != 0
                                        ? " Zone is not interstitial." : "") +
                                (zone.isRewarded() ? "" : " Zone is not rewarded.") +
                                (zone.isValid() ? "" : " Zone is not valid.") +
                                " Ad will not be shown.")
                );
            }
        }

        @Override
        public void onRequestNotFilled(AdColonyZone zone) {
            assertMyLooperIsMainLooper();
            HyprMediateLog.d("AdColony onRequestNotFilled for zone " + zone.getZoneID() + "." +
                (zone.getZoneType() != 0 ? " Zone is not interstitial." : "") +
                (zone.isRewarded() ? "" : " Zone is not rewarded.") +
                (zone.isValid() ? "" : " Zone is not valid.")
            );
            // Clearing the stored ad makes isAdAvailable false until a later request fills.
            mAdColonyInterstitial = null;
            isRequestInProgress = false;
        }

        @Override
        public void onOpened(AdColonyInterstitial ad) {
            assertMyLooperIsMainLooper();
            HyprMediateLog.d("AdColony onOpened " + ad.getZoneID());
            delegate.mediateStartedDisplaying(AdColony_HyprAdapter.this);
        }

        @Override
        public void onClosed(AdColonyInterstitial ad) {
            assertMyLooperIsMainLooper();
            HyprMediateLog.d("AdColony onClosed " + ad.getZoneID());
            delegate.mediateAdapterFinishedDisplaying(AdColony_HyprAdapter.this);
            // Starts loading the next ad so one may be ready for the following canShowAd.
            requestAd();
        }

        @Override
        public void onIAPEvent(AdColonyInterstitial ad, String product_id, int engagement_type) {
            assertMyLooperIsMainLooper();
            HyprMediateLog.d("AdColony onIAPEvent " + ad.getZoneID());
        }

        @Override
        public void onExpiring(AdColonyInterstitial ad) {
            assertMyLooperIsMainLooper();
            HyprMediateLog.d("AdColony onExpiring " + ad.getZoneID());
            // Requests a replacement; the expiring ad stays stored until a fill replaces it or a
            // no-fill clears it.
            requestAd();
        }
    }
}
