/*
 * Runs as a bound service that owns one WebviewHolder for the overlay and passes host-app calls
 * through to it. onBind reads the home URL from the binding intent's extras and builds the holder.
 * On Lollipop and later it then lets the holder's WebView accept third-party cookies. It also
 * registers a connectivity receiver that reloads the home page once the network is back; onDestroy
 * unregisters the receiver and tears down the holder. Seven of the forwarding methods act only
 * while the holder reports the SDK ready and otherwise drop the call without notice. Every public
 * method dereferences the holder, so each one needs onBind to have run first.
 */
package com.quabelia.msports.sdk;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.webkit.CookieManager;

import com.dorvolin.sdk.core.CoreUtils;
import com.quabelia.msports.sdk.externallogin.ExternalLoginError;
import com.quabelia.msports.sdk.externallogin.ExternalLoginResult;

public class OverlayService extends Service {
	private static final String TAG = "OverlayService";
	private LocalBinder mBinder = new LocalBinder();
	private WebviewHolder mWebviewHolder;

	/**
	 * Lets in-process clients get the service object straight from the IBinder; getService is
	 * package-private, so only classes in this package can call it.
	 */
	public class LocalBinder extends Binder {
		OverlayService getService() {
			return OverlayService.this;
		}
	}

	@Nullable
	@Override
	public IBinder onBind(Intent intent) {
		CoreUtils.logDebug(TAG, "onBind - " + intent);
		// The binding intent must carry the home URL extra; when the extra is absent, binding
		// fails with the RuntimeException below rather than creating a holder.
		String home = intent.getExtras().getString(MsportsSdk.EXTRAS_HOME_URL);
		if (home == null) {
			throw new RuntimeException("Home page can not be null!");
		}
		// The holder has to exist before the cookie step because that step needs its WebView,
		// which is obtained with the SDK's parent activity.
		mWebviewHolder = new WebviewHolder(home, MsportsSdk.getInstance());
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			CookieManager.getInstance().setAcceptThirdPartyCookies(mWebviewHolder.getWebView(MsportsSdk.getInstance().getParent()), true);
		}
		// The receiver is registered here on bind and unregistered in onDestroy, so the two calls
		// stay paired for each bound lifetime.
		registerReceiver(receiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
		return mBinder;
	}

	@Override
	public void onCreate() {
		CoreUtils.logDebug(TAG, "onCreate");
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		CoreUtils.logDebug(TAG, "onDestroy");
		// The receiver is removed before the holder is destroyed, so a late connectivity broadcast
		// cannot reload a page in a torn-down holder.
		unregisterReceiver(receiver);
		mWebviewHolder.onDestroy();
	}

	public void showMenu() {
		CoreUtils.logDebug(TAG, "showMenu: " + mWebviewHolder.isSdkReady());
		if (mWebviewHolder.isSdkReady()) {
			mWebviewHolder.showMenu();
		}
	}

	public void postScore(double score) {
		CoreUtils.logDebug(TAG, "postScore: " + mWebviewHolder.isSdkReady());
		if (mWebviewHolder.isSdkReady()) {
			// The score goes to the holder as Java's decimal text, so 12 becomes "12.0" and
			// 10000000 becomes "1.0E7".
			mWebviewHolder.postScore(Double.toString(score));
		}
	}

    public void onExternalLoginSuccess(ExternalLoginResult externalLoginResult) {
        if(mWebviewHolder.isSdkReady()) {
            mWebviewHolder.onExternalLoginSuccess(externalLoginResult);
        }
    }

    public void onExternalLoginError(ExternalLoginError error) {
        if(mWebviewHolder.isSdkReady()) {
            mWebviewHolder.onExternalLoginError(error);
        }
    }

	public void onAdCompleted() {
		if (mWebviewHolder.isSdkReady()) {
			mWebviewHolder.onAdCompleted();
		}
	}

	public void onAdUnavailable() {
		if (mWebviewHolder.isSdkReady()) {
			mWebviewHolder.onAdUnavailable();
		}
	}

	public void gameStart() {
		CoreUtils.logDebug(TAG, "gameStart: " + mWebviewHolder.isSdkReady());
		if (mWebviewHolder.isSdkReady()) {
			mWebviewHolder.gameStart();
		}
	}

	public void loadHome() {
		mWebviewHolder.loadHome();
	}

	public WebviewHolder getWebviewHolder() {
		return mWebviewHolder;
	}

	public void setNotificationToken(String token) {
		mWebviewHolder.setNotificationToken(token);
	}

	/**
	 * Only logs when the network is lost; when a check finds it available, it reloads the home
	 * page by passing true to loadHomePage.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			CoreUtils.logDebug(TAG, "Connectivity changed: disconnected=" + intent.getExtras().getBoolean("noConnectivity"));
			if(!CoreUtils.isNetworkAvailable(OverlayService.this)){
				CoreUtils.logDebug(TAG, "Connectivity lost");
			} else {
				CoreUtils.logDebug(TAG, "Connectivity restored. Reloading SDK...");
				mWebviewHolder.loadHomePage(true);
			}
		}
	};

	public void onParentActivityResumed() {
		CoreUtils.logDebug(TAG, "onParentActivityResumed");
		// Shows the overlay button while the host activity is in the foreground; the paused hook
		// below hides it with false.
		mWebviewHolder.toggleOverlayButton(true);
	}

	public void onParentActivityPaused() {
		CoreUtils.logDebug(TAG, "onParentActivityPaused");
		mWebviewHolder.toggleOverlayButton(false);
	}

}
