/*
 * Robolectric tests that run a marketplace offer end to end. MediateTestBase initializes
 * HyprMediate with the marketplace key. showOffer calls showAd and builds the activity the game
 * was asked to start. The helpers then reach into the viewer's WebView shadow, so the test can act
 * as the page through its JavaScript interface and read what was loaded or posted. Assertions
 * check result codes, RecordingListener events, URLs, and requests counted by the base class. The
 * viewer is kept in a field so the After method can finish it.
 */
package com.draratix.android.sdk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.draratix.android.sdk.DraraTixHelper;
import com.draratix.android.sdk.utility.DraraTixProperties;
import com.draratix.android.sdk.utility.OfferJSInterface;
import com.draratix.mediate.HyprMediate;
import com.draratix.mediate.MediateTestBase;
import com.quabelia.msports.sdk.GameHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * A marketplace offer shown from HyprMediate.showAd through HyprMarketplace_HyprAdapter, and what
 * its offer viewer does with the page's calls, back presses, load errors, the timeout and
 * recreation.
 */
@RunWith(RobolectricTestRunner.class)
public class DraraTixOfferViewerTest extends MediateTestBase {
    /**
     * Key handed to initialize in the Before method; showOffer relies on the config it selects to
     * route showAd to the offer viewer.
     */
    private static final String MARKETPLACE_KEY = "mediate-api-key-marketplace";
    /**
     * Built from the SDK's base URL so it equals the URL the viewer posts to, whichever host the
     * properties give.
     */
    private static final String PLAYER_URL = DraraTixProperties.getBaseUrl() + "embedded_offers/player";

    /**
     * Records callbacks in order as strings, plus the last reward. Tests compare positions with
     * indexOf.
     */
    private final RecordingListener listener = new RecordingListener();
    private Activity game;
    /**
     * Set by showOffer and left null when a test shows no offer, which the After method checks.
     */
    private ActivityController<DraraTixOfferViewerActivity> viewer;

    @Before
    public void initializeMediateWithTheMarketplace() throws Exception {
        game = initialize(MARKETPLACE_KEY, listener);
    }

    /** An offer viewer left open would keep HyprMediate busy. */
    @After
    public void finishTheViewer() {
        // The isFinishing check skips a viewer that has already finished itself. idle then runs
        // the posted work that tells HyprMediate the display ended.
        if (viewer != null && !viewer.get().isFinishing()) {
            viewer.get().finish();
            idle();
        }
    }

