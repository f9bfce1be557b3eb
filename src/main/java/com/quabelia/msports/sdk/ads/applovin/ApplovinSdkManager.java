/*
 * Adapts the AppLovin SDK to the app's AdProvider interface: one instance, created by the static
 * init, serves interstitial, reward and native video ads and reports their outcomes to the
 * AdStateListener under the provider name. Interstitial and reward ads are shown straight from the
 * SDK, guarded by one shared showing flag that each ad's hidden callback clears. Native ads pass
 * through a pipeline: fetchAds loads a batch into the fetched list, prefetchAds precaches them one
 * at a time into the prefetched list, and getNativeAdView takes from that list and asks for a
 * refill. SDK callbacks are posted to a main-looper Handler, so the lists and flags change on that
 * one thread.
 */
package com.quabelia.msports.sdk.ads.applovin;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.applovin.adview.AppLovinIncentivizedInterstitial;
import com.applovin.adview.AppLovinInterstitialAd;
import com.applovin.adview.AppLovinInterstitialAdDialog;
import com.applovin.nativeAds.AppLovinNativeAd;
import com.applovin.nativeAds.AppLovinNativeAdLoadListener;
import com.applovin.nativeAds.AppLovinNativeAdPrecacheListener;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdRewardListener;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkUtils;
import com.dorvolin.sdk.core.BootstrapConfig.AdConfig.ProviderConfig;
import com.dorvolin.sdk.core.UserProfile;
import com.quabelia.msports.sdk.ads.AdManager.AD_TYPE;
import com.quabelia.msports.sdk.ads.AdManager.AdStateListener;
import com.quabelia.msports.sdk.ads.AdProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ApplovinSdkManager implements AdProvider {
	/**
	 * Set once in the constructor; every event and failure of this provider goes through it.
	 */
	private AdStateListener mAdStateListener;

	/**
	 * fetchAds only requests the shortfall, e.g. with 7 ads already fetched it asks the SDK for 3.
	 */
	private static final int NUM_ADS_TO_AUTOLOAD = 10;
	/**
	 * prefetchAds returns once the ready list holds more than this, so it can fill up to four ads.
	 */
	private static final int NUM_ADS_TO_PRECACHE = 3;

	private static ApplovinSdkManager instance;
	private static String TAG = "MSPRT_ApplovinManager";
	private AppLovinSdk mSdk;
	/**
	 * Shared by both full-screen ad kinds: while it is true, both show methods return true without
	 * showing anything.
	 */
	private boolean mShowingAd = false;
	/**
	 * The interstitial currently on screen, or null; cleared by its hidden callback or by
	 * cancelInterstitialAd.
	 */
	private AppLovinInterstitialAdDialog mAdDialog;

	/**
	 * Ads loaded but not yet precached, taken from the front by prefetchAds.
	 */
	private List <AppLovinNativeAd> mFetchedAds = new ArrayList <AppLovinNativeAd>( );
	/**
	 * Precached video ads ready for getNativeAdView, which also takes from the front.
	 */
	private List <AppLovinNativeAd> mPrefetchedAds = new ArrayList <AppLovinNativeAd>( );
	// One load request and one precache at a time.
	private boolean mLoadingAds = false;
	private boolean mPrecachingAd = false;
	// Posted when a precache fails: the next fetched ad is tried.
	private final Runnable mPrecacheNextAd = new Runnable( )
	{
		@Override
		public void run( )
		{
			// The flag must be cleared first, because prefetchAds returns at once while it is set.
			mPrecachingAd = false;
			prefetchAds( );
		}
	};
	private final Handler mHandler = new Handler( Looper.getMainLooper( ) );

	private VideoAdView mMediaView;
	/**
	 * Created in the constructor and preloaded again after each hidden ad, so a reward ad can be
	 * ready for the next show.
	 */
	private static AppLovinIncentivizedInterstitial myIncent;

	static String NAME               = "Applovin";
	/**
	 * Null until init has run, so getInstance returns null before that.
	 */
	private static ApplovinSdkManager mInstance = null;

	public static ApplovinSdkManager getInstance( ) {
		return mInstance;
	}

	public static boolean init(ProviderConfig providerConfig,
	                           Context context,
	                           AdStateListener adstateListener,
	                           boolean initNativeAds) {
		// Only the first call builds the instance; later calls ignore their arguments and still
		// return true.
		if ( mInstance == null )
			mInstance = new ApplovinSdkManager(context, adstateListener, initNativeAds);

		return true;
	}

	@Override
	public boolean displayAd( AD_TYPE aType, Activity activity) {

		// Returns true whatever the show method reports; a not-ready ad reaches the listener
		// through onAdFailed. Any type other than REWARD, NATIVE included, takes the interstitial
		// path.
		if ( aType == AD_TYPE.REWARD )
			showRewardAd( activity );
		else {
			showInterstitialAd( activity );
		}
		return true;
	}
	@Override
	public boolean isAdAvailable( AD_TYPE aType, Activity activity) {
		boolean ret = true;
		// REWARD readiness comes from the incentivized object; every other type asks the SDK for
		// interstitial readiness in the given activity.
		if ( aType == AD_TYPE.REWARD ) {
			ret  = myIncent.isAdReadyToDisplay( );
		}
		else {
			ret = AppLovinInterstitialAd.isAdReadyToDisplay( activity );
		}
		return ret;
	}

	@Override
	public void cancelAd( AD_TYPE aType) {
		// Only interstitials can be cancelled; other types are ignored.
		if ( aType == AD_TYPE.INTERSTITIAL )
			this.cancelInterstitialAd();
	}

	@Override
	public void setUserProfile( UserProfile userProfile) {

	}

	@Override
	public String getName( ) {
		return NAME;
	}

	private ApplovinSdkManager( Context context, AdStateListener adstateListener, boolean initNativeAds) {

		AppLovinSdk.initializeSdk(context);
		// mSdk must be set before the instance init below, which calls into it.
		mSdk = AppLovinSdk.getInstance( context );
		this.mAdStateListener = adstateListener;

		myIncent = AppLovinIncentivizedInterstitial.create( context );

		// The load listener only logs; readiness is read later through isAdReadyToDisplay.
		myIncent.preload( new AppLovinAdLoadListener() {

			@Override
			public void adReceived(AppLovinAd appLovinAd) {
				Log.d(TAG, "RewardAd adReceived");
			}

			@Override
			public void failedToReceiveAd(int errorCode)
			{
				Log.d(TAG, "RewardAd failedToReceiveAd: " + errorCode);
			}
		}) ;

		this.init( initNativeAds);
	}

	public void init( boolean initNativeAds) {
		mSdk.initializeSdk( );

		// With native ads on, this starts the fetch and precache pipeline.
		if ( initNativeAds )
			fetchAds();
	}

	public void cancelInterstitialAd() {
		Log.d( TAG, "cancelInterstitialAd(): " + mAdDialog );
		// AdCanceled is sent only when a dialog is visible, but the state below is reset either
		// way so a later show is not blocked.
		if ( mAdDialog != null && mAdDialog.isShowing() ) {

			mAdStateListener.onAdEvent( NAME, AD_TYPE.INTERSTITIAL.name(), "AdCanceled" );

			mAdDialog.dismiss( );
		}

		mShowingAd = false;
		mAdDialog = null;
	}

	public void onAdFailed( String adType, String errorDescription) {
		Log.d( TAG, "onAdFailed: " + adType + " " + errorDescription );
		// Reported as unavailable, tagged with this provider's name and the given type.
		mAdStateListener.onAdUnavailable(  NAME, adType, errorDescription);
	}

	public boolean showInterstitialAd( final Activity activity ) {
		boolean bRes;

		Log.d( TAG, "showInterstitialAd() is called" );

		// An ad already on screen counts as success, and no second dialog is created.
		if ( mShowingAd ) {
			Log.d( TAG, "showInterstitialAd is called when ad is already shown" );
			bRes = true;
		}
		else if ( AppLovinInterstitialAd.isAdReadyToDisplay( activity ) ) {
			Log.d( TAG, "showInterstitialAd() is showing ad" );

			// All listeners are attached before show is called, so the dialog's display events
			// reach the AdStateListener.
			mAdDialog = AppLovinInterstitialAd.create( this.mSdk, activity );
			mShowingAd = true;

			mAdDialog.setAdClickListener(new AppLovinAdClickListener() {
				@Override
				public void adClicked( AppLovinAd appLovinAd) {
					Log.d( TAG, "showInterstitialAd() adClicked" );
					mAdStateListener.onAdClicked( NAME, AD_TYPE.INTERSTITIAL.name());
				}
			});

			mAdDialog.setAdVideoPlaybackListener( new AppLovinAdVideoPlaybackListener() {
				@Override
				public void videoPlaybackBegan(AppLovinAd appLovinAd) {
					Log.d( TAG, "showInterstitialAd() videoPlaybackBegan" );
					mAdStateListener.onAdEvent( NAME, AD_TYPE.INTERSTITIAL.name(), "VideoPlaybackBegan" );
				}

				@Override
				public void videoPlaybackEnded(AppLovinAd appLovinAd, double percentViewed, boolean fullyWatched) {
					Log.d( TAG, "showInterstitialAd() videoPlaybackEnded" );
					mAdStateListener.onAdEvent( NAME, AD_TYPE.INTERSTITIAL.name(), "VideoPlaybackEnded" );
				}
			} );

			mAdDialog.setAdDisplayListener( new AppLovinAdDisplayListener() {
				@Override
				public void adDisplayed(AppLovinAd appLovinAd) {
					Log.d( TAG, "showInterstitialAd() adDisplayed" );
					mAdStateListener.onAdDisplayed( NAME, AD_TYPE.INTERSTITIAL.name() );
				}

				@Override
				public void adHidden(AppLovinAd appLovinAd) {
					Log.d( TAG, "showInterstitialAd() adHidden" );
					// Clearing the flag and dialog here is what lets the next show call go ahead.
					mShowingAd = false;
					mAdDialog = null;

					mAdStateListener.onAdCompleted( NAME, AD_TYPE.INTERSTITIAL.name() );

					// Reloads the reward ad with no load listener once the interstitial closes.
					myIncent.preload( null );
				}
			} );

			mAdDialog.show( );

			bRes = true;
		}
		else {
			// Not ready: the listener gets AdNotReady and the caller gets false.
			this.onAdFailed( AD_TYPE.INTERSTITIAL.name(), "AdNotReady" );
			bRes = false;
		}

		return bRes;
	}

	public boolean showRewardAd( final Activity activity ) {
		boolean bRes;

		Log.d( TAG, "showRewardAd() is called" );

		if ( mShowingAd ) {
			Log.d( TAG, "showRewardAd is called when ad is already shown" );
			bRes = true;
		}
		else if ( myIncent.isAdReadyToDisplay( ) ) {
			Log.d( TAG, "showRewardAd() is showing ad" );
			// Set before show so an overlapping call sees an ad already on screen.
			mShowingAd = true;

			// The reward outcome callbacks take no action; only playback, display and click events
			// reach the listener.
			myIncent.show( activity, new AppLovinAdRewardListener() {
				@Override
				public void userRewardVerified(AppLovinAd ad, Map response) {
				}

				@Override
				public void userOverQuota(AppLovinAd ad, Map response) {
				}

				@Override
				public void userRewardRejected(AppLovinAd ad, Map response) {
				}

				@Override
				public void validationRequestFailed(AppLovinAd ad, int responseCode) {
				}

				@Override
				public void userDeclinedToViewAd(AppLovinAd ad) {
				}
			}, new AppLovinAdVideoPlaybackListener() {
				@Override
				public void videoPlaybackBegan(AppLovinAd appLovinAd) {
					Log.d( TAG, "showRewardAd() videoPlaybackBegan" );
					mAdStateListener.onAdEvent( NAME, AD_TYPE.REWARD.name(), "VideoPlaybackBegan" );
				}

				@Override
				public void videoPlaybackEnded(AppLovinAd appLovinAd, double percentViewed, boolean fullyWatched) {
					Log.d( TAG, "showRewardAd() videoPlaybackEnded" );
					mAdStateListener.onAdEvent( NAME, AD_TYPE.REWARD.name(), "VideoPlaybackEnded" );
				}
			}, new AppLovinAdDisplayListener() {
				@Override
				public void adDisplayed(AppLovinAd appLovinAd) {
					Log.d( TAG, "showRewardAd() adDisplayed" );
					mAdStateListener.onAdDisplayed( NAME, AD_TYPE.REWARD.name() );
				}

				@Override
				public void adHidden(AppLovinAd appLovinAd) {
					Log.d( TAG, "showRewardAd() adHidden" );

					// Unlike the interstitial path there is no dialog field to clear, only the
					// shared flag.
					mShowingAd = false;
					mAdStateListener.onAdCompleted( NAME, AD_TYPE.REWARD.name() );

					myIncent.preload( null );
				}
			}, new AppLovinAdClickListener() {
				@Override
				public void adClicked(AppLovinAd appLovinAd) {
					Log.d( TAG, "showRewardAd() adClicked" );
					mAdStateListener.onAdClicked( NAME, AD_TYPE.REWARD.name() );
				}
			} );

			bRes = true;
		}
		else {
			this.onAdFailed( AD_TYPE.REWARD.name(), "AdNotReady");
			bRes = false;
		}

		return bRes;
	}

	public VideoAdView getNativeAdView( final Context context ) {
		VideoAdView mediaView = null;

		// Any earlier native view is destroyed first, so at most one is alive at a time.
		destroyView();

		AppLovinNativeAd ad = null;
		// Ads with an invalid video URL are dropped for good, e.g. with [A without URL, B] A is
		// discarded, B is shown and the list ends empty.
		while ( mPrefetchedAds.size( ) > 0 ) {
			ad = mPrefetchedAds.remove( 0 );
			if ( !AppLovinSdkUtils.isValidString( ad.getVideoUrl( ) ) ) {
				Log.d( TAG, "Invalid ad video URL: " + ad.getVideoUrl( ) );
				ad = null;
				continue;
			}
			else
				break;
		}

		if ( ad == null ) {
			Log.w( TAG, "No precached ads available" );
			// With nothing usable the listener is told and the method returns null.
			mAdStateListener.onAdUnavailable(  NAME, AD_TYPE.NATIVE.name() ,"PrechachedAdNotAvailable");
		} else {
			Log.d( TAG, "Prefetched ads available: " + mPrefetchedAds.size( ) );

			mMediaView = new VideoAdView( context );
			mMediaView.setSdk( mSdk );
			mMediaView.setAd( ad);

			// A single card state, marked active, carries the listener into the view.
			CardState singleCardState = new CardState( mAdStateListener );
			singleCardState.setCurrentlyActive( true );
			mMediaView.setCardState( singleCardState );

			mMediaView.setUpView();
			mMediaView.autoplayVideo();

			mediaView = mMediaView;

			// Lastly, fetch more ads
			this.fetchAds();
		}

		return mediaView;
	}

	public void destroyView() {
		if ( mMediaView != null )
			mMediaView.destroy();

		mMediaView = null;
	}
	/**
	 * Loads native ads until NUM_ADS_TO_AUTOLOAD are fetched, then precaches them.
	 */
	private void fetchAds( )
	{
		Log.d( TAG, "fetchAds: " + mFetchedAds.size() );

		// One load runs at a time, and only while fewer than ten ads are held.
		if ( !mLoadingAds && mFetchedAds.size() < NUM_ADS_TO_AUTOLOAD )
		{ 
			mLoadingAds = true;
			final int numAdsToLoad = NUM_ADS_TO_AUTOLOAD - mFetchedAds.size( );
			mSdk.getNativeAdService( ).loadNativeAds( numAdsToLoad, new AppLovinNativeAdLoadListener( )
			{
				@Override
				public void onNativeAdsLoaded( final List nativeAds )
				{
					Log.d( TAG, "onNativeAdsLoaded: " + nativeAds.size() );

					// The loaded ads are handed over on the main looper, where the list and flag
					// change.
					mHandler.post( new Runnable( )
					{
						@Override
						public void run( )
						{
							onAdsFetched( nativeAds );
						}
					} );
				}

				@Override
				public void onNativeAdsFailedToLoad( int errorCode )
				{
					// We will retry with the same count later
					mHandler.post( new Runnable( ) {
								       @Override
								       public void run( ) {
									       Log.e( TAG, "Failed to doanload ads: " + errorCode );
									       // Clearing the flag lets the retry posted next start a
									       // fresh load, with the count recomputed from the list
									       // at that time.
									       mLoadingAds = false;

									       mHandler.post( new Runnable() {
										       @Override
										       public void run() {
											       fetchAds( );
										       }
									       } );
								       }
							       }
					             );
				}
			} );
		}

		// Runs on every call even when no load starts, so ads already fetched keep being
		// precached.
		prefetchAds( );
	}

	private void onAdsFetched( List <AppLovinNativeAd> ads )
	{
		// The load flag is cleared before new ads are appended, so the fetchAds call reached
		// through prefetchAds can request more.
		mLoadingAds = false;
		mFetchedAds.addAll( ads );

		prefetchAds( );
	}

	private void prefetchAds( )
	{
		// Returns early while a precache runs, when nothing is fetched, or when more than three
		// ads are ready.
		if ( mPrecachingAd || mFetchedAds.size( ) == 0 || mPrefetchedAds.size( ) > NUM_ADS_TO_PRECACHE )
			return;
		AppLovinNativeAd ad = null;

		// Since some of the native ads might not be videos, skip any non-video ads
		while ( mFetchedAds.size( ) > 0 ) {
			// Each ad is removed as it is read, so an ad with a null video URL is dropped, not
			// retried.
			ad = mFetchedAds.remove( 0 );

			// We have a valid video URL for this ad, proceed with pre-caching
			if ( ad.getVideoUrl( ) != null )
				break;

			Log.d( TAG, "prefetchAds - not a video ad (skipping): " + ad );
			ad = null;
		}

		Log.d( TAG, "prefetchAds: " + ad );

		// Proceed with caching the selected ad
		if ( ad != null )
		{
			// Cleared only by onAdPrefetched or by the posted retry after a failure.
			mPrecachingAd = true;
			mSdk.getNativeAdService( ).precacheResources( ad, new AppLovinNativeAdPrecacheListener( )
			{
				@Override
				public void onNativeAdImagesPrecached( AppLovinNativeAd appLovinNativeAd )
				{
					// Image success only logs; the ad joins the ready list once its video is
					// precached.
					Log.e( TAG, "onNativeAdImagesPrecached: " + appLovinNativeAd );
				}

				@Override
				public void onNativeAdVideoPreceached( final AppLovinNativeAd appLovinNativeAd )
				{
					Log.d( TAG, "onNativeAdVideoPreceached: " + appLovinNativeAd );

					mHandler.post( new Runnable( )
					{
						@Override
						public void run( )
						{
							onAdPrefetched( appLovinNativeAd );
						}
					} );
				}

				@Override
				public void onNativeAdImagePrecachingFailed( AppLovinNativeAd appLovinNativeAd, int errorCode )
				{
					Log.e( TAG, "onNativeAdImagePrecachingFailed: " + errorCode );

					// No video precache follows a failed image, so the next fetched ad is tried.
					mHandler.post( mPrecacheNextAd );
				}

				@Override
				public void onNativeAdVideoPrecachingFailed( AppLovinNativeAd appLovinNativeAd, final int errorCode )
				{
					Log.e( TAG, "onNativeAdVideoPrecachingFailed: " + errorCode );

					// The failed ad is already out of the fetched list, so the retry moves on to
					// the next one.
					mHandler.post( mPrecacheNextAd );
				}
			} );
		}

		// Continue fetching new ads
		fetchAds( );
	}

	private void onAdPrefetched( final AppLovinNativeAd ad )
	{
		// Clearing the flag lets the prefetchAds call below start the next precache.
		mPrecachingAd = false;
		mPrefetchedAds.add( ad );

		// Log the current size of the ready ad list
		Log.d( TAG, "onAdPrefetched: " + mPrefetchedAds.size( ) );

		prefetchAds( );
	}

}
