/*
 * Robolectric tests of rules HyprMediate applies around its config and adapters. They cover the
 * daily view cap in HyprUserCapping, the adapter-version blacklist regex, handling of invalid and
 * 406 configs, adapters missing required keys, an AdColony fill for an unknown zone, and a failed
 * display followed by a resume. Each test reads its outcome from RecordingListener events, from
 * HyprMediate and HyprMediateHelper state, or from error reports found in StubServer's received
 * requests by errorsReported.
 */
package com.draratix.mediate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.adcolony.sdk.AdColonyInterstitial;
import com.adcolony.sdk.AdColonyInterstitialListener;
import com.adcolony.sdk.AdColonyZone;

import java.lang.reflect.Constructor;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class HyprMediateRulesTest extends MediateTestBase {

    @Test
    public void theDailyViewLimitStopsAdsForTheRestOfTheDay() throws Exception {
        RecordingListener listener = new RecordingListener();
        initialize(API_KEY, listener); // dailyViewLimit 5

        // Views counted on another day do not count.
        HyprMediateHelper.getInstance().getSharedPreferences().edit()
                .putString(HyprUserCapping.VIEW_DAY, "010199").putInt(HyprUserCapping.VIEW_COUNT, 99).apply();
        // The stored count of 99 belongs to another day, so checkInventory still answers true.
        assertEquals("canShowAd true", checkInventory(listener));

        // Four views today, one under the limit, still allow an ad.
        for (int i = 0; i < 4; i++) {
            HyprUserCapping.incrementTodaysViewCount();
        }
        assertEquals("canShowAd true", checkInventory(listener));

        // The fifth view reaches the limit, and a count equal to the limit blocks ads.
        HyprUserCapping.incrementTodaysViewCount();
        assertEquals("canShowAd false", checkInventory(listener));
    }

    @Test
    public void theBlacklistRegexDisablesMatchingAdapterVersions() {
        // With throwing off, a bad regex is recorded as a validation error, as the later
        // assertions show.
        HyprUtilities.getInstance().setCanThrowException(false);
        HyprMediate mediate = HyprMediate.getInstance();
        // Matches 0 through 12 followed by a pipe, so 12 is blacklisted and 13 is not. The version
        // is matched at the start of a string in which a pipe follows it.
        String belowThirteen = "^([0-9]|1[0-2])\\|";

        assertTrue(mediate.isBlacklisted(belowThirteen, "AdColony", 12, "4.1.0"));
        assertFalse(mediate.isBlacklisted(belowThirteen, "AdColony", 13, "4.1.0"));
        assertTrue(HyprMediateHelper.getInstance().validationErrors().isEmpty());

        // The unclosed group cannot compile. Such a pattern counts as blacklisted and adds one
        // validation error that names the adapter.
        assertTrue(mediate.isBlacklisted("([0-9]", "AdColony", 13, "4.1.0"));
        List<com.google.gson.JsonObject> errors = HyprMediateHelper.getInstance().validationErrors();
        assertEquals(1, errors.size());
        assertEquals("Blacklisted versions regex for AdColony is invalid", errors.get(0).get("error_title").getAsString());
    }

    @Test
    public void anInvalidConfigIsReportedAndA406DisablesTheLibrary() throws Exception {
        RecordingListener listener = new RecordingListener();
        Activity activity = initialize(API_KEY, listener);
        HyprMediateHelper helper = HyprMediateHelper.getInstance();
        // Kept to check by identity that an invalid config does not rebuild the adapters.
        List<HyprMediateAdapter> adapters = HyprMediate.getInstance().adapters();

        // Invalid values are reported to the error endpoint; the config in force stays.
        reinitialize(activity, "mediate-api-key-invalid", listener);
        // Errors are reported asynchronously, hence the wait. errorsReported also requires the
        // report to carry config_from_server.
        waitFor("the reported errors", () -> errorsReported("canShowAdTimeout must be") && errorsReported("exchangeRate must be"));
        // Reporting empties the list of pending validation errors.
        assertTrue(helper.validationErrors().isEmpty());
        // The first config stays in force: a 5 s timeout, a rate of 100 and generation 7.
        assertEquals(5.0, helper.canShowAdTimeoutInSeconds(), 0);
        assertEquals(100.0, helper.virtualCurrencyExchangeRate(), 0);
        assertEquals(7L, (long) helper.generationNumber());
        assertSame(adapters, HyprMediate.getInstance().adapters());
        assertFalse(HyprMediate.getInstance().isDisabled());

        // A config the server marks Not Acceptable and this SDK cannot read disables the library.
        reinitialize(activity, "mediate-api-key-outdated", listener);
        // The 406 config turns the library off and test mode on, and checkInventory then answers
        // false.
        assertTrue(HyprMediate.getInstance().isDisabled());
        assertTrue(helper.testModeEnabled());
        assertTrue(helper.validationErrors().isEmpty());
        assertEquals("canShowAd false", checkInventory(listener));
    }

    @Test
    public void anAdapterMissingARequiredKeyIsLeftOutAndItsErrorReported() throws Exception {
        // A config in which three providers lack a required key.
        initialize("mediate-api-key-adapter-keys-missing", new RecordingListener());

        // The later providers are still made; the errors were reported, so the config is kept.
        assertEquals(1, HyprMediate.getInstance().adapters().size());
        // Only HyprMediate_HyprAdapter is built.
        assertTrue(HyprMediate.getInstance().adapters().get(0) instanceof HyprMediate_HyprAdapter);
        assertTrue(HyprMediateHelper.getInstance().validationErrors().isEmpty());
        assertNotNull(HyprMediateHelper.getInstance().appConfig());
        // Each failing adapter reports once, naming the key it lacks.
        waitFor("the adapters' errors", () -> errorsReported("AdColony_HyprAdapter could not initialize - expected key zoneIds")
                && errorsReported("AppLovin_HyprAdapter could not initialize - sdkKey is a required field")
                && errorsReported("Chartboost_HyprAdapter could not initialize - expected key appSignature"));
    }

    @Test
    public void anAdColonyFillForAZoneItCannotShowStillLetsTheNextRequestLoadAnAd() throws Exception {
        RecordingListener listener = new RecordingListener();
        initialize("mediate-api-key-adcolony", listener);
        // The cast relies on AdColony's adapter being first in this config.
        AdColony_HyprAdapter adapter = (AdColony_HyprAdapter) HyprMediate.getInstance().adapters().get(0);

        // A request is in flight when AdColony fills it for a zone the adapter was not configured with.
        adapter.mAdColonyInterstitial = null;
        // A request is pending and no ad is held.
        adapter.isRequestInProgress = true;
        // AdColony's constructors are not public, so reflection builds a zone with an unconfigured
        // id and an interstitial in it with no listener.
        Constructor<AdColonyZone> zone = AdColonyZone.class.getDeclaredConstructor(String.class, boolean.class);
        Constructor<AdColonyInterstitial> ad = AdColonyInterstitial.class.getDeclaredConstructor(AdColonyZone.class, AdColonyInterstitialListener.class);
        zone.setAccessible(true);
        ad.setAccessible(true);
        // adapter.new binds the listener to this adapter instance.
        adapter.new InterstitialListener().onRequestFilled(ad.newInstance(zone.newInstance("other-zone", false), null));

        // The first check gets false because the fill cannot be used. The second gets true, so the
        // fill must have ended the pending request and let a new one load.
        assertEquals("canShowAd false", checkInventory(listener));
        assertEquals("canShowAd true", checkInventory(listener));
    }

    @Test
    public void aFailedDisplayEndsTheDisplaySoAResumeDuringTheNextCheckDoesNotFinishIt() throws Exception {
        RecordingListener listener = new RecordingListener();
        // A real activity controller, so pause and resume later drive the lifecycle callbacks
        // HyprMediate sees.
        ActivityController<Activity> game = Robolectric.buildActivity(Activity.class).setup();
        reinitialize(game.get(), API_KEY, listener);
        HyprMediate.getInstance().showAd();
        // Runs showAd's posted work so the display has begun before it fails.
        shadowOf(Looper.getMainLooper()).idle();
        // The adapter fails to display and, as AdColony's or Chartboost's adapter does, sends no finish.
        HyprMediate.getInstance().mDelegateHandler.mediateAdapterFailedToDisplay(HyprMediate.getInstance().adapters().get(0),
                new HyprMediateError(HyprMediateError.ErrorType.AD_ERROR, "HyprMediate", "The ad was lost."));
        // Events up to the failure, so that only what follows it is checked.
        int failed = listener.events.size();

        // The next check waits on a config refresh while the game comes back to the front.
        HyprMediateHelper.getInstance().setNextAppConfigRefreshTime(new Date(0));
        // Date(0) makes a config refresh due, so the check waits on it while the game pauses and
        // resumes.
        HyprMediate.getInstance().checkInventory();
        game.pause().resume();
        waitFor("the check's answer", () -> listener.events.contains("canShowAd true"));

        // The failure already ended the display, so the resume must not send another "finished".
        assertFalse(listener.events.subList(failed, listener.events.size()).contains("finished"));
        HyprTestModeAdProvider.INSTANCE.adHasFinished(); // frees the test-mode provider for later tests
    }

    private static boolean errorsReported(String text) {
        // Iterates under the list's lock, since requests may be recorded from another thread
        // during the loop.
        synchronized (StubServer.received()) {
            for (String request : StubServer.received()) {
                // The trailing space ends the path of the error endpoint's request line, and the
                // report must hold both the text and the config_from_server field.
                if (request.startsWith("POST /mediation/errors/events/error ")
                        && request.contains(text) && request.contains("\"config_from_server\"")) {
                    return true;
                }
            }
        }
        return false;
    }
}
