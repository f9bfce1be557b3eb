/*
 * Tests parsing in BootstrapConfig.AdConfig and UserProfile, argument matching in
 * ReflectionUtils.callMethodSafe, and the read timeout of BootstrapConfig.getContent. Each test
 * builds its input inline and asserts on the parsed fields. The timeout test changes a static
 * field that every later test shares, so it restores the old value in a finally block.
 */
package com.dorvolin.sdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** Parsing rules of the bootstrap ad config and of the page's user profile. */
@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {

    @Test
    public void adConfigKeepsObjectEntriesAndDropsAllWhenOneLacksItsOrder() throws Exception {
        // The order array mixes two objects with a bare number 7; only the objects become entries.
        // The config with no provider is still stored, under the key that the later assertion
        // reads.
        BootstrapConfig.AdConfig config = new BootstrapConfig.AdConfig(
                "[{\"provider\":\"UNITY\",\"order\":2}, 7, {\"provider\":\"APPLOVIN\",\"order\":1,\"weight\":5}]",
                new JSONArray("[{\"provider\":\"APPLOVIN\",\"key\":\"k\",\"secret\":\"s\"},{\"key\":\"orphan\"}]"));
        Set<BootstrapConfig.AdConfig.ProviderEntry> entries = config.getProviderEntries();
        assertEquals(2, entries.size());
        for (BootstrapConfig.AdConfig.ProviderEntry entry : entries) {
            // UNITY gives no weight and comes out as 0, while APPLOVIN keeps its weight of 5.
            assertEquals(entry.provider.equals("UNITY") ? 0 : 5, entry.weight);
        }
        // A provider config's toString joins provider, key and secret with colons.
        assertEquals("APPLOVIN:k:s", config.getProviderConfigs().get("APPLOVIN").toString());
        assertEquals("orphan", config.getProviderConfigs().get("").key);

        // One entry lacks "order", so the set is empty and the valid UNITY entry is dropped with
        // it. A null config array is accepted.
        BootstrapConfig.AdConfig broken = new BootstrapConfig.AdConfig(
                "[{\"provider\":\"UNITY\",\"order\":1},{\"provider\":\"APPLOVIN\"}]", null);
        assertTrue(broken.getProviderEntries().isEmpty());
    }

    @Test
    public void userProfileReadsGenderAgeAndAccount() throws Exception {
        Calendar born = new GregorianCalendar();
        born.add(Calendar.YEAR, -30);
        // dob is now minus 30 years in milliseconds, so the computed age is exactly 30. first_name
        // is set but last_name is not.
        UserProfile profile = new UserProfile(new JSONObject()
                .put("account_id", "0d6f0e43-8f1b-4c53-9a2e-1f4b7d9c2a11")
                .put("gender", "Female").put("dob", born.getTimeInMillis()).put("first_name", "Ada"));
        assertEquals("0d6f0e43-8f1b-4c53-9a2e-1f4b7d9c2a11", profile.accountId.toString());
        assertEquals(UserProfile.GENDER.FEMALE, profile.gender);
        assertEquals(Integer.valueOf(30), profile.age);

        // Each field fails on its own: an unparsable account_id gives null, an unknown gender
        // gives UNKNOWN, a JSON null dob leaves dob_ms and age null, and a missing last_name reads
        // as an empty string.
        UserProfile unknown = new UserProfile(new JSONObject("{\"account_id\":\"not-a-uuid\",\"gender\":\"other\",\"dob\":null}"));
        assertNull(unknown.accountId);
        assertEquals(UserProfile.GENDER.UNKNOWN, unknown.gender);
        assertNull(unknown.dob_ms);
        assertNull(unknown.age);
        assertEquals("", unknown.lastName);
    }

    @Test
    public void reflectionCallsTheMethodThatTakesTheGivenArguments() {
        // The arguments are class, method, target, default value, then the call's arguments. "b"
        // matches String.concat(String), and 1 matches charAt(int). No concat takes two ints, so
        // the third call returns the default.
        assertEquals("ab", ReflectionUtils.callMethodSafe("java.lang.String", "concat", "a", "default", "b"));
        assertEquals('b', ReflectionUtils.callMethodSafe("java.lang.String", "charAt", "abc", null, 1));
        assertEquals("default", ReflectionUtils.callMethodSafe("java.lang.String", "concat", "a", "default", 1, 2));
    }

    @Test
    public void configDownloadFailsWhenTheServerStallsInsteadOfWaitingForever() throws Exception {
        int timeout = BootstrapConfig.DOWNLOAD_TIMEOUT_MS;
        // 300 ms keeps the test short.
        BootstrapConfig.DOWNLOAD_TIMEOUT_MS = 300;
        // The socket gets a free port and never accepts or writes, so the request gets no reply
        // and can end only by the timeout.
        try (ServerSocket stalling = new ServerSocket(0)) {
            final URL url = new URL("http://127.0.0.1:" + stalling.getLocalPort() + "/config");
            // Runs on its own thread with a 5 s bound. If the timeout were ignored, get would
            // throw TimeoutException and fail the test instead of hanging it.
            Executors.newSingleThreadExecutor().submit(new Callable<String>() {
                @Override
                public String call() throws Exception {
                    return BootstrapConfig.getContent(url);
                }
            }).get(5, TimeUnit.SECONDS);
            fail("a stalled download returned");
        } catch (ExecutionException e) {
            // The executor wraps the download's exception, and its cause must be the socket
            // timeout.
            assertTrue(e.getCause() instanceof SocketTimeoutException);
        } finally {
            BootstrapConfig.DOWNLOAD_TIMEOUT_MS = timeout;
        }
    }
}
