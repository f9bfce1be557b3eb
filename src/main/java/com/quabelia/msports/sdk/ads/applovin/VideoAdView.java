package com.quabelia.msports.sdk.ads.applovin;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.applovin.nativeAds.AppLovinNativeAd;
import com.applovin.sdk.AppLovinSdk;
import com.quabelia.msports.sdk.ads.AdManager.AD_TYPE;
import com.quabelia.msports.sdk.ads.AdManager.AdStateListener;

/**
 * Native video ad card: a FrameLayout holding one VideoView that plays a precached AppLovin native
 * ad. Displayed, completed and clicked go to the card state's listener as Applovin NATIVE events.
 * Built by ApplovinSdkManager.getNativeAdView in the order setSdk, setAd, setCardState,
 * setUpView, autoplayVideo; destroy() stops it.
 */
public class VideoAdView extends FrameLayout {
	private static final String TAG = "MSPRT_VideoAdView";

	/**
	 * The SDK the ad was loaded with; kept for the life of the card.
	 */
	private AppLovinSdk mSdk;
	private AppLovinNativeAd mAd;
	private CardState mCardState;
	private VideoView mVideoView;

	public VideoAdView( Context context ) {
		super( context );
	}

	public void setSdk( AppLovinSdk sdk ) {
		mSdk = sdk;
	}

	public void setAd( AppLovinNativeAd ad ) {
		mAd = ad;
	}

	public void setCardState( CardState cardState ) {
		mCardState = cardState;
	}

	/**
	 * Builds the video view for the ad's video URL and hooks up completion, errors and clicks.
	 * Needs setAd and setCardState first.
	 */
	public void setUpView( ) {
		mVideoView = new VideoView( getContext( ) );
		addView( mVideoView, new LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER ) );

		mVideoView.setOnCompletionListener( new MediaPlayer.OnCompletionListener( ) {
			@Override
			public void onCompletion( MediaPlayer mediaPlayer ) {
				Log.d( TAG, "onCompletion: " + mAd );
				getListener( ).onAdCompleted( ApplovinSdkManager.NAME, AD_TYPE.NATIVE.name( ) );
			}
		} );

		// Handled here so VideoView shows no error dialog; the card just stays without video.
		mVideoView.setOnErrorListener( new MediaPlayer.OnErrorListener( ) {
			@Override
			public boolean onError( MediaPlayer mediaPlayer, int what, int extra ) {
				Log.w( TAG, "onError: " + what + " " + extra + " " + mAd );
				getListener( ).onAdEvent( ApplovinSdkManager.NAME, AD_TYPE.NATIVE.name( ), "VideoError" );
				// Returning true also means the completion listener is not called, so a failed
				// video is never reported as completed.
				return true;
			}
		} );

		// The VideoView does not take clicks, so a tap anywhere on the card lands here.
		setOnClickListener( new View.OnClickListener( ) {
			@Override
			public void onClick( View view ) {
				Log.d( TAG, "onClick: " + mAd );
				getListener( ).onAdClicked( ApplovinSdkManager.NAME, AD_TYPE.NATIVE.name( ) );
			}
		} );

		// Set after the listeners are attached, so a completion or error from this video reaches
		// them.
		mVideoView.setVideoURI( Uri.parse( mAd.getVideoUrl( ) ) );
	}

	/**
	 * Starts the video if the card is active, which reports the ad as displayed.
	 */
	public void autoplayVideo( ) {
		// An inactive card stays still and reports nothing; nothing here starts it later, so the
		// caller must call again after making it active.
		if ( !mCardState.isCurrentlyActive( ) )
			return;

		mVideoView.start( );
		// Reported on every call that starts playback, so two calls while active report two
		// displays.
		getListener( ).onAdDisplayed( ApplovinSdkManager.NAME, AD_TYPE.NATIVE.name( ) );
	}

	/**
	 * Stops playback, releases the player and drops the video view; no events follow.
	 */
	public void destroy( ) {
		// Cleared first, so a tap after destroy sends no click event.
		setOnClickListener( null );
		setClickable( false );

		// Null when setUpView never ran or destroy already ran, so calling destroy twice does
		// nothing the second time.
		if ( mVideoView != null ) {
			mVideoView.setOnCompletionListener( null );
			mVideoView.setOnErrorListener( null );
			mVideoView.stopPlayback( );
			removeView( mVideoView );
			mVideoView = null;
		}
	}

	/**
	 * Read on each event rather than cached; throws if no card state was set.
	 */
	private AdStateListener getListener( ) {
		return mCardState.getAdStateListener( );
	}
}
