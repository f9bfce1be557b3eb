package com.draratix.android.sdk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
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
import com.draratix.mediate.HyprMediateError;
import com.draratix.mediate.HyprMediateListenerWithInit;
import com.draratix.mediate.HyprMediateReward;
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
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import stubserver.StubServer;

/**
 * A marketplace offer shown from HyprMediate.showAd through HyprMarketplace_HyprAdapter, and what
 * its offer viewer does with the page's calls, back presses, load errors, the timeout and
 * recreation.
 */
@RunWith(RobolectricTestRunner.class)
public class DraraTixOfferViewerTest {
    private static final String API_KEY = "mediate-api-key-marketplace";
    private static final String PLAYER_URL = DraraTixProperties.getBaseUrl() + "embedded_offers/player";

    private final List<String> events = new ArrayList<>();
    private HyprMediateReward reward;
    private Activity game;
    private ActivityController<DraraTixOfferViewerActivity> viewer;

    @Before
    public void initializeMediateWithTheMarketplace() throws Exception {
        StubServer.start();
        StubServer.received().clear();
        ReflectionHelpers.setStaticField(HyprMediate.class, "HyprMediateSharedInstance", null);
        ReflectionHelpers.setStaticField(Class.forName("com.draratix.mediate.HyprMediateHelper"), "sharedInstance", null);

        game = Robolectric.buildActivity(Activity.class).setup().get();
        HyprMediate.getInstance().initialize(game, API_KEY, "player-7", new HyprMediateListenerWithInit() {
            @Override public void hyprMediateInitializationComplete() { events.add("initialized"); }
            @Override public void hyprMediateCanShowAd(boolean canShowAd) { events.add("canShowAd " + canShowAd); }
            @Override public void hyprMediateRewardDelivered(HyprMediateReward r) { reward = r; events.add("reward"); }
            @Override public void hyprMediateErrorOccurred(HyprMediateError error) { events.add("error " + error.errorDescription()); }
            @Override public void hyprMediateStartedDisplaying() { events.add("started"); }
            @Override public void hyprMediateFinishedDisplaying() { events.add("finished"); }
        });
        waitFor("initialization", () -> events.contains("initialized"));
    }

    /** An offer viewer left open would keep HyprMediate busy. */
    @After
    public void finishTheViewer() {
        if (viewer != null && !viewer.get().isFinishing()) {
            viewer.get().finish();
            idle();
        }
    }