    private static void idle() {
        // Runs the main looper's pending tasks. The viewer's and HyprMediate's posted callbacks
        // take effect only here.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** HyprMediate.showAd, then the offer viewer started from the game as Android would. */
    private DraraTixOfferViewerActivity showOffer() throws Exception {
        // The viewer is started asynchronously, so the started intent is polled with waitFor
        // instead of read at once.
        HyprMediate.getInstance().showAd();
        // A one-element array lets the lambda store the intent it finds.
        Intent[] started = new Intent[1];
        waitFor("the offer viewer to start", () -> (started[0] = shadowOf(game).getNextStartedActivity()) != null);
        // setup runs the activity through create and resume with the exact intent the game was
        // asked to start.
        viewer = Robolectric.buildActivity(DraraTixOfferViewerActivity.class, started[0]).setup();
        return viewer.get();
    }

    private static WebView webView(DraraTixOfferViewerActivity activity) {
        return activity.controller.webView;
    }

    private static GameHost.ShadowRecordingWebView shadowWebView(DraraTixOfferViewerActivity activity) {
        // The WebView's recording shadow, which holds the posted URL and data, the last loaded
        // URL, the WebViewClient and the JavaScript interfaces.
        return Shadow.extract(webView(activity));
    }

    private static OfferJSInterface page(DraraTixOfferViewerActivity activity) {
        // The object the viewer registered under this name. Calling its methods is how the tests
        // act as the page.
        return (OfferJSInterface) shadowWebView(activity).getJavascriptInterface("AndroidOfferViewerJavascriptInterface");
    }

    /** The boomerang of the player page the stand-in server answers to the viewer's POST. */
    private static String boomerangOfPlayerPage(DraraTixOfferViewerActivity activity) throws Exception {
        GameHost.ShadowRecordingWebView shadow = shadowWebView(activity);
        // The shadow only records the POST and loads nothing, so OkHttp replays it with the same
        // URL and form body to fetch the real page.
        Request post = new Request.Builder().url(shadow.postedUrl)
                .post(RequestBody.create(MediaType.parse("application/x-www-form-urlencoded"), shadow.postedData)).build();
        try (Response response = new OkHttpClient().newCall(post).execute()) {
            // The page embeds the boomerang as a JavaScript assignment. The greedy match runs to
            // the last "});" on that line.
            Matcher matcher = Pattern.compile("var boomerang = (\\{.*\\});").matcher(response.body().string());
            assertTrue(matcher.find());
            return matcher.group(1);
        }
    }

    private static AlertDialog latestDialog() {
        // The most recent dialog of the test. It must exist and still be showing.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void showAdOpensTheOfferViewerWhichPostsThePlayerRequest() throws Exception {
        DraraTixOfferViewerActivity activity = showOffer();

        // Exactly one availability request, with the config's distributor and user. The trailing
        // space ends the request target, so a URL with extra parameters would not count.
        assertEquals(1, countRequests("GET /embedded_offers/offers_available?distributor_id=marketplace-distributor-1&uid=user-1 "));
        assertTrue(listener.events.contains("started"));
        GameHost.ShadowRecordingWebView shadow = shadowWebView(activity);
        assertEquals(PLAYER_URL, shadow.postedUrl);
        DraraTixBaseWebViewController controller = activity.controller;
        // The expected body comes from the API helper and the controller's offer. The post must
        // match it byte for byte in UTF-8.
        String body = DraraTixHelper.getInstance().getApiHelper().getPlayerRequestBodyString(
                controller.offer.getId(), controller.offer.getTransactionId(), controller.offer.getRewardToken());
        assertEquals(body, new String(shadow.postedData, StandardCharsets.UTF_8));
        // The transaction id begins with the offer id and user; what follows the last dash varies,
        // so only this prefix is checked.
        assertTrue(body.contains("offer_id=offer-101&transaction_id=offer-101-user-1-"));
    }

    @Test
    public void closeWithoutRewardFinishesWithResult2AndMediateHearsFinished() throws Exception {
        DraraTixOfferViewerActivity activity = showOffer();

        page(activity).closeWithoutReward();
        idle();

        assertTrue(activity.isFinishing());
        // Result code 2 is the close without a reward, as opposed to 1 after a payout.
        assertEquals(2, shadowOf(activity).getResultCode());
        assertTrue(listener.events.contains("finished"));
        assertFalse(listener.events.contains("reward"));
    }

    @Test
    public void payoutCompleteThenCloseFinishesWithResult1AndDeliversTheReward() throws Exception {
        DraraTixOfferViewerActivity activity = showOffer();

        // Both page calls are made before idle, so their posted work runs together. The reward
        // must come right before "finished".
        page(activity).payoutComplete();
        page(activity).close();
        idle();

        assertTrue(activity.isFinishing());
        assertEquals(1, shadowOf(activity).getResultCode());
        // eCPM 300 at 100 coins per 1000 is 30 coins, held to the maximum of 10.
        assertEquals(10, listener.reward.virtualCurrencyAmount());
        assertEquals("coins", listener.reward.virtualCurrencyName());
        assertEquals(listener.events.indexOf("reward") + 1, listener.events.indexOf("finished"));
    }

    @Test
    public void backPressWithTheCloseButtonAsksToQuitAndQuitFinishes() throws Exception {
        DraraTixOfferViewerActivity activity = showOffer();

        // The close button is on by default, so back asks before leaving instead of finishing.
        activity.onBackPressed();
        AlertDialog quit = latestDialog();
        assertFalse(activity.isFinishing());
        // The negative button quits. It blanks the page before finishing with result 2.
        quit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();

        assertEquals("about:blank", shadowWebView(activity).getLastLoadedUrl());
        assertTrue(activity.isFinishing());
        assertEquals(2, shadowOf(activity).getResultCode());
        assertTrue(listener.events.contains("finished"));
    }

    @Test
    public void featureSetupWithoutCloseMakesBackPressDoNothing() throws Exception {
        DraraTixOfferViewerActivity activity = showOffer();

        // The features arrive as a JSON string. With showClose false, back shows no dialog and
        // does not finish.
        page(activity).setupFeatures("{\"showClose\":false}");
        idle();
        activity.onBackPressed();
        idle();

        assertFalse(activity.controller.showCloseButton);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void networkErrorShowsADialogWhoseOkFinishes() throws Exception {
        DraraTixOfferViewerActivity activity = showOffer();
        // The client the viewer registered. Calling onReceivedError directly acts as a failed load
        // of the player page.
        WebViewClient client = shadowWebView(activity).getWebViewClient();

        client.onReceivedError(webView(activity), WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", PLAYER_URL);
        AlertDialog error = latestDialog();
        assertFalse(activity.isFinishing());
        // The negative button of the error dialog finishes with result 2.
        error.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();

        assertTrue(activity.isFinishing());
        assertEquals(2, shadowOf(activity).getResultCode());
    }

    @Test
    public void boomerangLoadsTheWebTrafficOfferAndReportsItsViewing() throws Exception {
        DraraTixOfferViewerActivity activity = showOffer();
        // Uses the boomerang the real player page holds, so its url and token come from the
        // server.
        String boomerang = boomerangOfPlayerPage(activity);

        page(activity).throwBoomerang(boomerang);
        idle();

        // The regex expects url before token in the boomerang's text.
        Matcher viewing = Pattern.compile("\"url\":\"([^\"]+)\".*\"token\":\"([^\"]+)\"").matcher(boomerang);
        assertTrue(viewing.find());
        assertEquals(viewing.group(1), shadowWebView(activity).getLastLoadedUrl());
        // The viewing duration is posted off the main thread, hence the wait.
        waitFor("the viewing duration", () -> countRequests("POST /embedded_offers/viewing_durations") > 0);
        assertTrue(request("POST /embedded_offers/viewing_durations").contains("\"token\":\"" + viewing.group(2) + "\""));
    }

    @Test
    public void aBoomerangThatIsNotJsonOrLacksANumericViewingIdTakesTheErrorPath() throws Exception {
        // Plain text fails JSON parsing, while the second is valid JSON whose viewingId is not a
        // number. Both must finish the viewer and post a client error.
        for (String boomerang : new String[] {"not a boomerang", "{\"viewingId\":\"none\",\"token\":\"t\"}"}) {
            // Each pass opens a new viewer. The field keeps only the last one, and the error path
            // finishes both.
            DraraTixOfferViewerActivity activity = showOffer();
            // Counted per pass, so the second pass waits for a new report instead of being
            // satisfied by the first.
            int errors = countRequests("POST /embedded_offers/client_errors");

            page(activity).throwBoomerang(boomerang);
            idle();

            assertTrue(activity.isFinishing());
            waitFor("the client error", () -> countRequests("POST /embedded_offers/client_errors") > errors);
        }
    }

    @Test
    public void timeoutReportsAClientErrorAndShowsTheNetworkDialog() throws Exception {
        DraraTixOfferViewerActivity activity = showOffer();
        WebViewClient client = shadowWebView(activity).getWebViewClient();

        // onPageStarted starts the timer. pageReady is never called, so advancing the clock by the
        // offer's timeout in seconds fires it.
        client.onPageStarted(webView(activity), PLAYER_URL, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(activity.controller.offer.getOfferInitiationTimeout()));

        waitFor("the client error", () -> countRequests("POST /embedded_offers/client_errors") > 0);
        assertTrue(request("POST /embedded_offers/client_errors").contains("Page load timeout. pageReady was not called."));
        assertNotNull(latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE));
        // Unlike the load-error test, the dialog is only shown here, and the viewer stays open
        // until it is answered.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void recreatedViewerWithPayoutCompleteLoadsTheThankYouUrl() throws Exception {
        DraraTixOfferViewerActivity activity = showOffer();
        // The boomerang and payoutComplete set the state that recreation must keep.
        String boomerang = boomerangOfPlayerPage(activity);
        page(activity).throwBoomerang(boomerang);
        page(activity).payoutComplete();
        idle();

        // recreate destroys the activity and builds a new instance from its saved state;
        // viewer.get now returns the new one.
        viewer.recreate();
        DraraTixOfferViewerActivity recreated = viewer.get();

        Matcher completion = Pattern.compile("\"completionUrl\":\"([^\"]+)\"").matcher(boomerang);
        assertTrue(completion.find());
        // With the payout recorded, the recreated viewer loads the boomerang's completionUrl
        // instead of the player page and stays open.
        assertEquals(completion.group(1), shadowWebView(recreated).getLastLoadedUrl());
        assertFalse(recreated.isFinishing());
    }
}
