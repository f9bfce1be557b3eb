package com.draratix.mediate;

import com.google.gson.JsonObject;

/**
 * What {@link HyprMediate} keeps about a configured ad provider: its adapter, its eCPM, its
 * provider id on the mediation server and its configuration section.
 */
class HyprMediateAdapterInfo {
    /**
     * The adapter as created for the provider; adapterName of it is the provider's key in the map.
     */
    private HyprMediateAdapter mAdapter;
    /**
     * Reported as "eCPM" by generateCurrentConfiguration.
     */
    private double mECPM;
    /**
     * Reported as "providerID" by generateCurrentConfiguration.
     */
    private long mAdProviderId;
    private JsonObject mConfiguration;

    HyprMediateAdapter adapter() {
        return mAdapter;
    }

    void setAdapter(HyprMediateAdapter adapter) {
        mAdapter = adapter;
    }

    /**
     * @return The eCPM the reward is computed from.
     */
    double eCPM() {
        return mECPM;
    }

    void setECPM(double eCPM) {
        mECPM = eCPM;
    }

    long adProviderId() {
        return mAdProviderId;
    }

    void setAdProviderId(long adProviderId) {
        mAdProviderId = adProviderId;
    }

    void setConfiguration(JsonObject configuration) {
        mConfiguration = configuration;
    }
}
