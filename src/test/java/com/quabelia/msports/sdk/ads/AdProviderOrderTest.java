/*
 * Tests AdManager's provider choice without real ad SDKs. holder() pairs a ProviderEntry of name,
 * order and weight with a provider that always has an ad and always displays it. The iterator is
 * given a set of holders and a Randomizer, so a fixed draw makes the weighted pick repeatable
 * whatever order the HashSet yields. The last test builds AdManager from a JSON config instead and
 * checks which entries ever reach the provider factory.
 */
package com.quabelia.msports.sdk.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;

import com.dorvolin.sdk.core.BootstrapConfig;
import com.dorvolin.sdk.core.UserProfile;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** How AdManager picks providers: by order, then by weight, and which entries it leaves out. */
@RunWith(RobolectricTestRunner.class)
public class AdProviderOrderTest {

    /**
     * Only the name varies; availability and display always succeed, so the iterator's choice is
     * the only thing under test.
     */
    private static AdManager.AdProviderHolder holder(final String name, int order, int weight) {
        AdProvider provider = new AdProvider() {
            @Override public String getName() { return name; }
            @Override public void setUserProfile(UserProfile userProfile) {}
            @Override public boolean isAdAvailable(AdManager.AD_TYPE type, Activity activity) { return true; }
            @Override public boolean displayAd(AdManager.AD_TYPE type, Activity activity) { return true; }
            @Override public void cancelAd(AdManager.AD_TYPE type) {}
        };
        return new AdManager.AdProviderHolder(new BootstrapConfig.AdConfig.ProviderEntry(name, order, weight), provider);
    }

    @Test
    public void lowerOrderComesFirstAndWeightDecidesWithinAnOrder() {
        AdManager.AdProviderIterator iterator = new AdManager.AdProviderIterator(new HashSet<>(Arrays.asList(
                holder("late", 2, 1), holder("light", 1, 1), holder("heavy", 1, 3))),
                new AdManager.Randomizer() {
                    @Override
                    public float nextFloat() {
                        return 0.5f;
                    }
                });
        for (int pass = 0; pass < 2; pass++) {
            List<String> picked = new ArrayList<>();
            while (iterator.hasNext()) {
                // After heavy is drawn, light is the only order-1 entry left, so the draw no
                // longer matters; late, at order 2, comes only after it.
                picked.add(iterator.next().provider.getName());
            }
            // 0.5 falls in the heavy provider's 3/4 share whatever the set's order is.
            assertEquals(Arrays.asList("heavy", "light", "late"), picked);
            assertFalse(iterator.hasNext());
            // The second pass checks that reset() brings back all three entries in the same order.
            iterator.reset();
        }
    }

    @Test
    public void aDrawAtTheTopOfTheRangeStillPicksEveryProvider() {
        Set<AdManager.AdProviderHolder> providers = new HashSet<>();
        for (int i = 0; i < 12; i++) {
            providers.add(holder("provider " + i, 1, 1));
        }
        // The largest draw below 1; twelve float shares of 1/12 add up to less than it.
        AdManager.AdProviderIterator iterator = new AdManager.AdProviderIterator(providers, () -> Math.nextDown(1f));
        // Each of the twelve draws must still yield a holder even when the summed shares fall
        // short of the draw, and then none are left.
        for (int i = 0; i < 12; i++) {
            assertNotNull(iterator.next());
        }
        assertFalse(iterator.hasNext());
    }

    @Test
    public void entriesWithoutConfigOrWithoutWeightAreLeftOut() throws Exception {
        // UNITY has provider settings but weight 0; CHARTBOOST has weight 1 but no settings, so
        // each lacks one thing a usable entry needs.
        BootstrapConfig.AdConfig config = new BootstrapConfig.AdConfig(
                "[{\"provider\":\"UNITY\",\"order\":1,\"weight\":0},{\"provider\":\"CHARTBOOST\",\"order\":1,\"weight\":1}]",
                new JSONArray("[{\"provider\":\"UNITY\",\"key\":\"k\"}]"));
        final List<String> asked = new ArrayList<>();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdManager.init(new AdProviderFactory() {
            @Override
            public AdProvider getAdProvider(AdManager.AD_PROVIDER type, BootstrapConfig.AdConfig.ProviderConfig providerConfig,
                                            AdManager.AdStateListener stateListener) {
                // Records every type the factory is asked for and returns no provider; the
                // assertion below expects nothing asked.
                asked.add(type.name());
                return null;
            }
        }, config, activity, null, null, Activity.class.getName());
        final List<String> failures = new ArrayList<>();
        // Displaying through the left-out CHARTBOOST entry fails with exactly one onFailed
        // message.
        AdManager.getInstance().displayAd(AdManager.AD_PROVIDER.CHARTBOOST, AdManager.AD_TYPE.REWARD, activity,
                new AdManager.AdStatusListener() {
                    @Override public void onStatus(String statusText) {}
                    @Override public void onFailed(String errorText) { failures.add(errorText); }
                });
        assertEquals(0, asked.size());
        assertEquals(Arrays.asList("Provider is not configured"), failures);
    }
}
