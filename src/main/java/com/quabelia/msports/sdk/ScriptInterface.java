/*
 * Acts as the object exposed to the WebView's JavaScript. Each annotated method runs on a WebView
 * background thread, not the UI thread, and most turn the call into a Message on the given
 * Handler. The Message's what code comes from JS_EVENT, and its obj carries any payload: a String,
 * Pair, ScoreInfo, AdInfo or TimerClickInfo. getScreeenshot instead returns a value at once, read
 * from ScreenshotManager. JS_EVENT maps each event between a JavaScript name and a numeric code.
 * Only entries with a non-empty name can arrive through postEvent; the rest are sent by their own
 * methods.
 */
package com.quabelia.msports.sdk;

import android.os.Handler;
import android.util.Pair;
import android.webkit.JavascriptInterface;

import com.dorvolin.sdk.core.CoreUtils;

public class ScriptInterface {
	private static final String TAG = "JSDK";
	private final Handler mHandler;
	private final ScreenshotManager mScreenshotManager;

	ScriptInterface(Handler h, ScreenshotManager sm) {
		mHandler = h;
		mScreenshotManager = sm;
	}

	@JavascriptInterface
	public void postEvent(String event) {
		CoreUtils.logDebug(TAG, "postEvent: " + event);
		// Only the non-empty names (Ready, Shown, Hidden, Play, PostScore, UIReady) are meant for
		// postEvent. An empty string matches OPEN_URL, the first entry with an empty name, and
		// null matches nothing, which gives UNKNOWN.
		JS_EVENT e = JS_EVENT.fromName(event);
		if (e == JS_EVENT.UNKNOWN) {
			CoreUtils.logDebug(TAG, "ERROR: unknown event from JS: " + e);
		} else {
			mHandler.sendMessage(mHandler.obtainMessage(e.what));
		}
	}

	@JavascriptInterface
	public void onError(String log) {
		CoreUtils.logDebug(TAG, "onError: " + log);
		mHandler.sendMessage(mHandler.obtainMessage(JS_EVENT.ERROR.what, log));
	}

	@JavascriptInterface
	public void openUrl(String url) {
		CoreUtils.logDebug(TAG, "openUrl: " + url);
		mHandler.sendMessage(mHandler.obtainMessage(JS_EVENT.OPEN_URL.what, url));
	}

	@JavascriptInterface
	public void showAlert(String title, String message) {
		CoreUtils.logDebug(TAG, "showAlert: " + title + " : " + message);
		mHandler.sendMessage(mHandler.obtainMessage(JS_EVENT.SHOW_ALERT.what, new Pair<>(title, message)));
	}


	@JavascriptInterface
	public void getSubmitScoreKey(String gameId, String tournamentId, String matchId, String accountId, String score, String platform) {
		CoreUtils.logDebug(TAG, "getSubmitScoreKey: " + gameId + "|" + tournamentId + "|" + matchId + "|" + accountId + "|" + score + "|" + platform);
		// JavaScript's undefined arrives as the text "undefined"; both it and null become "0"
		// before the ScoreInfo is built, so the signed string carries "0" for the match.
		if (matchId == null || matchId.equals("undefined")) {
			matchId = "0";
		}
		ScoreInfo info = new ScoreInfo(gameId, tournamentId, matchId, accountId, score, platform);
		mHandler.sendMessage(mHandler.obtainMessage(JS_EVENT.GET_SCORE_KEY.what, info));
	}

    @SuppressWarnings("unused")
    enum JS_EVENT {
		READY("Ready", 0),
		SHOWN("Shown", 1),
		HIDDEN("Hidden", 2),
		PLAY("Play", 3),
        POST_SCORE("PostScore", 4),
        OPEN_URL("", 5),
        SHOW_ALERT("", 6),
		SHOW_AD("", 7),
		GET_SCORE_KEY("", 8),
		TIMER_CLICK("", 9),
		CANCEL_AD("", 10),
		ERROR("", 11),
        UI_READY("UIReady", 12),
		USER_PROFILE("", 14),
		SHARE_POPUP("", 15),
		DEVICE_ID("", 16),
		START_PVP_MATCH("", 17),
		LOGIN_WITH_FACEBOOK("", 18),
		LOGIN_WITH_GOOGLE("", 19),
		UNKNOWN("", -1);

		private String name;
		private int what;

		JS_EVENT(String name, int what) {
			this.name = name;
			this.what = what;
		}

		public static JS_EVENT fromName(String name) {
			for (JS_EVENT event : JS_EVENT.values()) {
				if (event.name.equals(name)) {
					return event;
				}
			}
			return UNKNOWN;
		}

		/**
		 * Maps a Message.what back to its event; an unlisted code such as 13 gives UNKNOWN.
		 */
		public static JS_EVENT fromWhat(int what) {
			for (JS_EVENT event : JS_EVENT.values()) {
				if (event.what == what) {
					return event;
				}
			}
			return UNKNOWN;
		}
	}

