package com.quabelia.msports.sdk.ads.applovin;

import com.quabelia.msports.sdk.ads.AdManager.AdStateListener;

/**
 * State of one native ad card, shared between ApplovinSdkManager and the VideoAdView showing it:
 * whether the card is the active one (only an active card plays its video), and the listener its
 * ad events go to.
 */
public class CardState {
	/**
	 * Final, so the listener stays the same for the card's life; VideoAdView sends every ad event
	 * here.
	 */
	private final AdStateListener mAdStateListener;
	/**
	 * Starts false, so a new card does not play until it is made active.
	 */
	private boolean mCurrentlyActive = false;

	public CardState( AdStateListener adStateListener ) {
		mAdStateListener = adStateListener;
	}

	/**
	 * Read by the view when it is asked to play, so a change takes effect at the next autoplay.
	 */
	public void setCurrentlyActive( boolean currentlyActive ) {
		mCurrentlyActive = currentlyActive;
	}

	public boolean isCurrentlyActive( ) {
		return mCurrentlyActive;
	}

	public AdStateListener getAdStateListener( ) {
		return mAdStateListener;
	}
}
