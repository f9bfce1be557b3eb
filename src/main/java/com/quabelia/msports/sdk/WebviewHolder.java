/*
 * Hosts the single WebView that runs the JavaScript SDK page and bridges it to native code in both
 * directions. getWebView builds the view once, and it must be called with a context before
 * loadHome, callJavaScript or clearCache, which all use mWebView. Page events go to a "android"
 * script interface that posts Handler messages, and the big switch turns them into listener calls
 * or JavaScript replies. Native-to-page calls are written as "javascript:" URLs. mWebViewLoading
 * and mWebViewLoaded track the home page load, and mJsSDKReady, set on the READY event, gates
 * tracker calls and the buffered push token.
 */
package com.quabelia.msports.sdk;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Pair;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dorvolin.sdk.core.BootstrapConfig;
import com.dorvolin.sdk.core.CoreUtils;
import com.dorvolin.sdk.core.UserProfile;
import com.quabelia.msports.sdk.externallogin.ExternalLoginError;
import com.quabelia.msports.sdk.externallogin.ExternalLoginResult;

import java.io.ByteArrayInputStream;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

@SuppressLint("SetJavaScriptEnabled")
public class WebviewHolder {

	/**
	 * Ad kinds named by the page; each constant carries the string the page sends for it.
	 */
	public enum AD_TYPE {
		FULL_SCREEN_VIDEO_AD("fullscreen_video_ad"),
		EMBEDDED_VIDEO_AD("embedded_video_ad"),
		REWARD_VIDEO_AD("reward_video_ad"),
		OFFER_WALL_AD("offer_wall_ad"),
		UNKNOWN("");

		public final String type;

		private AD_TYPE(String type) {
			this.type = type;
		}

		/**
		 * Scans the constants in order and returns the first whose string equals the input, so
		 * "reward_video_ad" gives REWARD_VIDEO_AD; null or any unmatched string gives UNKNOWN.
		 */
		public static AD_TYPE fromType(String type) {
			if (type != null) {
				for (AD_TYPE t : AD_TYPE.values()) {
					if (t.type.equals(type))
						return t;
				}
				return UNKNOWN;
			}
			return UNKNOWN;
		}
	}

	private static final String TAG = "WebviewHolder";
	/**
	 * The status strings carry their own double quotes, so putting one into a %s gives a JS string
	 * literal, e.g. nativeOnAdCompleted("success").
	 */
	private static String JS_STATUS_SUCCESS = "\"success\"";
	private static String JS_STATUS_FAILURE = "\"failure\"";

	/**
	 * Templates with \"%s\" put the argument inside a JS string literal, and templates with a bare
	 * %s splice it in as code. Only the JSON arguments pass through escapeForJsString; the other
	 * strings go in as given.
	 */
	private static final String mJSPostScore = "msports.sdk.postScore(%s)";
	private static final String mJSGameStart = "msports.sdk.gameStart()";
	private static final String mJSPostScoreKey = "msports.androidInterface.nativeOnScoreHash(%s, \"%s\", \"%s\")";
	private static final String mJSPostAdCall = "msports.androidInterface.nativeOnAdCompleted(%s)";
	private static final String mJSShowMenu = "msports.androidInterface.showMenu();";
	private static final String mJSSetPushReg = "msports.androidInterface.nativeSetPushRegistration(\"%s\")";
	private static final String mJSOnDeviceIdReady = "msports.androidInterface.onDeviceIdReady(\"%s\")";
	private static final String mJSUserProfile = "msports.androidInterface.nativeGetUserProfile()";
	private static final String mJSTrackerAddDefaultProps = "msports.androidInterface.nativeTrackerAddDefaultProperties(\"%s\")";
	private static final String mJSTrackerAddDefaultProp = "msports.androidInterface.nativeTrackerAddDefaultProperty(\"%s\", \"%s\")";
	private static final String mJSTrackerTrackEventWithProps = "msports.androidInterface.nativeTrackerTrackEventWithProperties(\"%s\", \"%s\")";
	private static final String mJSTrackerTrackEventWithProp = "msports.androidInterface.nativeTrackerTrackEventWithProperty(\"%s\", \"%s\", \"%s\")";
	private static final String mJSTrackerSetUserProps = "msports.androidInterface.nativeTrackerSetUserProperties(\"%s\")";
	private static final String mJSOnGoogleLoginResult = "msports.androidInterface.onGoogleLoginResult(\"%s\")";
	private static final String mJSOnFacebookLoginResult = "msports.androidInterface.onFacebookLoginResult(\"%s\")";

