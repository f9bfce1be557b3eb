package com.draratix.android.sdk.activity;

import com.draratix.android.sdk.api.data.OffersAvailableResponse;

/**
 * Stand-in for the marketplace ad SDK's dependency holder: keeps the offer cache, which holds the
 * latest answer to the offers request.
 */
public final class DependencyHolder {
    private static DependencyHolder instance;

    public final OfferCache offerCache = new OfferCache();

    private DependencyHolder() {
    }

    public static synchronized DependencyHolder getInstance() {
        if (instance == null) {
            instance = new DependencyHolder();
        }
        return instance;
    }

    /**
     * The latest offers response, or null.
     */
    public static final class OfferCache {
        private OffersAvailableResponse currentOffers;

        public synchronized OffersAvailableResponse getCurrentOffers() {
            return currentOffers;
        }

        public synchronized void setCurrentOffers(OffersAvailableResponse offers) {
            currentOffers = offers;
        }
    }
}
