/*
 * Full-screen activity that hosts the SDK's shared WebView and carries out actions queued on the
 * MsportsSdk singleton: splash show, dismiss and timeout, menu, file chooser, ads, runtime
 * permissions, external logins and finish. The queue is drained on every onNewIntent and onResume,
 * and each event is removed once handled. The WebView belongs to the SDK's WebviewHolder; it is
 * attached to a RelativeLayout on resume and detached on pause, but only while no splash dialog is
 * shown, and it is also detached on finish. Results from started activities and permission prompts
 * go back to the file chooser state, the tracker or static MsportsSdk handlers.
 */
package com.quabelia.msports.sdk;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.dorvolin.sdk.core.BootstrapConfig;
import com.dorvolin.sdk.core.CoreUtils;
import com.quabelia.msports.sdk.ads.AdManager;
import com.quabelia.msports.sdk.externallogin.ExternalLoginManager;
import com.quabelia.msports.sdk.impl.PermissionDialog;
import com.quabelia.msports.sdk.impl.SplashDialog;

import java.util.Arrays;
import java.util.Iterator;
import java.util.StringTokenizer;

/**
 * OverlayActivity is an entry point invoked by tapping on the MSports sdk button or by other sdk
 * API calls made by the application.
 * All actions on the screen are executed by this activity. Communication to sdk is done via
 * the action queue of queued action events.
 */

public class OverlayActivity extends Activity {
    private final static String TAG  = "OverlayActivity";

    /**
     * Request codes tell results apart in onActivityResult and onRequestPermissionsResult; codes
     * 10 and 1 are handled here, and every other activity result is forwarded to
     * MsportsSdk.onActivityResult.
     */
    private final static int REQUEST_CODE_SELECT_FILE               = 10;
    private final static int REQUEST_CODE_GOOGLE_API_AVAILABILITY   = 1;
    private final static int REQUEST_CODE_PERMISSION                = 20;

    /**
     * True between onResume and onPause; ACTION_DISMISS_SPLASH checks it, so a WebView is attached
     * only in the foreground, and otherwise the next onResume attaches it.
     */
    private boolean mResumed = false;
    /**
     * Non-null while the splash dialog is shown; onResume and onPause skip attaching and detaching
     * the WebView while it is set.
     */
    private SplashDialog        mSplash;
    private RelativeLayout      mContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        CoreUtils.logDebug(TAG, "onCreate: intent=" + (getIntent() != null ? getIntent().getAction():"null"));
        super.onCreate(savedInstanceState);
        // Kept in a field because addWebView, removeWebView and onDestroy all work on this same
        // layout.
        mContent = createContentView();
        setContentView(mContent, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        CoreUtils.logDebug(TAG, "onNewIntent " + intent.getAction());
        // setIntent is not called, so getIntent in onResume still reports the launching action;
        // the queue is drained here and again in the following onResume, and events already
        // removed do not run twice.
        processActionEvents();
    }

    @Override
    protected void onStart() {
        CoreUtils.logDebug(TAG, "onStart: " + hasWindowFocus() + " -> " + isTaskRoot());
        super.onStart();
    }

