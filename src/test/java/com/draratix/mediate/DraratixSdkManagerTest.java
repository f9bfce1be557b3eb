package com.draratix.mediate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.dorvolin.sdk.core.BootstrapConfig;
import com.dorvolin.sdk.core.UserProfile;
import com.quabelia.msports.sdk.ads.AdManager;
import com.quabelia.msports.sdk.ads.draratix.DraratixSdkManager;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DraratixSdkManagerTest extends MediateTestBase {

    @Test
    public void theDraratixProviderShowsAMediatedAdOnceTheProfileAndHostAreThere() throws Exception {
        JSONObject games = new JSONObject(new String(Files.readAllBytes(
                Paths.get(System.getProperty("stub.data"), "games.json")), StandardCharsets.UTF_8));
        BootstrapConfig.AdConfig adConfig = new BootstrapConfig.AdConfig(null,
                games.getJSONObject("6f1c2d3e-4b5a-4c6d-8e7f-9a0b1c2d3e4f").getJSONArray("game_ad_config"));
        BootstrapConfig.AdConfig.ProviderConfig config = adConfig.getProviderConfigs().get("DRARATIX");
        config.hostActivity = Activity.class.getName();
        final List<String> heard = new ArrayList<>();
        AdManager.AdStateListener listener = new AdManager.AdStateListener() {
            @Override public void onAdEvent(String provider, String adtype, String event) { }
            @Override public void onAdEvent(String provider, String adtype, String event, String placement) { }
            @Override public void onAdCompleted(String provider, String adtype) { heard.add("completed " + provider + " " + adtype); }
            @Override public void onAdClicked(String provider, String adtype) { }
            @Override public void onAdDisplayed(String provider, String adtype) { heard.add("displayed " + provider + " " + adtype); }
            @Override public void onAdUnavailable(String provider, String adtype, String reason) { }
        };

        ActivityController<Activity> host = Robolectric.buildActivity(Activity.class).create();
        assertTrue(DraratixSdkManager.init(config, host.get(), listener));
        DraratixSdkManager manager = DraratixSdkManager.getInstance();
        manager.setUserProfile(new UserProfile(UUID.randomUUID(), UserProfile.GENDER.UNKNOWN, 30));
        host.start().resume();

        // Initialization ends with an inventory check, answered at once by the test-mode adapter.
        waitFor("initialization", () -> HyprMediate.getInstance().adapters() != null && !HyprMediate.getInstance().isBusy());
        assertEquals(config.key, HyprMediateHelper.getInstance().mediateAPIKey());
        assertTrue(manager.displayAd(AdManager.AD_TYPE.REWARD, host.get()));
        playTestAd(host.get());

        assertEquals(2, heard.size());
        assertEquals("displayed Draratix INTERSTITIAL", heard.get(0));
        assertEquals("completed Draratix INTERSTITIAL", heard.get(1));
    }
}
