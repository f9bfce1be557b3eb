/**
 * Stand-in for Google Play services' advertising id client: one random id per app install,
 * generated on first use and kept in the app's SharedPreferences; ad tracking is not limited.
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public final class AdvertisingIdClient {
    private static final String PREFS_NAME = "com.google.android.gms.ads.identifier";
    private static final String KEY_ID = "advertising_id";

    private AdvertisingIdClient() {
    }

    public static final class Info {
        private final String id;
        private final boolean limitAdTrackingEnabled;

        public Info(String id, boolean limitAdTrackingEnabled) {
            this.id = id;
            this.limitAdTrackingEnabled = limitAdTrackingEnabled;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTrackingEnabled;
        }
    }

    /**
     * Unlike Play services, there is no main-thread check, and ad tracking is never limited.
     */
    public static synchronized Info getAdvertisingIdInfo(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_ID, id).commit();
        }
        return new Info(id, false);
    }
}
