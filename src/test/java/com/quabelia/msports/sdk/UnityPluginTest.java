/*
 * Exercises the calls Unity makes into the plugin against the base class's host and a stub server.
 * It checks their effects: requests the server received, JavaScript run in the page, permission
 * requests on the overlay activity and the messages sent back to Unity, in order. Posted work
 * lands only after host.settle() or host.waitFor, so each test settles before it asserts. Page
 * events sent through host.page() drive the overlay's lifecycle: Ready, then UIReady, then Shown,
 * Play, PostScore and Hidden.
 */
package com.quabelia.msports.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DialogFragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.TextView;

import com.quabelia.msports.sdk.ads.AdManager;
import com.quabelia.msports.sdk.externallogin.ExternalLoginManager;
import com.quabelia.msports.sdk.impl.PermissionDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

import stubserver.StubServer;

/** Unity's calls: isAvailable, init, show, setIconLocation, postScore, gameStart, deinit. */
public class UnityPluginTest extends SdkTestBase {

    /**
     * Counts the server requests carrying check_availability=1; tests compare it to a count taken
     * first, so requests already in the log don't matter.
     */
    private int availabilityRequests() {
        int count = 0;
        for (String request : StubServer.received()) {
            count += request.contains("check_availability=1") ? 1 : 0;
        }
        return count;
    }

    @Test
    public void isAvailableAsksTheServerOnceThenAnswersFromCache() {
        int before = availabilityRequests();
        // The preferences file holding the cached availability_result and its
        // availability_expiration time, which the test reads and rewrites below.
        final SharedPreferences prefs = host.game.get().getSharedPreferences("BootstrapConfig", Context.MODE_PRIVATE);
        // Nothing is cached yet, so this call reaches the server: one more request.
        assertTrue(plugin.isAvailable(GAME_ID, true));
        assertEquals(before + 1, availabilityRequests());
        // The answer is cached just after it is returned; it is not per game and serves the next
        // call without asking.
        host.waitFor("the cached answer", () -> prefs.contains("availability_result"));
        // The count stays at before + 1, which shows the true came from the cache.
        assertTrue(plugin.isAvailable("00000000-0000-0000-0000-000000000000", true));
        assertEquals(before + 1, availabilityRequests());

        // Once the cached answer has expired the server is asked again.
        prefs.edit().putLong("availability_expiration", System.currentTimeMillis() - 1).commit();
        // Expiry set 1 ms in the past forces a request, so the count reaches before + 2, and the
        // server's answer for this id is false.
        assertFalse(plugin.isAvailable("00000000-0000-0000-0000-000000000000", true));
        assertEquals(before + 2, availabilityRequests());
    }

    @Test
    public void isAvailableIsFalseForAGameTheServerDoesNotKnow() {
        assertFalse(plugin.isAvailable("00000000-0000-0000-0000-000000000000", false));
    }

    @Test
    public void initBindsTheOverlayWithTheHomeUrlAndReadiesAdsAndLogins() {
        // initSdk alone must leave an advertising id, the web view and both the ad and login
        // managers in place.
        initSdk();
        MsportsSdk sdk = MsportsSdk.getInstance();
        assertNotNull(sdk.getAdvertisementId());
        assertFalse(sdk.getAdvertisementId().isEmpty());
        assertNotNull(host.webView());
        assertNotNull(AdManager.getInstance());
        assertNotNull(ExternalLoginManager.getInstance());
        // The UNITY provider from the config asks Unity to start its ads.
        assertTrue(unity().contains("initialize_unity_ads_with_app_id_unity-game-1"));

        // The home URL loads only after show() and a settle; it carries the game id and icon=2.
        plugin.show();
        host.settle();
        assertEquals("https://sdk.stage.example/home?game_id=" + GAME_ID + "&icon=2", host.loadedUrls().get(0));
    }

