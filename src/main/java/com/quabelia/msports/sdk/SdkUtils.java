/*
 * Gathers static helpers that the SDK calls from its WebView bridge and host code, and that share
 * no state with one another. They show popups only while the SDK has a parent activity, and sign
 * score data with HMAC-SHA256 over the text from ScoreInfo.toString. They also launch share and
 * browser intents from any context and look up the advertising ID, with a caller-supplied
 * fallback. The remaining helpers derive a time-bucketed device hash and keep an install time in
 * SharedPreferences.
 */
package com.quabelia.msports.sdk;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Base64;
import android.view.View;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.dorvolin.sdk.core.CoreUtils;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class SdkUtils {
	private static String TAG = "MsprtUtils";
	
    /**
     * Does nothing when the SDK has no parent activity, since OverlayPopup is only shown while one
     * is set.
     */
    public static void makeToast(CharSequence title, CharSequence message, int duration, boolean useToast) {
        if (MsportsSdk.getInstance().getParent() != null) {
			CoreUtils.logDebug(TAG, "makeToast: title=" + title + " message=" + message + " duration=" + duration);
			new OverlayPopup(title, message, duration, useToast).show();
        }
    }
    
	/**
	 * The key text becomes the raw HMAC key. The 32-byte digest encodes to 44 URL-safe base64
	 * characters including padding; trim removes the line break the encoder appends, since
	 * URL_SAFE alone does not suppress wrapping.
	 */
	public static String hashIt(ScriptInterface.ScoreInfo info, String key) throws InvalidKeyException, NoSuchAlgorithmException {
		final String message = info.toString();

		final Mac sha256_HMAC;
			sha256_HMAC = Mac.getInstance("HmacSHA256");
		final SecretKeySpec secret_key = new SecretKeySpec(key.getBytes(), "HmacSHA256");
			sha256_HMAC.init(secret_key);
			return Base64.encodeToString(sha256_HMAC.doFinal(message.getBytes()), Base64.URL_SAFE).trim();
	}

	public static void forceFullScreen(Activity parent) {
		View decorView = parent.getWindow().getDecorView();
		// Hide the status bar.
		int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN;
		// Setting this one flag replaces any other system UI flags already set on the decor view.
		decorView.setSystemUiVisibility(uiOptions);
		// Remember that you should never show the action bar if the
		// status bar is hidden, so hide that too if necessary.
		ActionBar actionBar = parent.getActionBar();
		if (actionBar != null) {
			actionBar.hide();
		}
	}

	public static void showSendChooser(Context context, String subj, String body) {
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, subj);
		sendIntent.putExtra(Intent.EXTRA_TEXT, body);
		sendIntent.setType("text/plain");
		String title = context.getResources().getString(R.string.share_chooser_title);
		final Intent chooser = Intent.createChooser(sendIntent, title);
		// FLAG_ACTIVITY_NEW_TASK is required when the context is not an Activity, for example a
		// service; the same applies in openUrl below.
		chooser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(chooser);
	}

	public static void openUrl(Context c, String url) {
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		c.startActivity(browserIntent);
	}

	public interface ResultCallback<T> {
		void onResult(T result);
	}

	/**
	 * Runs the blocking lookup on an AsyncTask because the advertising ID client must not be
	 * called on the main thread. The callback runs on the UI thread, and a null result becomes
	 * defaultValue.
	 */
	public static void getAdvertisementId(final Context context, final String defaultValue, final ResultCallback<String> callback) {
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {
				return getAdvertisementId(context, defaultValue);
			}

			@Override
			protected void onPostExecute(String advertisementId) {
				callback.onResult(advertisementId == null ? defaultValue : advertisementId);
			}
		};
		task.execute();
	}

	/**
	 * Never throws: a null ID or any Throwable from the client both fall back to defaultValue,
	 * which may itself be null.
	 */
	public static String getAdvertisementId(Context context, String defaultValue) {
        String id;
		try {
			id = AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
			if (id != null) {
				return id;
			}
			CoreUtils.logWarn(TAG, "AdvertisingIdClient returned null");
		}catch (Throwable e) {
			CoreUtils.logWarn(TAG, "AdvertisingIdClient failed", e);
		}
		id = defaultValue;
        return id;
	}

    public static String getDeviceIdHash(String adId, long timeLimit) {
        // The bucket is the current time divided by timeLimit seconds, so the hash stays the same
        // within each window. Example: timeLimit 3600 at 7,200,000 ms gives bucket 2 until
        // 10,800,000 ms. A timeLimit of 0 throws ArithmeticException.
        return CoreUtils.sha1("zQ^#CkA3xZXqWLA+t*J=psGpp%bm?PVX" + adId + ((int) (System.currentTimeMillis() / (1000L * timeLimit))));
    }

    private static final String PREF_FILE = "shared_prefs";
    private static final String PREF_KEY_INSTALL_TIME_SEC = "install_time";
    /**
     * The first call stores the current time in epoch seconds (1,234,567 ms stores 1234) and
     * returns it; later calls return that stored value. A value of -1 marks "not yet stored", and
     * commit writes the value before this method returns.
     */
    public static long getInstallTimestamp(Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        final long installTime = pref.getLong(PREF_KEY_INSTALL_TIME_SEC, -1);
        if (installTime < 0) {
            final long ts = System.currentTimeMillis() / 1000;
            pref.edit().putLong(PREF_KEY_INSTALL_TIME_SEC, ts).commit();
            return ts;
        }
        return installTime;
    }
}
