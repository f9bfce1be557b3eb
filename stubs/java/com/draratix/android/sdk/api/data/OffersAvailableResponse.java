package com.draratix.android.sdk.api.data;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the marketplace ad SDK's answer to the offers request (read by Gson): the user's
 * offers and the UI components to show them with.
 */
public class OffersAvailableResponse {
    private List<Offer> offers;
    private UiComponents uiComponents;

    public List<Offer> getOffers() {
        return offers == null ? new ArrayList<Offer>() : offers;
    }

    public boolean hasLoadingScreen() {
        return uiComponents != null && uiComponents.getWebLoadingScreen() != null;
    }

    public UiComponents.WebLoadingScreen getWebLoadingScreen() {
        return uiComponents == null ? null : uiComponents.getWebLoadingScreen();
    }
}