    @Test
    public void showRunsSplashUntilTheUiIsReadyAndPageEventsReachUnity() {
        initSdk();
        plugin.show();
        host.settle();
        // Until UIReady the splash dialog covers the overlay and the web view has no parent.
        DialogFragment splash = (DialogFragment) host.overlay().getFragmentManager().findFragmentByTag("splash");
        assertNotNull(splash);
        assertTrue(host.webView().getParent() == null);

        // Ready makes the plugin push default tracker properties and ask the page's Android
        // interface for the user profile.
        host.page().postEvent("Ready");
        host.settle();
        assertTrue(host.calledJs("nativeTrackerAddDefaultProperties"));
        assertTrue(host.calledJs("msports.androidInterface.nativeGetUserProfile()"));

        // UIReady drops the splash, moves the web view into the overlay's window and asks for
        // storage permission, yet sends nothing to Unity.
        host.page().postEvent("UIReady");
        host.settle();
        assertFalse(unity().contains("shown"));
        assertNull(host.overlay().getFragmentManager().findFragmentByTag("splash"));
        assertSame(host.overlay().getWindow().getDecorView(), host.webView().getRootView());
        assertTrue(Arrays.asList(shadowOf(host.overlay()).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));

        // Each event becomes one Unity message after the ads start message: Shown to shown, Play
        // to play, PostScore to score, Hidden to hidden; Hidden also finishes the overlay.
        host.page().postEvent("Shown");
        host.page().postEvent("Play");
        host.page().postEvent("PostScore");
        host.page().postEvent("Hidden");
        host.settle();
        assertEquals(Arrays.asList("initialize_unity_ads_with_app_id_unity-game-1", "shown", "play", "score", "hidden"), unity());
        assertTrue(host.overlay().isFinishing());
    }

    @Test
    public void aPermissionReasonIsShownBeforeTheSystemRequest() {
        // With a rationale due, the reason dialog appears first and the system request waits until
        // it is dismissed.
        shadowOf(host.game.get().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        showOverlay();
        PermissionDialog reason = (PermissionDialog) host.overlay().getFragmentManager().findFragmentByTag("permission");
        assertEquals(host.game.get().getString(R.string.permission_reason),
                ((TextView) reason.getDialog().findViewById(android.R.id.message)).getText().toString());
        assertNull(shadowOf(host.overlay()).getLastRequestedPermission());

        reason.dismiss();
        host.settle();
        assertTrue(Arrays.asList(shadowOf(host.overlay()).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
    }

    @Test
    public void postScoreGameStartAndDeinitReachThePageAndCloseTheOverlay() {
        showOverlay();
        host.answerPermissions(true);
        // The int score reaches the page as the float 1250.0.
        plugin.postScore(1250);
        plugin.gameStart();
        host.settle();
        assertTrue(host.calledJs("msports.sdk.postScore(1250.0)"));
        assertTrue(host.calledJs("msports.sdk.gameStart()"));

        // A second deinit before the first has run leaves the fresh SDK alone.
        plugin.deinit();
        // Both deinits are settled together; afterwards the overlay is destroyed and the SDK holds
        // no game id.
        plugin.deinit();
        host.settle();
        assertTrue(host.overlay().isDestroyed());
        assertNull(MsportsSdk.getInstance().getGameId());
    }

    @Test
    public void aDeniedPermissionIsAskedAgainAtGameStartFromTheGameThreadWithoutAScreenshotPath() throws Exception {
        // Set up by hand rather than with initSdk; Ready and UIReady then bring the storage
        // request.
        plugin.init(GAME_ID, SECRET, true, null);
        host.waitForService();
        plugin.show();
        host.settle();
        host.page().postEvent("Ready");
        host.page().postEvent("UIReady");
        host.settle();
        // Kept to compare by identity: a denial must not bring another request object.
        ShadowActivity.PermissionsRequest asked = shadowOf(host.overlay()).getLastRequestedPermission();
        host.answerPermissions(false);
        assertSame(asked, shadowOf(host.overlay()).getLastRequestedPermission());

        // Unity calls in on its own thread.
        Thread game = new Thread(plugin::gameStart);
        // Joining before the settle makes sure the call has been made; the settle then runs any
        // work it posted.
        game.start();
        game.join();
        host.settle();
        // A new request object shows the denied permission was asked again, and gameStart still
        // reached the page.
        assertNotSame(asked, shadowOf(host.overlay()).getLastRequestedPermission());
        assertTrue(host.calledJs("msports.sdk.gameStart()"));
    }
}
