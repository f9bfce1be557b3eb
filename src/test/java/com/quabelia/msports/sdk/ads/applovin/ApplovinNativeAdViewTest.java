/*
 * Checks the AppLovin manager's native video ads under the paused looper mode, where work posted
 * to the main looper runs only when a test idles it. The listener turns every AdStateListener
 * callback into one string in events, so an assertion compares the full callback order as text.
 * setUp clears the manager's static mInstance by reflection, so each test's init() builds a new
 * instance.
 */
package com.quabelia.msports.sdk.ads.applovin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.VideoView;

import com.quabelia.msports.sdk.ads.AdManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Library job: ApplovinSdkManager.getNativeAdView plays a precached native video ad and reports
 * its events; without a precached ad it reports NATIVE unavailable.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ApplovinNativeAdViewTest {
    private final List<String> events = new ArrayList<String>();
    /**
     * The two onAdEvent overloads differ only by the placement appended at the end.
     */
    private final AdManager.AdStateListener listener = new AdManager.AdStateListener() {
        @Override
        public void onAdEvent(String provider, String adtype, String event) {
            events.add("event " + provider + " " + adtype + " " + event);
        }

        @Override
        public void onAdEvent(String provider, String adtype, String event, String placement) {
            events.add("event " + provider + " " + adtype + " " + event + " " + placement);
        }

        @Override
        public void onAdCompleted(String provider, String adtype) {
            events.add("completed " + provider + " " + adtype);
        }

        @Override
        public void onAdClicked(String provider, String adtype) {
            events.add("clicked " + provider + " " + adtype);
        }

        @Override
        public void onAdDisplayed(String provider, String adtype) {
            events.add("displayed " + provider + " " + adtype);
        }

        @Override
        public void onAdUnavailable(String provider, String adtype, String reason) {
            events.add("unavailable " + provider + " " + adtype + " " + reason);
        }
    };
    private Context context;

    @Before
    public void setUp() throws Exception {
        // init() keeps its first instance for the process; each test starts a fresh one.
        Field instance = ApplovinSdkManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        // A null target on a static field sets the class's own field, dropping the previous test's
        // instance.
        instance.set(null, null);
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void precachedAdPlaysAndReportsDisplayedClickedCompleted() {
        assertTrue(ApplovinSdkManager.init(null, context, listener, true));
        // Running the main looper's queued work lets the fetched ads be precached before the first
        // request.
        shadowOf(Looper.getMainLooper()).idle();

        // The returned view holds the VideoView as child 0; it is already playing an .mp4, and
        // displayed is the only event so far.
        VideoAdView view = ApplovinSdkManager.getInstance().getNativeAdView(context);
        assertNotNull(view);
        VideoView video = (VideoView) view.getChildAt(0);
        assertTrue(video.isPlaying());
        assertTrue(shadowOf(video).getVideoURIString().endsWith(".mp4"));
        assertEquals("[displayed Applovin NATIVE]", events.toString());

        // A click and a simulated end of playback each add one event, in that order.
        view.performClick();
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        assertEquals("[displayed Applovin NATIVE, clicked Applovin NATIVE, completed Applovin NATIVE]",
                events.toString());

        // destroyView stops playback and removes the video from the view.
        ApplovinSdkManager.getInstance().destroyView();
        assertFalse(video.isPlaying());
        assertEquals(0, view.getChildCount());
    }

    @Test
    public void fetchedAdsArePrecachedOneAtATimeUntilFourAreReady() {
        ApplovinSdkManager.init(null, context, listener, true);
        shadowOf(Looper.getMainLooper()).idle();

        int ready = 0;
        // Each call uses one precached ad, so the loop counts views until the cache runs dry:
        // four.
        while (ApplovinSdkManager.getInstance().getNativeAdView(context) != null) {
            ready++;
        }
        assertEquals(4, ready);
    }

    @Test
    public void noPrecachedAdReportsNativeUnavailable() {
        // Nothing is precached until the main looper runs the SDK's answers.
        ApplovinSdkManager.init(null, context, listener, true);

        assertNull(ApplovinSdkManager.getInstance().getNativeAdView(context));
        // The reason in the event is the exact string the manager reports.
        assertEquals("[unavailable Applovin NATIVE PrechachedAdNotAvailable]", events.toString());
    }
}
