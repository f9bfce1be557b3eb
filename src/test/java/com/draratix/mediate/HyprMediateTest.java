/*
 * Tests the HyprMediate library against StubServer. Each test initializes it through
 * MediateTestBase, then checks one of four things: the adapters built from the served config, the
 * inventory answer, a played test ad with its reward, or a config refresh. Adapters are read back
 * by name through HyprMediateHelper in the order adapters() returns them. Callbacks are checked
 * through RecordingListener, whose events list keeps every callback in arrival order.
 */
package com.draratix.mediate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HyprMediateTest extends MediateTestBase {

    /**
     * Maps each adapter from adapters(), in order, to its name via HyprMediateHelper, so
     * assertions can compare plain name lists.
     */
    private static List<String> adapterNames() {
        List<String> names = new ArrayList<>();
        for (HyprMediateAdapter adapter : HyprMediate.getInstance().adapters()) {
            names.add(HyprMediateHelper.getInstance().adapterName(adapter));
        }
        return names;
    }

    @Test
    public void initializeBuildsTheAdaptersTheConfigNames() throws Exception {
        initialize(API_KEY, new RecordingListener());

        // The names are compared in order, so this fails if the adapters are built in a different
        // order than the config gives.
        assertEquals(Arrays.asList("HyprMediate", "AdColony", "AppLovin", "Chartboost"), adapterNames());
        HyprMediateAdapterInfo testMode = HyprMediateHelper.getInstance().adapterInfos().get("HyprMediate");
        assertEquals(250.0, testMode.eCPM(), 0);
        assertEquals(1, testMode.adProviderId());
        // These values are read only after initialize has waited for the initialized callback, so
        // they come from the finished config load.
        assertEquals(7L, (long) HyprMediateHelper.getInstance().generationNumber());
        assertNotNull(HyprMediateHelper.getInstance().gaid());
    }

    @Test
    public void checkInventoryAnswersTrueWhenTheFirstAdapterCanShow() throws Exception {
        RecordingListener listener = new RecordingListener();
        initialize(API_KEY, listener);

        assertEquals("canShowAd true", checkInventory(listener));
        // waitForRequest polls StubServer's received list for up to 10 s rather than checking it
        // once.
        waitForRequest("POST /mediation/analytics/events/mediate_availability_response_true");
    }

    @Test
    public void showAdPlaysTheTestVideoAndDeliversTheClampedReward() throws Exception {
        RecordingListener listener = new RecordingListener();
        Activity activity = initialize(API_KEY, listener);

        HyprMediate.getInstance().showAd();
        // showAd's work is posted to the main looper, and idle runs it so that the started event
        // and the started activity can be checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(listener.events.contains("started"));
        // peekNextStartedActivity leaves the intent queued, so playTestAd below can still take it
        // with getNextStartedActivity.
        assertEquals(VIDEO_URL, shadowOf(activity).peekNextStartedActivity().getStringExtra("videoUrl"));

        // Playing the video to its end finishes the test-mode activity.
        assertTrue(playTestAd(activity).get().isFinishing());

        // eCPM 250 at 100 coins per 1000 gives 25, above the maximum of 10.
        assertEquals("coins", listener.reward.virtualCurrencyName());
        assertEquals(10, listener.reward.virtualCurrencyAmount());
        assertEquals("finished", listener.events.get(listener.events.size() - 1));
        // The one ad shown here counts toward today's views.
        assertEquals(1, HyprUserCapping.todaysViewCount());
    }

    /**
     * A config naming only the adapter: it can show, and its ad plays started, reward, finished,
     * with the reward from its eCPM at 100 coins per 1000, truncated.
     */
    private static void showAdThroughOnly(String apiKey, String adapterName, long expectedReward) throws Exception {
        RecordingListener listener = new RecordingListener();
        initialize(apiKey, listener);
        assertEquals(Arrays.asList(adapterName), adapterNames());

        assertEquals("canShowAd true", checkInventory(listener));

        // This is the index of the first event from showAd on, so the earlier initialized and
        // canShowAd events stay out of the sequence check.
        int shown = listener.events.size();
        HyprMediate.getInstance().showAd();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("started", "reward", "finished"), listener.events.subList(shown, listener.events.size()));
        assertEquals("coins", listener.reward.virtualCurrencyName());
        assertEquals(expectedReward, listener.reward.virtualCurrencyAmount());
    }

    @Test
    public void anAdColonyAdIsShownAndRewarded() throws Exception {
        // 85 / 1000 * 100 = 8.5, truncated to 8, which is under the maximum of 10, so no clamp
        // applies.
        showAdThroughOnly("mediate-api-key-adcolony", "AdColony", 8); // eCPM 85
    }

    @Test
    public void anAppLovinAdIsShownAndRewarded() throws Exception {
        // 55 / 1000 * 100 = 5.5, truncated to 5.
        showAdThroughOnly("mediate-api-key-applovin", "AppLovin", 5); // eCPM 55
    }

    @Test
    public void aChartboostAdIsShownAndRewarded() throws Exception {
        showAdThroughOnly("mediate-api-key-chartboost", "Chartboost", 3); // eCPM 35
    }

    @Test
    public void aConfigRefreshReusesTheAdapters() throws Exception {
        RecordingListener listener = new RecordingListener();
        initialize(API_KEY, listener);
        // The list is copied, so the snapshot stays as it was even if the same list is updated by
        // the refresh.
        List<HyprMediateAdapter> before = new ArrayList<>(HyprMediate.getInstance().adapters());
        int requests = countRequests("GET /mediation/v1/config");

        // A refresh time at the epoch is already past, so the next checkInventory fetches the
        // config again, and the assertion below expects exactly one more GET.
        HyprMediateHelper.getInstance().setNextAppConfigRefreshTime(new Date(0));
        HyprMediate.getInstance().checkInventory();
        // The refreshed answer waits on the config request, so this polls instead of using the
        // one-idle checkInventory helper. No canShowAd event exists before this point, because
        // this test has not checked inventory until now.
        waitFor("the refreshed answer", () -> listener.events.contains("canShowAd true"));

        assertEquals(requests + 1, countRequests("GET /mediation/v1/config"));
        List<HyprMediateAdapter> after = HyprMediate.getInstance().adapters();
        assertEquals(before.size(), after.size());
        for (int i = 0; i < before.size(); i++) {
            // assertSame requires the refresh to keep the very same adapter objects, not rebuild
            // equal ones.
            assertSame(before.get(i), after.get(i));
        }
        // After the fetch, the next refresh time is moved past the current time.
        assertTrue(HyprMediateHelper.getInstance().nextAppConfigRefreshTime().after(new Date()));
    }
}
