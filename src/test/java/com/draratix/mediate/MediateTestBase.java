/*
 * Shared setup and polling helpers for the HyprMediate tests. Before each test, resetMediate
 * starts StubServer, empties its received-request list and clears the library's static shared
 * instances. initialize then builds a Robolectric activity and blocks until the listener records
 * initialized. The request helpers scan StubServer's received list by prefix, and waitFor drives
 * the main looper until a condition holds. RecordingListener turns every callback into a string
 * event that the tests compare in order.
 */
package com.draratix.mediate;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.VideoView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import stubserver.StubServer;

/** What the HyprMediate tests share: a fresh library, the stand-in server, waiting, a listener. */
public abstract class MediateTestBase {
    static final String API_KEY = "mediate-api-key-1";
    static final String VIDEO_URL = "https://mediate.draratix.example/mediation/media/test-ad.mp4";

    @Before
    public void resetMediate() throws Exception {
        StubServer.start();
        // The list is cleared so that request counts in each test start from zero.
        StubServer.received().clear();
        // This drops the instances the previous test left in these static fields, so adapters and
        // listeners don't carry over between tests.
        HyprMediate.HyprMediateSharedInstance = null;
        HyprMediateHelper.sharedInstance = null;
    }

    /** Runs the main looper, letting its clock move on, until the condition holds (10 s at most). */
    protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // The deadline is measured in wall-clock time, not looper time, even though each pass
        // below advances the looper clock.
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) {
                fail("Timed out waiting for " + what);
            }
            // Each pass moves the looper clock 50 ms so that delayed posted work runs, then sleeps
            // 10 ms of real time so that work on other threads can progress. If the condition is
            // still false after 10 s, fail ends the test with the given name.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    static void waitForRequest(String prefix) throws Exception {
        waitFor(prefix, () -> countRequests(prefix) > 0);
    }

    /** The first request the stand-in server received that starts with the prefix, or null. */
    protected static String request(String prefix) {
        // The lock is held while scanning, so the scan doesn't interleave with other code that
        // locks this same list.
        synchronized (StubServer.received()) {
            for (String request : StubServer.received()) {
                if (request.startsWith(prefix)) {
                    return request;
                }
            }
            return null;
        }
    }

    protected static int countRequests(String prefix) {
        synchronized (StubServer.received()) {
            int count = 0;
            for (String request : StubServer.received()) {
                if (request.startsWith(prefix)) {
                    count++;
                }
            }
            return count;
        }
    }

    /** Initializes HyprMediate on a new activity and waits until its initialization completes. */
    protected static Activity initialize(String apiKey, RecordingListener listener) throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        reinitialize(activity, apiKey, listener);
        return activity;
    }

    static void reinitialize(Activity activity, String apiKey, RecordingListener listener) throws Exception {
        // Counting before the call lets a second initialize on the same listener wait for a new
        // initialized event instead of matching the earlier one.
        int before = listener.count("initialized");
        HyprMediate.getInstance().initialize(activity, apiKey, "user-1", listener);
        waitFor("initialization", () -> listener.count("initialized") > before);
    }

    /** Checks the inventory and answers the listener's last event. */
    static String checkInventory(RecordingListener listener) {
        HyprMediate.getInstance().checkInventory();
        // idle runs the posted callbacks so the canShowAd answer is recorded before it is read. If
        // the listener has no events, get(-1) throws.
        shadowOf(Looper.getMainLooper()).idle();
        return listener.events.get(listener.events.size() - 1);
    }

    /** Starts the test-mode ad activity from the intent the host started and plays its video to the end. */
    static ActivityController<HyprMediateTestModeActivity> playTestAd(Activity host) {
        // getNextStartedActivity takes the next started intent and removes it from the host's
        // queue.
        Intent intent = shadowOf(host).getNextStartedActivity();
        ActivityController<HyprMediateTestModeActivity> controller =
                Robolectric.buildActivity(HyprMediateTestModeActivity.class, intent).setup();
        VideoView video = controller.get().findViewById(R.id.videoView);
        // The VideoView's completion listener is called directly with a null player, as if the
        // video had ended, and idle then delivers the callbacks this triggers.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    public static class RecordingListener implements HyprMediateListenerWithInit {
        /**
         * Every callback appends here in arrival order, while reward keeps only the last delivered
         * reward.
         */
        public final List<String> events = new ArrayList<>();
        public HyprMediateReward reward;

        /**
         * Counts exact matches only: two initialize calls give 2 for "initialized".
         */
        int count(String event) {
            int count = 0;
            for (String e : events) {
                if (e.equals(event)) {
                    count++;
                }
            }
            return count;
        }

        @Override public void hyprMediateInitializationComplete() { events.add("initialized"); }
        @Override public void hyprMediateCanShowAd(boolean canShowAd) { events.add("canShowAd " + canShowAd); }
        @Override public void hyprMediateRewardDelivered(HyprMediateReward r) { reward = r; events.add("reward"); }
        @Override public void hyprMediateErrorOccurred(HyprMediateError error) { events.add("error " + error.errorDescription()); }
        @Override public void hyprMediateStartedDisplaying() { events.add("started"); }
        @Override public void hyprMediateFinishedDisplaying() { events.add("finished"); }
    }
}
