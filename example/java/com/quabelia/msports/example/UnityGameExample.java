package com.quabelia.msports.example;

import com.quabelia.msports.sdk.GameHost;
import com.quabelia.msports.sdk.UnityPlugin;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/**
 * Plays Unity's part: calls UnityPlugin as the game's C# side does and prints every message the
 * SDK sends back. GameHost plays Android and the SDK's web page; StubServer plays the servers.
 * Run it with: mvn -q test -Dtest=UnityGameExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityGameExample {
    private static final String GAME_ID = "6f1c2d3e-4b5a-4c6d-8e7f-9a0b1c2d3e4f";
    private static final String ACCOUNT_ID = "0d6f0e43-8f1b-4c53-9a2e-1f4b7d9c2a11";

    @Test
    public void playOneRound() throws Exception {
        StubServer.start();
        GameHost host = new GameHost();
        UnityPlugin plugin = new UnityPlugin();

        print("isAvailable(" + GAME_ID + ", sandbox) = " + plugin.isAvailable(GAME_ID, true));
        plugin.setIconLocation(2);
        plugin.init(GAME_ID, "game-secret", true, host.game.get().getCacheDir() + "/screenshot.png");
        // show and page() both need the WebView that the bound OverlayService builds, so this wait
        // comes first.
        host.waitForService();

        plugin.show();
        host.settle();
        // The page loads and reports in, as the SDK's web page does.
        host.page().postEvent("Ready");
        host.page().postEvent("UIReady");
        host.page().postEvent("Shown");
        host.settle();
        // This follows the settle above, so the overlay that show launched has already made its
        // permission request.
        host.answerPermissions(true);
        host.page().onUserProfile("{\"account_id\":\"" + ACCOUNT_ID + "\",\"first_name\":\"Ada\",\"gender\":\"female\"}");
        host.page().postEvent("Play");
        host.settle();

        plugin.gameStart();
        plugin.postScore(1250);
        host.page().postEvent("PostScore");
        host.page().postEvent("Hidden");
        host.settle();
        plugin.deinit();
        host.settle();

        // The list was cleared by the GameHost constructor, so it holds only this run's messages,
        // oldest first.
        for (String message : UnityPlayer.sentMessages) {
            print("Unity got: " + message);
        }
    }

    private static void print(String line) {
        System.out.println("[example] " + line);
    }
}
