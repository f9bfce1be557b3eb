/*
 * Drives ad display through the SDK the way the page does. The page's showAd reaches AdManager,
 * which works with the providers set up for the game ID given to showOverlay. The test then checks
 * the JavaScript answer the page receives, through host.calledJs and host.loadedUrls. The test
 * reports Unity's availability itself through plugin.onAdsAvailabilityChanged, and AdManager's
 * retry passes run only when passRetries advances the main looper. One test calls
 * AdManager.displayAd directly with a status listener, and the last one checks when the push token
 * is passed to the page.
 */
package com.quabelia.msports.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.draratix.mediate.HyprMediate;
import com.quabelia.msports.sdk.ads.AdManager;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The page's showAd through AdManager and each provider, and the SDK's answer to the page. */
public class AdsTest extends SdkTestBase {
    private static final String UNITY_ONLY = "6f1c2d3e-4b5a-4c6d-8e7f-000000000001";
    private static final String APPLOVIN_ONLY = "6f1c2d3e-4b5a-4c6d-8e7f-000000000002";
    private static final String CHARTBOOST_ONLY = "6f1c2d3e-4b5a-4c6d-8e7f-000000000003";
    private static final String ADCOLONY_ONLY = "6f1c2d3e-4b5a-4c6d-8e7f-000000000004";
    private static final String DRARATIX_ONLY = "6f1c2d3e-4b5a-4c6d-8e7f-000000000005";
    private static final String SUCCESS = "nativeOnAdCompleted(\"success\")";
    private static final String FAILURE = "nativeOnAdCompleted(\"failure\")";

    /** Runs the main looper past AdManager's retries (3 more passes, 500 ms apart). */
    private void passRetries() {
        // Three passes 500 ms apart span 1500 ms, so 2000 ms of looper time covers them with
        // margin before settle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        host.settle();
    }

    private void showAd(String type) {
        // Every test here passes null as the third argument.
        host.page().showAd(type, "Bonus", null);
        host.settle();
    }

    private void giveProfile() {
        host.page().onUserProfile("{\"account_id\":\"0d6f0e43-8f1b-4c53-9a2e-1f4b7d9c2a11\",\"gender\":\"female\"}");
        host.settle();
    }

    @Test
    public void unityAdIsShownByUnityAndItsAnswerReachesThePage() {
        showOverlay(UNITY_ONLY);
        // Judging by the messages asserted below, the first flag goes with reward ads and the
        // second with fullscreen video ads, so here only video is available.
        plugin.onAdsAvailabilityChanged(false, true);
        showAd("fullscreen_video_ad");
        // A fullscreen_video_ad is shown as Unity's video type.
        assertEquals("show_unity_ad_of_type_video", unity().get(unity().size() - 1));
        // The provider's completion report, success here, is what becomes the page's answer.
        plugin.onAdCompleted(true);
        host.settle();
        assertTrue(host.calledJs(SUCCESS));

        // A rewarded ad that Unity reports as failed brings the page the failure.
        plugin.onAdsAvailabilityChanged(true, false);
        showAd("reward_video_ad");
        assertEquals("show_unity_ad_of_type_rewardedVideo", unity().get(unity().size() - 1));
        plugin.onAdCompleted(false);
        host.settle();
        assertTrue(host.calledJs(FAILURE));
    }

    @Test
    public void applovinPlaysBothAdTypes() {
        showOverlay(APPLOVIN_ONLY);
        showAd("fullscreen_video_ad");
        assertTrue(host.calledJs(SUCCESS));
        // Clearing the loaded URLs means the next calledJs check can match only the answer to the
        // following showAd, not the earlier one.
        host.loadedUrls().clear();
        showAd("reward_video_ad");
        assertTrue(host.calledJs(SUCCESS));
        // Closing a reward ad loads the next one.
        host.loadedUrls().clear();
        showAd("reward_video_ad");
        assertTrue(host.calledJs(SUCCESS));
    }

    @Test
    public void chartboostStartsWithTheOverlayAndPlaysARewardedVideo() {
        showOverlay(CHARTBOOST_ONLY);
        showAd("reward_video_ad");
        // The watched video is reported once, on completion, not again on close.
        assertEquals(1, host.loadedUrls().stream().filter(url -> url.contains(SUCCESS)).count());
    }