    @Override
    protected void onResume() {
        CoreUtils.logDebug(TAG, "onResume: originated_by=" + getIntent().getAction());
        super.onResume();
        mResumed = true;
        // Events run before the WebView is attached, so a SHOW_SPLASH queued with this launch sets
        // mSplash first and the WebView is not attached under the splash.
        processActionEvents();
        if (mSplash == null) {
            addWebView();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        CoreUtils.logDebug(TAG, "onActivityResult: " + requestCode + " -> " + resultCode + " -> " + data);
        switch (requestCode) {
            case REQUEST_CODE_SELECT_FILE: //file select
                // The chooser state lives on the SDK, not on this activity; when it is null the
                // picked file is dropped.
                WebviewHolder.FileChooserState state = MsportsSdk.getInstance().getFileChooserState();
                if (state != null) {
                    state.onFileChosen(resultCode, data);
                }
                break;
            case REQUEST_CODE_GOOGLE_API_AVAILABILITY: // Google API availability
                if (resultCode == RESULT_OK ) {
                    CoreUtils.logDebug(TAG, "GoogleApiAvailability: onActivityResult RESULT_OK");
                    if (getWebviewHolder() != null) {
                        // After a successful Google API availability resolution, the tracker's
                        // default properties are added again.
                        getWebviewHolder().trackerAddDefaultProps(getApplicationContext(), null);
                    }
                } else {
                    CoreUtils.logDebug(TAG, "GoogleApiAvailability: onActivityResult " + requestCode);
                }
                break;
            default:
                MsportsSdk.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onPause() {
        CoreUtils.logDebug(TAG, "onPause");
        mResumed = false;
        // Mirrors onResume: while a splash is up, the WebView was never attached, so there is
        // nothing to detach.
        if (mSplash == null) {
            removeWebView();
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        CoreUtils.logDebug(TAG, "onStop");
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        CoreUtils.logDebug(TAG, "onDestroy");
        // Detaches everything, including the shared WebView, so it has no parent tied to this
        // destroyed activity; addWebView refuses a WebView that still has a parent.
        mContent.removeAllViews();
        super.onDestroy();
    }

    /**
     * Back press reloads the home page in the webview.
     * If the webview holder is not available, the activity is finished.
     */
    @Override
    public void onBackPressed() {
        CoreUtils.logDebug(TAG, "onBackPressed - reloading page");
        if (getWebviewHolder() != null) {
            getWebviewHolder().loadHomePage(true);
        } else {
            finish();
        }
    }

    @Override
    public void finish() {
        // remove webview from view
        CoreUtils.logDebug(TAG, "finish");
        // Detaching before finishing frees the WebView for the next instance of this activity.
        removeWebView();
        super.finish();
    }

    /**
     * Iterates over action queue and executes all of them.
     */
    private void processActionEvents() {
        CoreUtils.logDebug(TAG, "processActionEvents: ready=" + (getWebviewHolder() != null ? getWebviewHolder().isSdkReady() : "null") + " size=" + MsportsSdk.getInstance().getActionQueue().size());
        if (!MsportsSdk.getInstance().getActionQueue().isEmpty()) {
            // Events are consumed in queue order; ACTION_FINISH only requests finishing, so events
            // queued after it in the same pass still run.
            final Iterator<MsportsSdk.ActionEvent> iterator = MsportsSdk.getInstance().getActionQueue().iterator();
            while (iterator.hasNext()) {
                final MsportsSdk.ActionEvent action = iterator.next();
                CoreUtils.logDebug(TAG, "Action: " + action.action.name());
                switch (action.action) {
                    case ACTION_SHOW_SPLASH:
                        // Repeated SHOW_SPLASH events while a splash is up are ignored by
                        // showSplash.
                        showSplash();
                        break;
                    case ACTION_DISMISS_SPLASH:
                        if (mSplash != null) {
                            dismissSplash();
                            // If splash screen was on top of screen, add webview below,
                            // but only while the activity is currently resumed.
                            if (mResumed) {
                                addWebView();
                            }
                        }
                        break;
                    case ACTION_SPLASH_TIMEOUT:
                        // The timeout dismisses the splash, reports an error through the SDK, then
                        // finishes the activity.
                        onSplashTimeout();
                        break;
                    case ACTION_SHOW_MENU:
                        showMenu();
                        break;
                    case ACTION_FILE_CHOOSER:
                        WebviewHolder.FileChooserState state = MsportsSdk.getInstance().getFileChooserState();
                        if (state != null) {
                            // The chooser is started with REQUEST_CODE_SELECT_FILE, so its result
                            // returns through the first case of onActivityResult.
                            state.openChooser(this, REQUEST_CODE_SELECT_FILE);
                        }
                        break;
                    case ACTION_SHOW_AD:
                        showAd(action);
                        break;
                    case ACTION_CANCEL_AD:
                        cancelAd();
                        break;
                    case ACTION_PERMISSIONS:
                        requestPermissions(action);
                        break;
                    case ACTION_FB_LOGIN:
                        ExternalLoginManager.getInstance().loginWithFacebook(this);
                        break;
                    case ACTION_GOOGLE_LOGIN:
                        ExternalLoginManager.getInstance().loginWithGoogle(this);
                        break;
                    case ACTION_FINISH:
                        finish();
                    default:
                        break;
                }
                // Removal follows handling, so an event is consumed even when its handler does
                // nothing, for example DISMISS_SPLASH with no splash shown.
                iterator.remove();
            }
        }
    }

    private void requestPermissions(final MsportsSdk.ActionEvent action) {
        final String permValues = action.extras.get(MsportsSdk.EXTRAS_PERMISSIONS);
        CoreUtils.logDebug(TAG, "requestPermissions: " + permValues);
        if (permValues == null || permValues.isEmpty()) {
            CoreUtils.logWarn(TAG, "Permissions are missing in action: " + action);
            finish();
            return;
        }
        // Expects a comma-separated list;
        // "android.permission.CAMERA,android.permission.RECORD_AUDIO" gives tokenCount 2 and a
        // two-element array. Tokens are not trimmed, so the list must have no spaces around
        // commas.
        final StringTokenizer permTokenizer = new StringTokenizer(permValues, ",");
        final int tokenCount = permTokenizer.countTokens();
        if (tokenCount == 0) {
            CoreUtils.logWarn(TAG, "Permissions are missing in action: " + action + " -> " + permValues);
            finish();
        }
        final String[] permissions = new String[tokenCount];
        int index = 0;
        while (permTokenizer.hasMoreTokens()) {
            permissions[index++] = permTokenizer.nextToken();
        }
        // On this path MsportsSdk.onRequestPermissionsResult is not called.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            //permission is automatically granted on sdk<23 upon installation
            return;
        } else {
            // The loop stops at the first permission not granted, and a single request then asks
            // for the whole array, already granted entries included; when all are granted nothing
            // is requested and no result arrives.
            for (final String permission : permissions) {
                if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    CoreUtils.logDebug(TAG, "requestPermissions - permission not granted: " + permission);
                    // Android returns true here when the user denied the permission earlier
                    // without choosing not to be asked again; the dialog shows the action's
                    // EXTRAS_PERMISSION_REASON text before the system prompt.
                    if (shouldShowRequestPermissionRationale(permission)) {
                        //show dialog explainig why we need the permissions
                        CoreUtils.logDebug(TAG, "requestPermissions shows reson for " + permission);
                        final PermissionDialog dialog = new PermissionDialog();
                        final Bundle args = new Bundle();
                        args.putString("text", action.extras.get(MsportsSdk.EXTRAS_PERMISSION_REASON));
                        dialog.setArguments(args);
                        dialog.setDismissListener(new DialogInterface.OnDismissListener() {
                            @TargetApi(Build.VERSION_CODES.M)
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                CoreUtils.logDebug(TAG, "requestPermissions - reason dialog dismissed");
                                // Resolves to Activity.requestPermissions(String[], int), an API
                                // 23 method, hence the TargetApi annotation; the system prompt
                                // appears only after the reason dialog is dismissed.
                                requestPermissions(permissions, REQUEST_CODE_PERMISSION);
                            }
                        });
                        dialog.show(getFragmentManager(), "permission");
                    } else {
                        requestPermissions(permissions, REQUEST_CODE_PERMISSION);
                    }
                    // One request carries every permission of the action.
                    break;
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        CoreUtils.logDebug(TAG, "onRequestPermissionsResult: " + Arrays.toString(permissions) + " -> " + Arrays.toString(grantResults));
        switch (requestCode) {
            case REQUEST_CODE_PERMISSION: //permission result from requestPermissions
                // Grant results are passed on exactly as Android delivered them, in the same order
                // as the permission names.
                MsportsSdk.onRequestPermissionsResult(permissions, grantResults);
                break;
            default:
                CoreUtils.logWarn(TAG, "Unexpected requestCode in onRequestPermissionsResult: " + requestCode);
        }
    }

    /**
     * Called when Splash screen reports timeout in loading the sdk.
     */
    private void onSplashTimeout() {
        CoreUtils.logDebug(TAG, "Splash.onCancel");
        dismissSplash();
        // The error is reported before finish so the SDK learns of the timeout while this activity
        // is still alive.
        MsportsSdk.onError("Timed out loading MSports SDK", false);
        finish();
    }

    /**
     * Removes splash screen from activity.
     */
    private void dismissSplash() {
        CoreUtils.logDebug(TAG, "dismissSplash: " + mSplash);
        if (mSplash != null) {
            mSplash.dismiss();
            // Clearing the field lets onResume and onPause manage the WebView again and lets a
            // later showSplash create a new dialog.
            mSplash = null;
        }
    }

    /**
     * Shows splash screen
     */
    private void showSplash() {
        CoreUtils.logDebug(TAG, "showSplash: " + mSplash);
        if (mSplash == null) {
            mSplash = new SplashDialog();
            Bundle args = new Bundle();
            // The splash timeout comes from the bootstrap config key SPLASH_TIMEOUT, with 60000 as
            // the default, and is stored as a long under "ms_total"; "ms_failure" is true when no
            // network is available.
            args.putLong("ms_total", MsportsSdk.getInstance()
                    .getIntConfigParam(BootstrapConfig.SPLASH_TIMEOUT, 60000, true));
            args.putBoolean("ms_failure", !CoreUtils.isNetworkAvailable(getApplicationContext()));
            mSplash.setArguments(args);
            mSplash.show(getFragmentManager(), "splash");
        }
    }

    /**
     * Tries to activate the MSports menu on embedded webview
     */
    private void showMenu() {
        CoreUtils.logDebug(TAG, "showMenu");
        if (getWebviewHolder() != null) {
            // Without a holder the SDK has no WebView to show a menu in, so the activity finishes
            // instead of staying empty.
            getWebviewHolder().showMenu();
        } else {
            Log.e(TAG, "showMenu: WebviewHolder is null - SDK is not ready yet");
            finish();
        }
    }

    private void cancelAd() {
        CoreUtils.logDebug(TAG, "cancelAd");
        AdManager.getInstance().cancelAd();
    }

    private WebviewHolder getWebviewHolder() {
        return MsportsSdk.getInstance().getWebviewHolder();
    }

    private void showAd(MsportsSdk.ActionEvent action) {
        // Missing extras leave the type UNKNOWN, which reaches the default case and is reported to
        // AdManager as a display failure instead of being dropped silently.
        WebviewHolder.AD_TYPE type = WebviewHolder.AD_TYPE.UNKNOWN;
        if (action.extras != null) {
            type = WebviewHolder.AD_TYPE.fromType(action.extras.get(MsportsSdk.EXTRAS_AD_TYPE));
        }
        CoreUtils.logDebug(TAG, "showAd: " + type + " (" + (action.extras != null ? action.extras.get(MsportsSdk.EXTRAS_AD_TYPE):null) + ")");
        switch (type) {
            case FULL_SCREEN_VIDEO_AD:
                AdManager.getInstance().displayAd(AdManager.AD_TYPE.INTERSTITIAL, this);
                break;
            case REWARD_VIDEO_AD:
                AdManager.getInstance().displayAd(AdManager.AD_TYPE.REWARD, this);
                break;
            default:
                AdManager.getInstance().onAdDisplayFailed("Unsupported ad type: " + type);
                break;
        }
    }

    /**
     * Creates a simple content where the webview is added as full screen
     */
    private RelativeLayout createContentView() {
        RelativeLayout layout = new RelativeLayout(this);
        // A translucent dark background is shown wherever the WebView is not drawn, for example
        // while it is detached.
        layout.setBackgroundResource(android.R.drawable.screen_background_dark_transparent);
        return layout;
    }

    /**
     * Gets webview from webviewholder and adds it to content layout
     */
    private void addWebView() {
        CoreUtils.logDebug(TAG, "addWebView");
        // The WebView is requested for the SDK's parent activity; a missing holder and a null
        // WebView both lead to finish.
        final WebView webView = getWebviewHolder() != null ? getWebviewHolder().getWebView(MsportsSdk.getInstance().getParent()) : null;
        if (webView == null) {
            CoreUtils.logDebug(TAG, "addWebView: WebView is null - SDK is not initialized yet");
            finish();
        } else if (webView.getParent() != null) {
            CoreUtils.logDebug(TAG, "addWebView: WebView is already attached to another view");
            finish();
        } else {
            final RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            // With MATCH_PARENT in both directions the WebView fills the layout, and centering
            // keeps it in place if the holder's WebView is later resized.
            lp.addRule(RelativeLayout.CENTER_IN_PARENT);
            mContent.addView(webView, lp);
        }
    }

    /**
     * Removes the webview from content layout
     */
    private void removeWebView() {
        // With no holder there is nothing to detach, and the activity is left as it is.
        if (getWebviewHolder() != null) {
            final WebView webView = getWebviewHolder().getWebView(MsportsSdk.getInstance().getParent());
            if (webView == null) {
                Log.e(TAG, "removeWebView: WebView is null - SDK is not initialized yet");
                // Activity's own finish, as finish() here would call removeWebView again.
                super.finish();
            } else {
                mContent.removeView(webView);
            }
        }
    }
}
