/*
 * Tests each call the page makes on the SDK's script interface and the answer that comes back,
 * each on an overlay that showOverlay has loaded and marked Ready and UIReady. Answers to the page
 * are checked as JavaScript calls through host.calledJs, and messages to the game through the
 * Unity messages list. Intents sent out of the app are checked through host.outsideIntents or
 * host.pendingResults, which host.answerResult completes. The last tests cover the overlay's own
 * lifecycle: a home page load error, a splash timeout, and reloads after connectivity returns or
 * Back is pressed.
 */
package com.quabelia.msports.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.quabelia.msports.sdk.ads.AdManager;
import com.quabelia.msports.sdk.externallogin.Constants;
import com.facebook.login.LoginManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** What the page asks of the SDK through the "android" interface, and what the SDK answers. */
public class PageCallsTest extends SdkTestBase {
    private static final String ACCOUNT_ID = "0d6f0e43-8f1b-4c53-9a2e-1f4b7d9c2a11";

    private Application app() {
        // Robolectric's application is used here to reach the latest popup window and to send
        // broadcasts.
        return (Application) RuntimeEnvironment.getApplication();
    }

    @Test
    public void userProfileReachesUnityAndIsSentAgainWhenTheOverlayShows() {
        showOverlay();
        host.page().onUserProfile("{\"account_id\":\"" + ACCOUNT_ID + "\",\"gender\":\"male\",\"dob\":null}");
        host.settle();
        // The profile message joins the game ID and the account ID with underscores.
        String expected = "_user_profile_" + GAME_ID + "_" + ACCOUNT_ID;
        assertEquals(expected, unity().get(unity().size() - 1));
        assertEquals(ACCOUNT_ID, MsportsSdk.getInstance().getUserProfile().accountId.toString());

        host.page().postEvent("Shown");
        host.settle();
        // On Shown, the last two Unity messages are "shown" followed by the stored profile, sent
        // again.
        assertEquals("shown", unity().get(unity().size() - 2));
        assertEquals(expected, unity().get(unity().size() - 1));
    }

