package com.quabelia.msports.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.quabelia.msports.sdk.ads.AdManager;
import com.quabelia.msports.sdk.ads.applovin.ApplovinSdkManager;
import com.quabelia.msports.sdk.externallogin.ExternalLoginManager;
import com.unity3d.player.UnityPlayer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Plays, under Robolectric, the parts around the SDK that are neither the game nor the SDK:
 * Android, which launches the activities the SDK starts, answers permission requests and binds
 * OverlayService (robolectric.bindRealServices), and the web page in the SDK's WebView, which
 * talks to the SDK through its "android" JavaScript interface. Unity's own part is UnityPlugin's
 * caller. Used by the example and the tests; the stand-in server must be started by the caller.
 */
public class GameHost {
    /** The game's activity, as Unity's player would run it. */
    public static class GameActivity extends Activity {}

    /**
     * Robolectric's WebView, which also records every URL (and javascript: call) loaded into it
     * and the last postUrl, which Robolectric's own drops. Set for all tests in
     * robolectric.properties.
     */
    @Implements(WebView.class)
    public static class ShadowRecordingWebView extends ShadowWebView {
        /**
         * Every loadUrl is recorded in call order, including the javascript: calls the SDK runs.
         */
        public final List<String> loadedUrls = new ArrayList<>();
        public String postedUrl;
        public byte[] postedData;

        @Implementation
        @Override
        protected void loadUrl(String url) {
            loadedUrls.add(url);
            super.loadUrl(url);
        }

        @Implementation
        protected void postUrl(String url, byte[] postData) {
            // The post is not passed to super, so nothing loads; a later post overwrites the
            // earlier one.
            postedUrl = url;
            postedData = postData;
        }
    }

    /** The WebView's file chooser answer, which Robolectric's WebView cannot give. */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class ShadowFileChooserParams {
        @Implementation
        protected static Uri[] parseResult(int resultCode, Intent data) {
            // Returns one Uri only on RESULT_OK with a data Uri; a cancel or an empty result gives
            // null.
            return resultCode == Activity.RESULT_OK && data != null && data.getData() != null ? new Uri[] {data.getData()} : null;
        }
    }

    private static final long TIMEOUT_MS = 10000;
    /**
     * The action of the intent that requestPermissions starts; launchStartedActivities leaves
     * these to answerPermissions.
     */
    private static final String REQUEST_PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS";

    public final ActivityController<GameActivity> game;
    private ActivityController<OverlayActivity> overlay;
    private final List<ActivityController<? extends Activity>> others = new ArrayList<>();
    /** Intents the overlay started for a result that nobody has answered yet (logins, file chooser). */
    public final List<ShadowActivity.IntentForResult> pendingResults = new ArrayList<>();
    /** Intents for other apps (browser, share chooser), which are not launched here. */
    public final List<Intent> outsideIntents = new ArrayList<>();