	/**
	 * Receives page events from the Handler in getWebView, on the thread whose Looper that Handler
	 * was bound to.
	 */
	public interface OverlayListener {
		void onSdkReady();
		void onSdkUIReady();
		void onSdkShown();
		void onSdkHidden();
		void onSdkPlay();
		void onSdkPostScore();
		void onSdkShowAd(final WebviewHolder.AD_TYPE adType);
		void onSdkCancelAd();
		void onSdkLoadFailed(String url, String reason);
		void onUserProfile(UserProfile userProfile);
		void onStartPvpMatch(String tournamentAndMatchId);
	}

	/**
	 * The base URL with GAME_ID substituted. Page callbacks compare URLs with it by exact string
	 * equality, so a redirected or slightly different URL does not count as the home page.
	 */
	private final String mHomePageUrl;
	private final ScreenshotManager mScreenshotManager;
	/**
	 * The ad popup setting is in seconds (default 4) and is stored in milliseconds, e.g. 4 * 1000
	 * = 4000.
	 */
	private final int mAdPopupDurationMs;
	private WebView mWebView;
	private OverlayListener mListener;
	private OverlayButton mOverlayButton;

	/**
	 * mWebViewLoading is set when a home page load begins and mWebViewLoaded when that load
	 * finishes; loadHomePage uses the pair to skip redundant loads.
	 */
	private boolean mWebViewLoaded;
	private boolean mWebViewLoading;
	/**
	 * Set true on the READY event and never cleared here. Tracker calls and the push token wait
	 * for it.
	 */
	private boolean mJsSDKReady;
	private boolean mJsSDKVisible;
	/**
	 * A push token that arrived before READY, held until the READY handler sends it; only the
	 * latest one is kept.
	 */
	private String mPushNotificationToken = null;

	/**
	 * Needs the shared SDK instance to already have a game ID, because getHomePageUrl calls
	 * toString on it. The WebView itself is not created here.
	 */
	public WebviewHolder(String homePageUrl, OverlayListener listener) {
		mHomePageUrl = getHomePageUrl(homePageUrl);
		mListener = listener;
		mOverlayButton = new OverlayButton(MsportsSdk.getInstance().getIconLocation());
		mAdPopupDurationMs = MsportsSdk.getInstance().getIntConfigParam(BootstrapConfig.AD_POPUP_SEC, 4) * 1000;
		mScreenshotManager = new ScreenshotManager(MsportsSdk.getInstance().getParent(), MsportsSdk.getInstance().getScreenshotPath());
	}

