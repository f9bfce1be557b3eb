package com.adcolony.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the AdColony SDK's static entry point: configure() records the app and its zones,
 * and an interstitial request is answered later on the main looper, filled for a zone the app was
 * configured with and not filled otherwise (or before configure()).
 */
public class AdColony {
    private static final String SDK_VERSION = "stand-in";

    private static String sAppId;
    private static final Map<String, AdColonyZone> sZones = new HashMap<String, AdColonyZone>();
    private static AdColonyRewardListener sRewardListener;

    /**
     * options is ignored in this stub; AdColony applies these app options, such as the user id, at
     * configure time.
     */
    public static boolean configure(Activity activity, AdColonyAppOptions options, String appId, String... zoneIds) {
        if (activity == null || appId == null || appId.isEmpty() || zoneIds == null || zoneIds.length == 0) {
            return false;
        }
        Map<String, AdColonyZone> zones = new HashMap<String, AdColonyZone>();
        for (String zoneId : zoneIds) {
            if (zoneId != null && !zoneId.isEmpty()) {
                zones.put(zoneId, new AdColonyZone(zoneId, true));
            }
        }
        if (zones.isEmpty()) {
            return false;
        }
        sAppId = appId;
        sZones.clear();
        sZones.putAll(zones);
        return true;
    }

    public static void setAppOptions(AdColonyAppOptions options) {
        // The options are not used.
    }

    public static void setRewardListener(AdColonyRewardListener listener) {
        sRewardListener = listener;
    }

    static AdColonyRewardListener getRewardListener() {
        return sRewardListener;
    }

    public static String getSDKVersion() {
        return SDK_VERSION;
    }

    /**
     * A zone the app was configured with, or an invalid zone for any other id.
     */
    public static AdColonyZone getZone(String zoneId) {
        AdColonyZone zone = sZones.get(zoneId);
        return zone != null ? zone : new AdColonyZone(zoneId, false);
    }

    public static boolean requestInterstitial(String zoneId, AdColonyInterstitialListener listener) {
        return requestInterstitial(zoneId, listener, null);
    }

    /**
     * Returns false only without a listener; otherwise the answer comes later on the main looper.
     */
    public static boolean requestInterstitial(final String zoneId, final AdColonyInterstitialListener listener,
                                              AdColonyAdOptions options) {
        if (listener == null) {
            return false;
        }
        post(new Runnable() {
            @Override
            public void run() {
                AdColonyZone zone = getZone(zoneId);
                if (sAppId != null && zone.isValid()) {
                    listener.onRequestFilled(new AdColonyInterstitial(zone, listener));
                } else {
                    listener.onRequestNotFilled(zone);
                }
            }
        });
        return true;
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