	/**
	 * toString joins a fixed prefix and the six fields with "|", and SdkUtils.hashIt signs that
	 * text. Any change to field order, separator or prefix therefore changes every signature.
	 * Example: g1, t2, 0, a9, 100, android gives PREFIX|g1|t2|0|a9|100|android.
	 */
	public static class ScoreInfo {
		public ScoreInfo(String gameId, String tournamentId, String matchId, String accountId, String score, String platform) {
			this.gameId = gameId;
			this.tournamentId = tournamentId;
			this.matchId = matchId;
			this.accountId = accountId;
			this.score = score;
			this.platform = platform;
		}

		public String gameId;
		public String tournamentId;
		public String matchId;
		public String accountId;
		public String score;
		public String platform;

		@Override
		public String toString() {
			String PREFIX = "LV7b9W;_BLceqf}_ZVd/;q)fW,fFh";
			return PREFIX + "|" + gameId + "|" + tournamentId + "|" + matchId + "|" + accountId + "|" + score + "|" + platform;
		}
	}

	/**
	 * Carries an ad request to the Handler; its type comes from WebviewHolder.AD_TYPE.fromType
	 * applied to the raw type string.
	 */
	public static class AdInfo {
		AdInfo(WebviewHolder.AD_TYPE type, String title, String message) {
			this.type = type;
			this.title = title;
			this.message = message;
		}

		public WebviewHolder.AD_TYPE type;
		public String title;
		public String message;

		@Override
		public String toString() {
			return this.type + ":" + this.title + ":" + this.message;
		}
	}

	@JavascriptInterface
	public void cancelAd() {
		mHandler.sendMessage(mHandler.obtainMessage(JS_EVENT.CANCEL_AD.what));
	}

	@JavascriptInterface
	public void showAd(String type, String title, String message) {
		CoreUtils.logDebug(TAG, "showAd: " + type + " : " + title + " : " + message);
		mHandler.sendMessage(mHandler.obtainMessage(JS_EVENT.SHOW_AD.what, new AdInfo(WebviewHolder.AD_TYPE.fromType(type), title, message)));
	}

	public static class TimerClickInfo {
		public String status;
		public String timeLeft;
		public String totalTime;

		/**
		 * The argument order (status, totalTime, timeLeft) differs from the field order; toString
		 * follows the argument order, so ("running", "60", "15") prints running|60|15.
		 */
		public TimerClickInfo(String status, String totalTime, String timeLeft) {
			this.status = status;
			this.timeLeft = timeLeft;
			this.totalTime = totalTime;
		}

		@Override
		public String toString() {
			return status + "|" + totalTime + "|" + timeLeft;
		}
	}

	@JavascriptInterface
	public void onTimerClick(String status, String totalTime, String timeLeft) {
		mHandler.sendMessage(mHandler.obtainMessage(JS_EVENT.TIMER_CLICK.what, new TimerClickInfo(status, totalTime, timeLeft)));
	}

    @JavascriptInterface
    public void onUserProfile(String json) {
        mHandler.sendMessage(mHandler.obtainMessage(JS_EVENT.USER_PROFILE.what, json));
    }

	@JavascriptInterface
	public void showSharePopup(String subject, String text) {
		mHandler.sendMessage(mHandler.obtainMessage(JS_EVENT.SHARE_POPUP.what, new Pair<>(subject, text)));
	}

	@JavascriptInterface
	public void getDeviceId() {
		CoreUtils.logDebug(TAG, "getDeviceId");
		// Sends DEVICE_ID with no payload; nothing is returned to the script from this call.
		mHandler.sendMessage(mHandler.obtainMessage(JS_EVENT.DEVICE_ID.what));
	}

	@JavascriptInterface
	public void loginWithFacebookApp() {
		mHandler.sendMessage(mHandler.obtainMessage(JS_EVENT.LOGIN_WITH_FACEBOOK.what));
	}

	@JavascriptInterface
	public void loginWithGoogle() {
		mHandler.sendMessage(mHandler.obtainMessage(JS_EVENT.LOGIN_WITH_GOOGLE.what));
	}

	/**
	 * Runs the file read on the JavaScript bridge thread, so the script waits for it to finish.
	 * The script gets null when there is no new screenshot or the read fails.
	 */
	@JavascriptInterface
	public String getScreeenshot() {
		CoreUtils.logDebug(TAG, "getScreeenshot");
		return mScreenshotManager.getScreenshot();
	}

	@JavascriptInterface
	public void startPVPMatch(String details) {
		CoreUtils.logDebug(TAG, "startPVPMatch: " + details);
		mHandler.sendMessage(mHandler.obtainMessage(JS_EVENT.START_PVP_MATCH.what, details));
	}
}