    @Test
    public void adcolonyWaitsForTheProfileAndHasNoRewardedAds() {
        showOverlay(ADCOLONY_ONLY);
        giveProfile();
        showAd("fullscreen_video_ad");
        // There is no success before this point, because the answer comes on a retry pass and the
        // looper must run past the retries.
        passRetries();
        assertTrue(host.calledJs(SUCCESS));
        assertTrue(!host.calledJs(FAILURE));

        showAd("reward_video_ad");
        passRetries();
        // A reward ad gets only the failure, and only after the retries have run.
        assertTrue(host.calledJs(FAILURE));
    }

    @Test
    public void draratixShowsTheMediatedTestVideo() {
        // Clears the mediation library's static shared instance by reflection, since this class
        // does not get MediateTestBase's reset.
        ReflectionHelpers.setStaticField(HyprMediate.class, "HyprMediateSharedInstance", null);
        showOverlay(DRARATIX_ONLY);
        giveProfile();
        // A new overlay pass resumes the host activity, which starts the mediation library.
        host.waitFor("mediation inventory", () -> {
            host.page().postEvent("Shown");
            host.settle();
            return ReflectionHelpers.<Boolean>getField(com.quabelia.msports.sdk.ads.draratix.DraratixSdkManager.getInstance(), "mAdAvailable");
        });
        showAd("reward_video_ad");
        // The first activity started outside the game holds the library's video view, and ending
        // its video brings the page its answer.
        android.widget.VideoView video = (android.widget.VideoView) host.otherActivities().get(0).findViewById(com.draratix.mediate.R.id.videoView);
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        host.settle();
        assertTrue(host.calledJs(SUCCESS));
    }

    @Test
    public void unsupportedTypeOrNoProviderWithAnAdBringsTheFailure() {
        showOverlay(UNITY_ONLY);
        // An unsupported ad type fails without passRetries ever being run.
        showAd("offer_wall_ad");
        assertTrue(host.calledJs(FAILURE));
        host.loadedUrls().clear();

        showAd("fullscreen_video_ad");
        // There is no failure yet, because with no availability reported AdManager is still
        // retrying.
        assertTrue(!host.calledJs(FAILURE));
        passRetries();
        assertTrue(host.calledJs(FAILURE));
    }

    @Test
    public void displayAdOfANamedProviderReportsItsStatus() {
        initSdk(UNITY_ONLY);
        final List<String> status = new ArrayList<>();
        AdManager.AdStatusListener listener = new AdManager.AdStatusListener() {
            @Override
            public void onStatus(String statusText) {
                status.add("status: " + statusText);
            }

            @Override
            public void onFailed(String errorText) {
                status.add("failed: " + errorText);
            }
        };
        AdManager.getInstance().displayAd(AdManager.AD_PROVIDER.APPLOVIN, AdManager.AD_TYPE.REWARD, host.game.get(), listener);
        // This game ID's setup lacks the requested provider, so the first status is a failure,
        // with no retries.
        assertEquals("failed: Provider is not configured", status.get(0));

        AdManager.getInstance().displayAd(AdManager.AD_PROVIDER.UNITY, AdManager.AD_TYPE.REWARD, host.game.get(), listener);
        passRetries();
        assertEquals("failed: UnityAds doesn't have ad. Giving up :(", status.get(status.size() - 1));
        // The first call contributes one entry and the Unity call five, the last of which is the
        // give-up message.
        assertEquals(6, status.size());

        plugin.onAdsAvailabilityChanged(true, false);
        AdManager.getInstance().displayAd(AdManager.AD_PROVIDER.UNITY, AdManager.AD_TYPE.REWARD, host.game.get(), listener);
        // Once availability is reported, the request goes out on the first pass, with no retry.
        assertEquals("status: UnityAds is requested to display ad", status.get(status.size() - 1));
        assertEquals("show_unity_ad_of_type_rewardedVideo", unity().get(unity().size() - 1));
    }

    @Test
    public void notificationTokenReachesThePageOnceItIsReady() {
        initSdk();
        plugin.show();
        host.settle();
        // The token is set directly on the SDK's private service, before the page has reported
        // Ready.
        ReflectionHelpers.<OverlayService>getField(MsportsSdk.getInstance(), "mService").setNotificationToken("push-token");
        assertTrue(!host.calledJs("nativeSetPushRegistration"));
        host.page().postEvent("Ready");
        host.settle();
        // The Ready event is what passes the stored token to the page.
        assertTrue(host.calledJs("nativeSetPushRegistration(\"push-token\")"));
    }
}
