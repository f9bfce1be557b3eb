package com.adcolony.sdk;

/**
 * Stand-in for the AdColony SDK's zone: a zone the app was configured with is a valid, rewarded
 * interstitial zone (type 0); any other id is invalid.
 */
public class AdColonyZone {
    private static final int TYPE_INTERSTITIAL = 0;

    private final String mZoneId;
    private final boolean mValid;

    AdColonyZone(String zoneId, boolean valid) {
        mZoneId = zoneId;
        mValid = valid;
    }

    public String getZoneID() {
        return mZoneId;
    }

    public boolean isValid() {
        return mValid;
    }

    public boolean isRewarded() {
        return mValid;
    }

    public int getZoneType() {
        return TYPE_INTERSTITIAL;
    }

    @Override
    public String toString() {
        return "AdColonyZone[" + mZoneId + (mValid ? "" : ", invalid") + "]";
    }
}