	/**
	 * Escapes backslashes and then double quotes, so the text can stand inside a double-quoted JS
	 * string literal. For example, {"a":"b"} is sent as "{\"a\":\"b\"}".
	 */
	private static String escapeForJsString(String text) {
		return text.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	/**
	 * Sends nothing when props is empty or the page is not ready yet. The READY handler calls this
	 * again with the SDK's default props, so defaults set early still reach the page.
	 */
	public void trackerAddDefaultProps(Context context, Map<String, String> props) {
		JSONObject oParameter = new JSONObject(props);
		if (props != null && !props.isEmpty() && isSdkReady()) {
			// The JSON goes inside a double-quoted JS string literal (see escapeForJsString). Nothing
			// is sent until the JS SDK has reported READY.
			callJavaScript(String.format(mJSTrackerAddDefaultProps, escapeForJsString(oParameter.toString())));
		}
	}

	/**
	 * Key and value are placed between double quotes without escaping, so callers must pass text
	 * free of quotes and backslashes.
	 */
	public void trackerAddDefaultProp(String key, String value) {
		if (isSdkReady()) {
			callJavaScript(String.format(mJSTrackerAddDefaultProp, key, value));
		}
	}

	/**
	 * Like trackerAddDefaultProp, the three strings go into quoted literals unescaped, and the
	 * call is dropped unless the page is ready.
	 */
	public void trackerTrackEventWithProp(String event, String key, String value) {
		if (isSdkReady()) {
			callJavaScript(String.format(mJSTrackerTrackEventWithProp, event, key, value));
		}
	}

	/**
	 * There is no empty check here: an empty map is sent as "{}".
	 */
	public void trackerTrackEventWithProps(String event, Map<String, String> props) {
		JSONObject oParameter = new JSONObject(props);
		if (isSdkReady()) {
			callJavaScript(String.format(mJSTrackerTrackEventWithProps, event, escapeForJsString(oParameter.toString())));
		}
	}

	/**
	 * Before READY the token is only stored, and a later call overwrites an earlier one. After
	 * READY it is sent at once.
	 */
	public void setNotificationToken(final String token) {
		CoreUtils.logDebug(TAG, "setNotificationToken: " + isSdkReady() + " -> " + token);
		if(isSdkReady())
		{
			setNotificationTokenImpl(token);
		}
		else
		{
			mPushNotificationToken = token;
		}
	}

	/**
	 * A null token is skipped; this happens when READY arrives and no token was buffered.
	 */
	private void setNotificationTokenImpl(final String token) {
		CoreUtils.logDebug(TAG, "setNotificationTokenImpl: " + token);
		if (token != null)
			callJavaScript(String.format(mJSSetPushReg, token));
	}

	/**
	 * Old screenshots are deleted before the page is told the game started. If the SDK has no
	 * profile yet, one is requested, and the page answers with a USER_PROFILE event.
	 */
	public void gameStart() {
		mScreenshotManager.deleteScreenshots();
		callJavaScript(mJSGameStart);
		if (MsportsSdk.getInstance().getUserProfile() == null) {
			requestUserProfile();
		}
	}

	/**
	 * jsonData is spliced in unquoted as the argument, so it must be a valid JS expression such as
	 * a JSON object.
	 */
	public void postScore(String jsonData) {
		callJavaScript(String.format(mJSPostScore, jsonData));
	}

	/**
	 * Builds {"access_token":..., "user_id":...} and sends it, escaped, to the Facebook or Google
	 * result function in the page. If a put throws, an error result is also sent through
	 * onExternalLoginError.
	 */
	public void onExternalLoginSuccess(final ExternalLoginResult result) {
		String resultStr = null;
		JSONObject oParameter = new JSONObject();
		try {
			oParameter.put("access_token", result.userToken);
			oParameter.put("user_id", result.userId);
		} catch (Exception e) {
			onExternalLoginError(new ExternalLoginError(result.externalLoginType, null, false, "onExternalLoginSuccess method failed: " + e.getMessage(), e));
		}
		resultStr = oParameter.toString();
		if (resultStr != null) {
			switch (result.externalLoginType) {
				case LOGIN_TYPE_FACEBOOK:
					callJavaScript(String.format(mJSOnFacebookLoginResult, escapeForJsString(resultStr)));
					break;
				case LOGIN_TYPE_GOOGLE:
					callJavaScript(String.format(mJSOnGoogleLoginResult, escapeForJsString(resultStr)));
					break;
			}
		}
	}

	/**
	 * Uses the same page functions as the success path, so the page tells results apart by the
	 * "error" and "canceled" keys instead of "access_token".
	 */
	public void onExternalLoginError(final ExternalLoginError error) {
		String resultStr = null;
		JSONObject oParameter = new JSONObject();
		try {
			oParameter.put("error", error.errorMessage);
			oParameter.put("canceled", error.loginCanceled);
		} catch (Exception e) {
			oParameter = null;
		}
		resultStr = oParameter.toString();
		if (resultStr != null) {
			switch (error.externalLoginType) {
				case LOGIN_TYPE_FACEBOOK:
					callJavaScript(String.format(mJSOnFacebookLoginResult, escapeForJsString(resultStr)));
					break;
				case LOGIN_TYPE_GOOGLE:
					callJavaScript(String.format(mJSOnGoogleLoginResult, escapeForJsString(resultStr)));
					break;
			}
		}
	}

	boolean isSdkReady() {
		return mJsSDKReady;
	}

	/**
	 * Clearing mWebViewLoaded makes the next loadHomePage fetch the page again, not skip it.
	 */
	public void clearCache() {
		mWebView.clearCache(true);
		mWebViewLoaded = false;
	}

	/**
	 * Reports to the page's ad callback with a quoted "success"; onAdUnavailable sends "failure"
	 * to the same function.
	 */
	public void onAdCompleted() {
		callJavaScript(String.format(mJSPostAdCall, JS_STATUS_SUCCESS));
	}

	public void onAdUnavailable() {
		callJavaScript(String.format(mJSPostAdCall, JS_STATUS_FAILURE));
	}

	public void toggleOverlayButton(boolean visible) {
		if (visible)
			mOverlayButton.show();
		else
			mOverlayButton.hide();
	}

	public void showMenu() {
		callJavaScript(mJSShowMenu);
	}

	/**
	 * Holds the page's file callback from onShowFileChooser until the activity result arrives.
	 * openChooser launches the intent built from the page's params. onFileChosen passes the parsed
	 * result to the page, then clears the SDK's pending chooser by passing null.
	 */
	static class FileChooserState {
		private final WebChromeClient.FileChooserParams fileChooserParams;
		private final ValueCallback<Uri[]> fileChooserPathCallback;

		FileChooserState(ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
			this.fileChooserParams = fileChooserParams;
			this.fileChooserPathCallback = filePathCallback;
		}

		void openChooser(final Activity activity, final int requestCode) {
			activity.startActivityForResult(fileChooserParams.createIntent(), requestCode);
		}

		void onFileChosen(int resultCode, Intent data) {
			fileChooserPathCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
			MsportsSdk.getInstance().showFileChooser(null);
		}
	}

	/**
	 * Shows the view and loads the home page only if it is not already loaded or loading.
	 */
	public void loadHome(){
		mWebView.setVisibility(View.VISIBLE);
		loadHomePage(false);
	}

	/**
	 * Lazily creates the view once. Later calls return the same view whatever context is passed,
	 * and before creation a null context returns null.
	 */
	public WebView getWebView(Context context) {
		if (mWebView != null) {
			return mWebView;
		} else if (context == null) {
			return null;
		} else {
			final WebView webView = new WebView(context);
			webView.setVisibility(View.GONE);
			webView.setWebViewClient(new WebViewClientImpl());
			webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
			webView.getSettings().setJavaScriptEnabled(true);
			webView.getSettings().setDomStorageEnabled(true);
			webView.getSettings().setDatabaseEnabled(true);
			webView.getSettings().setAppCachePath(context.getCacheDir().getAbsolutePath());
			webView.getSettings().setAllowFileAccess(true);
			webView.getSettings().setAppCacheEnabled(true);
			webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
			webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
			// Appending " android-sdk" keeps the stock user agent while letting the server detect
			// this host.
			final String userAgent = webView.getSettings().getUserAgentString();
			webView.getSettings().setUserAgentString(userAgent + " android-sdk");

			// Each handler message has a what code, mapped to a JS_EVENT, and an optional obj
			// payload. new Handler() binds to the calling thread's Looper, so this must run on a
			// Looper thread.
			webView.addJavascriptInterface(new ScriptInterface(new Handler() {
				@Override
				public void handleMessage(Message msg) {
				    switch (ScriptInterface.JS_EVENT.fromWhat(msg.what)) {
						case READY:
							CoreUtils.logDebug(TAG, "JSDK event: READY");
							// The flag is set first because trackerAddDefaultProps checks
							// isSdkReady. The buffered token, default props and profile request
							// then reach the page before the listener hears of READY.
							mJsSDKReady = true;
							setNotificationTokenImpl(mPushNotificationToken);
							trackerAddDefaultProps(MsportsSdk.getInstance().getParent().getApplicationContext(), MsportsSdk.getInstance().getDefaultTrackingProps());
							requestUserProfile();
							mListener.onSdkReady();
							break;
						case UI_READY:
							CoreUtils.logDebug(TAG, "JSDK event: UI_READY");
							mListener.onSdkUIReady();
							break;
						case SHOWN:
							CoreUtils.logDebug(TAG, "JSDK event: SHOWN");
							mListener.onSdkShown();
							break;
						case HIDDEN:
							CoreUtils.logDebug(TAG, "JSDK event: HIDDEN");
							mListener.onSdkHidden();
							break;
						case PLAY:
							CoreUtils.logDebug(TAG, "JSDK event: PLAY");
							mListener.onSdkPlay();
							break;
						case POST_SCORE:
							CoreUtils.logDebug(TAG, "JSDK event: PLAY");
							mListener.onSdkPostScore();
							break;
						case SHOW_ALERT:
							final Pair<String, String> titleAndMessage = (Pair<String, String>) msg.obj;
							CoreUtils.logDebug(TAG, "JSDK event: SHOW_ALERT ");
							// The page sends "undefined" for missing arguments; those become empty
							// text, and the others are stripped of HTML. The toast lasts 4000 ms.
							SdkUtils.makeToast(JS_UNDEFINED.equals(titleAndMessage.first) ? "" : CoreUtils.stripHtml(titleAndMessage.first),
									JS_UNDEFINED.equals(titleAndMessage.second) ? "" : CoreUtils.stripHtml(titleAndMessage.second),
									4000, false);
							break;
						case OPEN_URL:
							final String uri = (String) msg.obj;
							CoreUtils.logDebug(TAG, "JSDK event: OPEN_URL: " + uri);
							if (uri != null && MsportsSdk.getInstance().getParent() != null)
								SdkUtils.openUrl(MsportsSdk.getInstance().getParent().getApplicationContext(), uri);
							break;
						case SHOW_AD:
							final ScriptInterface.AdInfo adInfo = (ScriptInterface.AdInfo) msg.obj;
							CoreUtils.logDebug(TAG, "JSDK event: SHOW_AD: " + adInfo);
							// The toast shows only when the ad info has a message and lasts
							// mAdPopupDurationMs; the listener is told in every case.
							if (adInfo.message != null)
                                SdkUtils.makeToast(CoreUtils.stripHtml(adInfo.title), CoreUtils.stripHtml(adInfo.message), mAdPopupDurationMs, true);
							mListener.onSdkShowAd(adInfo.type);
							break;
						case CANCEL_AD:
							mListener.onSdkCancelAd();
							break;
						case ERROR:
							mListener.onSdkLoadFailed(mHomePageUrl, (String) msg.obj);
							break;
						// The page's game ID must parse as a UUID equal to the SDK's. A null,
						// empty, malformed or different ID throws, and any Throwable sends
						// "failure" with an empty key. On success the hash of the score info and
						// the secret goes back with an empty error string.
						case GET_SCORE_KEY:
							final ScriptInterface.ScoreInfo scoreInfo = (ScriptInterface.ScoreInfo) msg.obj;
							CoreUtils.logDebug(TAG, "JSDK event: GET_SCORE_KEY: " + scoreInfo);
							try {
								if (scoreInfo.gameId == null || scoreInfo.gameId.isEmpty()
										|| !UUID.fromString(scoreInfo.gameId).equals(MsportsSdk.getInstance().getGameId())) {
									throw new IllegalArgumentException("Invalid game ID in score call: " + scoreInfo.gameId + " expected: " + MsportsSdk.getInstance().getGameId());
								}
								final String key = SdkUtils.hashIt(scoreInfo, MsportsSdk.getInstance().getSecret());
								CoreUtils.logDebug(TAG, "JSDK event: GET_SCORE_KEY: " + key);
								callJavaScript(String.format(mJSPostScoreKey, JS_STATUS_SUCCESS, key, ""));
							} catch (Throwable e) {
								CoreUtils.logDebug(TAG, "Can't generate key: " + scoreInfo, e);
								callJavaScript(String.format(mJSPostScoreKey, JS_STATUS_FAILURE, "", "Failed to generate key"));
							}
							break;
						case TIMER_CLICK:
							final ScriptInterface.TimerClickInfo timeInfo = (ScriptInterface.TimerClickInfo) msg.obj;
							try {
								// The page gives times as strings in seconds, converted here to
								// milliseconds, e.g. "30" becomes 30000. Non-numeric text is
								// caught and only logged.
								mOverlayButton.onTimerClick(
										timeInfo.status,
										Long.parseLong(timeInfo.totalTime) * 1000L,
										Long.parseLong(timeInfo.timeLeft) * 1000L);
							} catch (Throwable e) {
								CoreUtils.logDebug(TAG, "Failed to parse timer values: " + timeInfo, e);
							}
							break;
						case USER_PROFILE:
							final String profile = (String) msg.obj;
							try {
								// A profile string that is not valid JSON, or that UserProfile
								// rejects, is logged and dropped without telling the listener.
								mListener.onUserProfile(new UserProfile(new JSONObject(profile)));
							} catch (Throwable e) {
								CoreUtils.logDebug(TAG, "Failed to parse user's profile", e);
							}
							break;
						case SHARE_POPUP:
							final Pair<String, String> subjectAndMessage = (Pair<String, String>) msg.obj;
							CoreUtils.logDebug(TAG, "JSDK event: SHARE_POPUP: " + subjectAndMessage.first + " : " + subjectAndMessage.second);
							// The share chooser opens only if subject and message are both
							// non-null and a parent is available.
							if (subjectAndMessage.first != null && subjectAndMessage.second != null && MsportsSdk.getInstance().getParent() != null)
							    SdkUtils.showSendChooser(MsportsSdk.getInstance().getParent().getApplicationContext(), subjectAndMessage.first, subjectAndMessage.second);
							break;
						case DEVICE_ID:
							// The device ID is a hash of the advertising ID and a period from
							// config (default DEFAULT_DEVICE_ID_PERIOD_SEC). It goes back to the
							// page as a quoted string.
							final String deviceId = SdkUtils.getDeviceIdHash(MsportsSdk.getInstance().getAdvertisementId(), MsportsSdk.getInstance().getLongConfigParam(BootstrapConfig.DEVICE_ID_PERIOD, BootstrapConfig.DEFAULT_DEVICE_ID_PERIOD_SEC));
							callJavaScript(String.format(mJSOnDeviceIdReady, deviceId));
							break;
						case START_PVP_MATCH:
							final String tournamentAndMatchId = (String) msg.obj;
							mListener.onStartPvpMatch(tournamentAndMatchId);
							break;
						case LOGIN_WITH_FACEBOOK:
							MsportsSdk.getInstance().loginWithFacebook();
							break;
						case LOGIN_WITH_GOOGLE:
							MsportsSdk.getInstance().loginWithGoogle();
							break;
						default:
							CoreUtils.logDebug(TAG, "ERROR: unknown event from JSDK: " + msg);
							break;
					}
				}
			}, mScreenshotManager), "android");
			// Consuming every long click keeps the WebView from starting text selection or a
			// context menu.
			webView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View view) {
					return true;
				}
			});
			webView.setHapticFeedbackEnabled(false);
			// The chrome client is only installed on KitKat and later; below that there is no file
			// chooser and no console logging.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				if (CoreUtils.DEBUG && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) WebView.setWebContentsDebuggingEnabled(true);
				webView.setWebChromeClient(new WebChromeClient() {
					@Override
					public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
						MsportsSdk.getInstance().showFileChooser(new FileChooserState(filePathCallback, fileChooserParams));
						return true;
					}

					@Override
					public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
						if (CoreUtils.DEBUG) {
							CoreUtils.logDebug("JS console", consoleMessage.message() + " -- From line "
									+ consoleMessage.lineNumber() + " of "
									+ consoleMessage.sourceId(), false);
						}
						return true;
					}