    @Test
    public void scoreKeyIsTheHmacOfTheScoreInfoAndOnlyForThisGame() throws Exception {
        showOverlay();
        // The third argument, "undefined", is expected below as "0", and the second call uses a
        // game ID other than GAME_ID.
        host.page().getSubmitScoreKey(GAME_ID, "tournament", "undefined", ACCOUNT_ID, "1250", "android");
        host.page().getSubmitScoreKey("00000000-0000-0000-0000-000000000000", "tournament", "7", ACCOUNT_ID, "1250", "android");
        host.settle();

        // The expected key is HMAC-SHA256 of ScoreInfo.toString, keyed with the game secret and
        // written in URL-safe Base64 with padding, so the 32-byte MAC gives 44 characters.
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(SECRET.getBytes(), "HmacSHA256"));
        String info = new ScriptInterface.ScoreInfo(GAME_ID, "tournament", "0", ACCOUNT_ID, "1250", "android").toString();
        String key = Base64.getUrlEncoder().encodeToString(mac.doFinal(info.getBytes()));
        assertTrue(host.calledJs("nativeOnScoreHash(\"success\", \"" + key + "\", \"\")"));
        // The score for the other game ID gets the failure answer with an empty key.
        assertTrue(host.calledJs("nativeOnScoreHash(\"failure\", \"\", \"Failed to generate key\")"));
    }

    @Test
    public void alertShowsAPopupAndUrlsAndSharingGoToOtherApps() {
        showOverlay();
        // The title's markup is dropped from the shown text, and a message of "undefined" hides
        // the message view.
        host.page().showAlert("<b>Prize</b>", "undefined");
        host.page().openUrl("https://example.org/rules");
        host.page().showSharePopup("Join me", "Play darts");
        host.settle();

        PopupWindow popup = shadowOf(app()).getLatestPopupWindow();
        assertTrue(popup instanceof OverlayPopup);
        assertEquals("Prize", ((TextView) popup.getContentView().findViewById(R.id.popup_title)).getText().toString());
        assertEquals(View.GONE, popup.getContentView().findViewById(R.id.popup_message).getVisibility());

        assertEquals(Uri.parse("https://example.org/rules"), host.outsideIntents.get(0).getData());
        // Sharing goes out as a chooser titled "Share with", wrapping an intent whose text is the
        // second argument.
        Intent chooser = host.outsideIntents.get(1);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share with", chooser.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals("Play darts", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void deviceIdAndPvpMatchAreAnswered() {
        showOverlay();
        host.page().getDeviceId();
        // Leading and trailing spaces are trimmed before the match ID reaches Unity.
        host.page().startPVPMatch(" cup-7_match-3 ");
        host.settle();
        // The hash is computed with the same helper and arguments the SDK uses, so only its
        // delivery to the page is checked, not its value.
        String hash = SdkUtils.getDeviceIdHash(MsportsSdk.getInstance().getAdvertisementId(), 86400);
        assertTrue(host.calledJs("onDeviceIdReady(\"" + hash + "\")"));
        assertEquals("start_pvp_match_cup-7_match-3", unity().get(unity().size() - 1));
    }

    @Test
    public void overlayButtonShowsOverTheGameAndOpensTheMenu() {
        showOverlay();
        // Pausing and resuming the game brings up the overlay button as the latest popup window.
        host.game.pause().resume();
        host.settle();
        PopupWindow button = shadowOf(app()).getLatestPopupWindow();
        assertTrue(button instanceof OverlayButton);
        // After a warning click and then a critical timer click, the button's private mDrawText
        // flag is set.
        host.page().onTimerClick("warning", "30", "20");
        host.page().onTimerClick("critical", "30", "19");
        host.settle();
        assertTrue((Boolean) ReflectionHelpers.getField(button.getContentView(), "mDrawText"));

        // Clicking the button opens the menu through JavaScript on the page.
        button.getContentView().performClick();
        host.settle();
        assertTrue(host.calledJs("msports.androidInterface.showMenu();"));
    }

    @Test
    public void screenshotFromUnityBecomesADataUrlOnce() throws Exception {
        showOverlay();
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        // The file is written to the path that SdkTestBase passes to init.
        try (FileOutputStream out = new FileOutputStream(new File(host.game.get().getCacheDir(), "shot.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        final String[] shot = new String[1];
        // The call is polled until it returns a shot, and the PNG written above comes back under a
        // JPEG data-URL prefix.
        host.waitFor("screenshot", () -> (shot[0] = host.page().getScreeenshot()) != null);
        assertTrue(shot[0].startsWith("data:image/jpeg;base64,"));
        // A second read returns null, so each shot is handed over once.
        assertNull(host.page().getScreeenshot());
    }

    @Test
    public void facebookLoginAnswersThePageWithTheTokenOrTheCancel() {
        showOverlay();
        host.page().loginWithFacebookApp();
        host.settle();
        ShadowActivity.IntentForResult login = host.pendingResults.get(0);
        assertEquals(LoginManager.LOGIN_REQUEST_CODE, login.requestCode);
        // The OK result's extras come back to the page as escaped JSON with access_token and
        // user_id.
        host.answerResult(login, Activity.RESULT_OK, new Intent().putExtra("access_token", "fb-token").putExtra("user_id", "fb-user"));
        assertTrue(host.calledJs("onFacebookLoginResult(\"{\\\"access_token\\\":\\\"fb-token\\\",\\\"user_id\\\":\\\"fb-user\\\"}\")"));

        host.page().loginWithFacebookApp();
        host.settle();
        host.answerResult(host.pendingResults.get(0), Activity.RESULT_CANCELED, null);
        // A cancel answers the page with canceled set to true.
        assertTrue(host.calledJs("\\\"canceled\\\":true"));
    }

    @Test
    public void googleLoginRetriesAfterAnInternalErrorThenAnswersThePage() {
        showOverlay();
        host.page().loginWithGoogle();
        host.settle();
        assertEquals(Constants.RC_SIGN_IN, host.pendingResults.get(0).requestCode);
        // A cancel with status code 8 starts a new sign-in instead of answering, so one pending
        // result remains and the page hears nothing yet.
        host.answerResult(host.pendingResults.get(0), Activity.RESULT_CANCELED, new Intent().putExtra("status_code", 8));
        // The internal error started a new sign-in instead of answering the page.
        assertEquals(1, host.pendingResults.size());
        assertTrue(!host.calledJs("onGoogleLoginResult"));

        host.answerResult(host.pendingResults.get(0), Activity.RESULT_OK, new Intent().putExtra("id", "g-user").putExtra("id_token", "g-token"));
        // The OK answer maps id_token to access_token and id to user_id.
        assertTrue(host.calledJs("onGoogleLoginResult(\"{\\\"access_token\\\":\\\"g-token\\\",\\\"user_id\\\":\\\"g-user\\\"}\")"));
    }

    @Test
    public void fileChooserOpensAndItsAnswerReachesThePage() {
        showOverlay();
        final Uri[][] chosen = new Uri[1][];
        final Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        // Calls the WebView's chrome client as the WebView itself would, and the params'
        // createIntent supplies the pick intent that the SDK starts for a result.
        shadowOf(host.webView()).getWebChromeClient().onShowFileChooser(host.webView(), new ValueCallback<Uri[]>() {
            @Override
            public void onReceiveValue(Uri[] value) {
                chosen[0] = value;
            }
        }, new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[] {"image/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return pick; }
        });
        host.settle();
        ShadowActivity.IntentForResult chooser = host.pendingResults.get(0);
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.intent.getAction());
        host.answerResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://photos/1")));
        // The picked URI reaches the page's callback, and the SDK's stored chooser state is
        // cleared.
        assertNotNull(chosen[0]);
        assertNull(MsportsSdk.getInstance().getFileChooserState());
    }

    @Test
    public void cancelAdFromThePageCancelsTheAdOnShow() {
        showOverlay();
        plugin.onAdsAvailabilityChanged(true, false);
        host.page().showAd("reward_video_ad", "Bonus", null);
        host.settle();
        assertEquals("show_unity_ad_of_type_rewardedVideo", unity().get(unity().size() - 1));
        // The private mCurrentProvider field, read by reflection, is set while an ad is on show.
        assertNotNull(ReflectionHelpers.getField(AdManager.getInstance(), "mCurrentProvider"));

        host.page().cancelAd();
        host.settle();
        assertNull(ReflectionHelpers.getField(AdManager.getInstance(), "mCurrentProvider"));
    }

    @Test
    public void homePageLoadErrorClosesTheOverlayAndTellsUnity() {
        initSdk();
        plugin.show();
        host.settle();
        String home = host.loadedUrls().get(0);
        // The error is reported for the home URL itself, and its description ends up in the Unity
        // error message.
        shadowOf(host.webView()).getWebViewClient().onReceivedError(host.webView(), -2, "host lookup", home);
        host.settle();
        assertEquals("_error_Failed to load SDK URL: " + home + " because of onReceivedError host lookup", unity().get(unity().size() - 1));
        assertTrue(host.overlay().isDestroyed());
    }

    @Test
    public void splashTimeoutTappedAwayClosesTheOverlayAndTellsUnity() {
        initSdk();
        plugin.show();
        host.settle();
        // 31 s of looper time runs past the splash timeout, which brings up a failure dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        View failure = ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        long now = SystemClock.uptimeMillis();
        // A touch-down on the dialog's content view closes the overlay and sends Unity the timeout
        // error.
        failure.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        host.settle();
        assertEquals("_error_Timed out loading MSports SDK", unity().get(unity().size() - 1));
        assertTrue(host.overlay().isDestroyed());
    }

    @Test
    public void connectivityBackAndBackPressReloadTheHomePage() {
        showOverlay();
        String home = host.loadedUrls().get(0);
        // A broadcast with no-connectivity false reports that the connection is back, which
        // reloads the home page.
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false));
        host.settle();
        host.overlay().onBackPressed();
        host.settle();
        int loads = 0;
        for (String url : host.loadedUrls()) {
            loads += url.equals(home) ? 1 : 0;
        }
        // The home page loads three times: once on show, once when connectivity returns and once
        // on Back.
        assertEquals(3, loads);
    }
}