    public GameHost() {
        // The SDK's singletons outlive a test in the same JVM; a fresh game starts them anew.
        ReflectionHelpers.setStaticField(MsportsSdk.class, "instance", ReflectionHelpers.callConstructor(MsportsSdk.class));
        MsportsSdk.getInstance().getActionQueue().clear();
        ReflectionHelpers.setStaticField(ExternalLoginManager.class, "instance", null);
        ReflectionHelpers.setStaticField(AdManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(ApplovinSdkManager.class, "mInstance", null);
        // sentMessages is static, so it is cleared here or it would carry messages from earlier
        // tests.
        UnityPlayer.sentMessages.clear();
        // Normal permissions are granted at install time.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        game = Robolectric.buildActivity(GameActivity.class).setup();
        // This is set only after setup has resumed the game, so UnityPlugin sees a running
        // activity.
        UnityPlayer.currentActivity = game.get();
    }

    /** Runs the main looper and launches what the SDK started, until nothing is left to do. */
    public void settle() {
        // Launching an activity runs its lifecycle, which may start more activities, so this
        // repeats until a pass finds nothing to do.
        do {
            shadowOf(Looper.getMainLooper()).idle();
        } while (launchStartedActivities());
    }

    /** Settles until the condition holds, while other threads (downloads) answer; fails after 10 s. */
    public void waitFor(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        try {
            while (true) {
                settle();
                if (condition.call()) {
                    return;
                }
                // The deadline is checked after the condition, so a condition that holds at the
                // deadline still passes.
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("Timed out waiting for " + what);
                }
                // Idling the main looper does not wait for other threads, such as OkHttp's, so
                // this gives them time to deliver.
                Thread.sleep(20);
            }
        } catch (AssertionError | RuntimeException e) {
            // Assertions and runtime exceptions from the condition pass through unchanged; only
            // checked ones are wrapped.
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Waits until OverlayService is bound and its WebView is built. */
    public void waitForService() {
        waitFor("OverlayService", () -> MsportsSdk.getInstance().getWebviewHolder() != null);
    }

    public OverlayActivity overlay() {
        return overlay != null ? overlay.get() : null;
    }

    /** The activities other than the overlay that the SDK started, oldest first. */
    public List<Activity> otherActivities() {
        List<Activity> result = new ArrayList<>();
        for (ActivityController<? extends Activity> controller : others) {
            result.add(controller.get());
        }
        return result;
    }

    public WebView webView() {
        // Requires waitForService first; before that the holder is null and this throws.
        return MsportsSdk.getInstance().getWebviewHolder().getWebView(null);
    }

    /** The page's side of the "android" JavaScript interface. */
    public ScriptInterface page() {
        return (ScriptInterface) shadowOf(webView()).getJavascriptInterface("android");
    }

    /** Every URL the SDK loaded into its WebView, JavaScript calls included, oldest first. */
    public List<String> loadedUrls() {
        return ((ShadowRecordingWebView) Shadow.extract(webView())).loadedUrls;
    }

    /** Whether the SDK ran a JavaScript call containing the text. */
    public boolean calledJs(String text) {
        for (String url : loadedUrls()) {
            if (url.startsWith("javascript:") && url.contains(text)) {
                return true;
            }
        }
        return false;
    }

    /** Answers the overlay's pending permission request as the user would. */
    public void answerPermissions(boolean grant) {
        // Requires a pending permission request; with none, request is null and this throws.
        ShadowActivity.PermissionsRequest request = shadowOf(overlay()).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        if (grant) {
            // Permissions are granted before the callback, so any permission check inside it
            // already sees them granted.
            shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        }
        overlay().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        settle();
    }

    /** Hands a result for a pending intent back to the overlay, as Android does when that activity ends. */
    public void answerResult(ShadowActivity.IntentForResult started, int resultCode, Intent data) {
        pendingResults.remove(started);
        shadowOf(overlay()).receiveResult(started.intent, resultCode, data);
        settle();
    }

    private boolean launchStartedActivities() {
        // Robolectric keeps one list of the activities started anywhere in the app, newest first.
        List<ShadowActivity.IntentForResult> startedList = new ArrayList<>();
        ShadowActivity.IntentForResult next;
        // The list is drained through the game's shadow because it is shared by the whole app;
        // inserting at 0 turns newest-first into oldest-first.
        while ((next = shadowOf(game.get()).getNextStartedActivityForResult()) != null) {
            startedList.add(0, next);
        }
        boolean launched = !startedList.isEmpty();
        for (ShadowActivity.IntentForResult started : startedList) {
            if (REQUEST_PERMISSIONS.equals(started.intent.getAction())) {
                continue; // answered through answerPermissions
            } else if (started.intent.getComponent() != null) {
                launch(started.intent);
            } else if (started.requestCode >= 0) {
                pendingResults.add(started);
            } else {
                outsideIntents.add(started.intent);
            }
        }
        // A finishing overlay is destroyed here and counted as work, so settle makes another pass
        // after it.
        if (overlay != null && overlay.get().isFinishing() && !overlay.get().isDestroyed()) {
            overlay.pause().stop().destroy();
            launched = true;
        }
        return launched;
    }

    private void launch(Intent intent) {
        if (OverlayActivity.class.getName().equals(intent.getComponent().getClassName())) {
            // SINGLE_TOP with CLEAR_TOP: a running overlay receives the intent as a new one,
            // paused around it as Android does.
            if (overlay != null && !overlay.get().isFinishing()) {
                overlay.pause().newIntent(intent).resume();
            } else {
                // A new overlay is built when there is none or the old one is already finishing.
                overlay = Robolectric.buildActivity(OverlayActivity.class, intent).setup();
            }
        } else {
            try {
                // Any other component is built from its class name; a name that is not on the
                // classpath fails the run.
                Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                others.add(Robolectric.buildActivity(type, intent).setup());
            } catch (ClassNotFoundException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