					@Override
					public void onConsoleMessage(String message, int lineNumber, String sourceID) {
						if (CoreUtils.DEBUG) {
							CoreUtils.logDebug("JS console", message + " -- From line "
									+ lineNumber + " of "
									+ sourceID, false);
						}
					}
				});
			}
			// Zero is a fully transparent color, so the host UI shows through where the page draws
			// nothing.
			webView.setBackgroundColor(0);
			mWebView = webView;
			return mWebView;
		}
	}

	class WebViewClientImpl extends WebViewClient {

		/**
		 * Every failure ends the loading state, but only a failure on the exact home URL before
		 * the page finished loading reaches the listener. A failing sub-resource is logged only.
		 */
		public void webViewFailed(String url, String message) {
			mWebViewLoading = false;
			if (!mWebViewLoaded && mHomePageUrl.equals(url)) {
				mListener.onSdkLoadFailed(mHomePageUrl, message);
			}
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			CoreUtils.logDebug(TAG, "Page override " + url);
			if (isHomePageOrigin(url)) {
				view.loadUrl(url);
			} else if (url != null && MsportsSdk.getInstance().getParent() != null) {
				SdkUtils.openUrl(MsportsSdk.getInstance().getParent().getApplicationContext(), url);
			}
			return true;
		}

		// Local file requests are answered with an empty page
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			WebResourceResponse ret = null;
			// A prefix check on "file" catches file: URLs. Returning null for everything else lets
			// the WebView load it normally.
			if (url != null && url.startsWith("file")) {
				CoreUtils.logDebug(TAG, "Page access denied " + url);
				ret = new WebResourceResponse("text/html", "UTF-8", new ByteArrayInputStream(new byte[0]));
			}
			return ret;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			CoreUtils.logDebug(TAG, "Page started " + url);
			// Only the exact home URL marks loading; other pages starting in the view change
			// nothing.
			if (url.equals(mHomePageUrl)) {
				mWebViewLoading = true;
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			CoreUtils.logDebug(TAG, "Page finished: " + url + " " + mWebViewLoading);
			// Both conditions are needed: the load counts as done only if a home load was in
			// progress and this finish is for the same URL.
			if (mWebViewLoading && mHomePageUrl.equals(url)) {
				mWebViewLoading = false;
				mWebViewLoaded = true;
			}
		}

		@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		@Override
		public void onReceivedError(final WebView view, final WebResourceRequest request, final WebResourceError errorResponse) {
			// Error code and description are read only from API 23 on; earlier versions log the
			// error object as a whole.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				CoreUtils.logDebug(TAG, "Page error: baseUrl:" + request.getUrl() + " error: " + errorResponse.getErrorCode() + " " + errorResponse.getDescription());
				webViewFailed(request.getUrl().toString(), "onReceivedError " + errorResponse.getErrorCode() + " " + errorResponse.getDescription());
			} else {
				CoreUtils.logDebug(TAG, "Page error: baseUrl:" + request.getUrl() + " error: " + errorResponse);
				webViewFailed(request.getUrl().toString(), "onReceivedError " + errorResponse);
			}
		}

		@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		@Override
		public void onReceivedHttpError(final WebView view, final WebResourceRequest request, final WebResourceResponse errorResponse) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				CoreUtils.logDebug(TAG, "Page http error: baseUrl:" + request.getUrl() + " error: " + errorResponse.getStatusCode() + " " + errorResponse.getReasonPhrase());
			} else {
				CoreUtils.logDebug(TAG, "Page http error: baseUrl:" + request.getUrl() + " error: " + errorResponse);
			}
			// The reason phrase is read on every version, even though the log line above guards it
			// to Lollipop and later.
			webViewFailed(request.getUrl().toString(), "onReceivedHttpError " + errorResponse.getReasonPhrase());
		}

		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		@Override
		public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
			// The listener may be told of the failure, and the handler is cancelled, so the load
			// never goes on past a certificate error.
			CoreUtils.logDebug(TAG, "Page ssl error: " + error);
			webViewFailed(error.getUrl(), "onReceivedSslError " + error.toString());
			handler.cancel();
		}

		@SuppressWarnings("deprecation")
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			CoreUtils.logDebug(TAG, "Page old error: " + description);
			webViewFailed(failingUrl, "onReceivedError " + description);
		}
	};

	/**
	 * With reload false, a finished or in-progress load is left alone. With reload true the URL is
	 * always loaded again. mWebViewLoaded is cleared before the loading check, so a load already
	 * in progress is still treated as unfinished.
	 */
	void loadHomePage(boolean reload) {
		CoreUtils.logDebug(TAG, "Load home page called");
		if (mWebViewLoaded && !reload) {
			CoreUtils.logDebug(TAG, "Webview already loaded");
		} else {
			mWebViewLoaded = false;
			if (mWebViewLoading && !reload) {
				CoreUtils.logDebug(TAG, "Page is already loading");
			} else {
				mWebViewLoading = true;
				CoreUtils.logDebug(TAG, "Loading: " + mHomePageUrl);
				mWebView.loadUrl(mHomePageUrl);
				// Transparency is set again after starting the load, matching the value set at
				// creation.
				mWebView.setBackgroundColor(0);
			}
		}
	}

	/**
	 * Stops screenshot monitoring and hides the overlay button before the view is destroyed, then
	 * drops the view and listener references.
	 */
	void onDestroy() {
		mScreenshotManager.stopScreenshotMonitoring();
		mOverlayButton.hide();
		if(mWebView != null){
			mWebView.removeAllViews();
            mWebView.destroy();
		}
		mWebView = null;
		mListener = null;
	}

	private void requestUserProfile() {
		callJavaScript(mJSUserProfile);
	}

	/**
	 * The try/catch keeps a page-side exception from escaping the injected URL; it goes to the JS
	 * console, which onConsoleMessage logs in debug builds. mWebView must exist, so this only
	 * works between getWebView and onDestroy.
	 */
	private void callJavaScript(String javaScriptString) {
		CoreUtils.logDebug(TAG, "callJavaScript: " + javaScriptString);
			mWebView.loadUrl("javascript:try{" + javaScriptString + "}catch(e){console.log(e);}");
	}

	/**
	 * The text a JS undefined value turns into when passed as a string argument.
	 */
	static final String JS_UNDEFINED = "undefined";

	/**
	 * Replaces every GAME_ID placeholder with the SDK's game UUID in its standard string form.
	 */
	private String getHomePageUrl(String baseUrl) {
		return baseUrl.replace("GAME_ID", MsportsSdk.getInstance().getGameId().toString());
	}

	private boolean isHomePageOrigin(String url) {
		if (url == null) {
			return false;
		}
		final Uri home = Uri.parse(mHomePageUrl);
		final Uri target = Uri.parse(url);
		return home.getScheme() != null && home.getScheme().equalsIgnoreCase(target.getScheme())
				&& home.getHost() != null && home.getHost().equalsIgnoreCase(target.getHost())
				&& home.getPort() == target.getPort();
	}

}
