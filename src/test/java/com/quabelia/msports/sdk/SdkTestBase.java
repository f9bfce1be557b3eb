package com.quabelia.msports.sdk;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

/** Starts the stand-in server and a game whose host plays Android and the SDK's page. */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    static final String GAME_ID = "6f1c2d3e-4b5a-4c6d-8e7f-9a0b1c2d3e4f";
    static final String SECRET = "game-secret";

    GameHost host;
    UnityPlugin plugin;

    @Before
    public void startGame() throws Exception {
        StubServer.start();
        // The JVM's first TLS handshake is slow, and the SDK's availability check waits 2 s at most.
        new URL("https://sdk.stage.example/sdk/uibootstrap/android?game_id=warm-up&check_availability=1").openStream().close();
        host = new GameHost();
        plugin = new UnityPlugin();
    }

    /** Unity's init, as the game calls it, up to the bound OverlayService. */
    void initSdk() {
        initSdk(GAME_ID);
    }

    void initSdk(String gameId) {
        plugin.setIconLocation(2);
        // Each game's cache directory is where the screenshot path points.
        plugin.init(gameId, SECRET, true, host.game.get().getCacheDir() + "/shot.png");
        host.waitForService();
    }

    /** init and show, then the page reports Ready and UIReady. */
    void showOverlay() {
        showOverlay(GAME_ID);
    }

    void showOverlay(String gameId) {
        initSdk(gameId);
        plugin.show();
        host.settle();
        host.page().postEvent("Ready");
        // Ready comes before UIReady, as the page sends them.
        host.page().postEvent("UIReady");
        host.settle();
    }

    List<String> unity() {
        // A copy, so messages sent after the call don't change the list a test holds.
        return new ArrayList<>(UnityPlayer.sentMessages);
    }
}