    /** Runs the main looper, letting its clock move on, until the condition holds (10 s at most). */
    private static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) {
                fail("Timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String request(String prefix) {
        synchronized (StubServer.received()) {
            for (String request : StubServer.received()) {
                if (request.startsWith(prefix)) {
                    return request;
                }
            }
        }
        return null;
    }

    /** HyprMediate.showAd, then the offer viewer started from the game as Android would. */
    private DraraTixOfferViewerActivity showOffer() throws Exception {
        HyprMediate.getInstance().showAd();
        Intent[] started = new Intent[1];
        waitFor("the offer viewer to start", () -> (started[0] = shadowOf(game).getNextStartedActivity()) != null);
        viewer = Robolectric.buildActivity(DraraTixOfferViewerActivity.class, started[0]).setup();
        return viewer.get();
    }

    private static WebView webView(DraraTixOfferViewerActivity activity) {
        return activity.controller.webView;
    }

    private static GameHost.ShadowRecordingWebView shadowWebView(DraraTixOfferViewerActivity activity) {
        return Shadow.extract(webView(activity));
    }

    private static OfferJSInterface page(DraraTixOfferViewerActivity activity) {
        return (OfferJSInterface) shadowWebView(activity).getJavascriptInterface("AndroidOfferViewerJavascriptInterface");
    }

    /** The boomerang of the player page the stand-in server answers to the viewer's POST. */
    private static String boomerangOfPlayerPage(DraraTixOfferViewerActivity activity) throws Exception {
        GameHost.ShadowRecordingWebView shadow = shadowWebView(activity);
        Request post = new Request.Builder().url(shadow.postedUrl)
                .post(RequestBody.create(MediaType.parse("application/x-www-form-urlencoded"), shadow.postedData)).build();
        try (Response response = new OkHttpClient().newCall(post).execute()) {
            Matcher matcher = Pattern.compile("var boomerang = (\\{.*\\});").matcher(response.body().string());
            assertTrue(matcher.find());
            return matcher.group(1);
        }
    }

    private static AlertDialog latestDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void showAdOpensTheOfferViewerWhichPostsThePlayerRequest() throws Exception {
        DraraTixOfferViewerActivity activity = showOffer();

        assertNotNull(request("GET /embedded_offers/offers_available?distributor_id=marketplace-distributor-1&uid=player-7 "));
        assertTrue(events.contains("started"));
        GameHost.ShadowRecordingWebView shadow = shadowWebView(activity);
        assertEquals(PLAYER_URL, shadow.postedUrl);
        DraraTixBaseWebViewController controller = activity.controller;
        String body = DraraTixHelper.getInstance().getApiHelper().getPlayerRequestBodyString(
                controller.offer.getId(), controller.offer.getTransactionId(), controller.offer.getRewardToken());
        assertEquals(body, new String(shadow.postedData, StandardCharsets.UTF_8));
        assertTrue(body.contains("offer_id=offer-101&transaction_id=offer-101-player-7-"));
    }

    @Test
    public void closeWithoutRewardFinishesWithResult2AndMediateHearsFinished() throws Exception {
        DraraTixOfferViewerActivity activity = showOffer();

        page(activity).closeWithoutReward();
        idle();

        assertTrue(activity.isFinishing());
        assertEquals(2, shadowOf(activity).getResultCode());
        assertTrue(events.contains("finished"));
        assertFalse(events.contains("reward"));
    }

    @Test
    public void payoutCompleteThenCloseFinishesWithResult1AndDeliversTheReward() throws Exception {
        DraraTixOfferViewerActivity activity = showOffer();

        page(activity).payoutComplete();
        page(activity).close();
        idle();

        assertTrue(activity.isFinishing());
        assertEquals(1, shadowOf(activity).getResultCode());
        // eCPM 300 at 100 coins per 1000 is 30 coins, held to the maximum of 10.
        assertEquals(10, reward.virtualCurrencyAmount());
        assertEquals("coins", reward.virtualCurrencyName());
        assertEquals(events.indexOf("reward") + 1, events.indexOf("finished"));
    }

    @Test
    public void backPressWithTheCloseButtonAsksToQuitAndQuitFinishes() throws Exception {
        DraraTixOfferViewerActivity activity = showOffer();

        activity.onBackPressed();
        AlertDialog quit = latestDialog();
        assertFalse(activity.isFinishing());
        quit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();

        assertEquals("about:blank", shadowWebView(activity).getLastLoadedUrl());
        assertTrue(activity.isFinishing());
        assertEquals(2, shadowOf(activity).getResultCode());
        assertTrue(events.contains("finished"));
    }

    @Test
    public void featureSetupWithoutCloseMakesBackPressDoNothing() throws Exception {
        DraraTixOfferViewerActivity activity = showOffer();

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
        WebViewClient client = shadowWebView(activity).getWebViewClient();

        client.onReceivedError(webView(activity), WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", PLAYER_URL);
        AlertDialog error = latestDialog();
        assertFalse(activity.isFinishing());
        error.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();

        assertTrue(activity.isFinishing());
        assertEquals(2, shadowOf(activity).getResultCode());
    }

    @Test
    public void boomerangLoadsTheWebTrafficOfferAndReportsItsViewing() throws Exception {
        DraraTixOfferViewerActivity activity = showOffer();
        String boomerang = boomerangOfPlayerPage(activity);

        page(activity).throwBoomerang(boomerang);
        idle();

        Matcher viewing = Pattern.compile("\"url\":\"([^\"]+)\".*\"token\":\"([^\"]+)\"").matcher(boomerang);
        assertTrue(viewing.find());
        assertEquals(viewing.group(1), shadowWebView(activity).getLastLoadedUrl());
        waitFor("the viewing duration", () -> request("POST /embedded_offers/viewing_durations") != null);
        assertTrue(request("POST /embedded_offers/viewing_durations").contains("\"token\":\"" + viewing.group(2) + "\""));
    }

    @Test
    public void timeoutReportsAClientErrorAndShowsTheNetworkDialog() throws Exception {
        DraraTixOfferViewerActivity activity = showOffer();
        WebViewClient client = shadowWebView(activity).getWebViewClient();

        client.onPageStarted(webView(activity), PLAYER_URL, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(activity.controller.offer.getOfferInitiationTimeout()));

        waitFor("the client error", () -> request("POST /embedded_offers/client_errors") != null);
        assertTrue(request("POST /embedded_offers/client_errors").contains("Page load timeout. pageReady was not called."));
        assertNotNull(latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void recreatedViewerWithPayoutCompleteLoadsTheThankYouUrl() throws Exception {
        DraraTixOfferViewerActivity activity = showOffer();
        String boomerang = boomerangOfPlayerPage(activity);
        page(activity).throwBoomerang(boomerang);
        page(activity).payoutComplete();
        idle();

        viewer.recreate();
        DraraTixOfferViewerActivity recreated = viewer.get();

        Matcher completion = Pattern.compile("\"completionUrl\":\"([^\"]+)\"").matcher(boomerang);
        assertTrue(completion.find());
        assertEquals(completion.group(1), shadowWebView(recreated).getLastLoadedUrl());
        assertFalse(recreated.isFinishing());
    }
}
