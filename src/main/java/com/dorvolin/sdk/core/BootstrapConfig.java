/*
 * Downloads a JSON configuration from a URL, keeps it in memory and stores it in shared
 * preferences. The constructor loads any stored config into a separate cached copy, then starts a
 * background download. A failed download is retried through the main-thread handler every
 * RETRY_DOWNLOAD_MS until one succeeds or destroy() is called. A successful download replaces the
 * live config, rebuilds the AdConfig from its ad fields, stores the JSON with a timestamp, and
 * notifies the listener only the first time. The static isAvailable check fetches a URL through
 * the same getContent helper, waits briefly for an "available" flag, and caches the answer in the
 * same preferences file with an expiry that depends on the result.
 */
package com.dorvolin.sdk.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The self-updating application configuration
 */
public class BootstrapConfig {

    // Period a stored config is considered fresh enough:
    private static final long SOFT_UPDATE_THRESHOLD_MS = 24 * 3600 * 1000L;              // 24H
    // Period after which a config update is enforced:
    private static final long HARD_UPDATE_THRESHOLD_MS = SOFT_UPDATE_THRESHOLD_MS * 3;   // 72H
    // Read buffer size when the response has no content length
    private static final int MAX_CONFIG_LEN = 4096;

    /**
     * Top-level keys of the downloaded JSON, meant to be passed to the typed getters or their
     * cached variants.
     */
    public static String HOME_URL = "endpoint_url";
    public static String AD_POPUP_SEC = "ad_popup_seconds";
    public static String SPLASH_TIMEOUT = "splash_timeout_ms";
    /**
     * AD_PROVIDERS is read with optString and parsed again as a JSON array by AdConfig, while
     * GAME_AD_CONFIG is read directly as a JSON array.
     */
    public static String AD_PROVIDERS = "ad_providers";
    public static String GAME_AD_CONFIG = "game_ad_config";
    public static String DEVICE_ID_PERIOD = "device_id_period_sec";
    /**
     * 24 * 3600 * 30 = 2,592,000 seconds, which is 30 days.
     */
    public static final long DEFAULT_DEVICE_ID_PERIOD_SEC = 24 * 3600 * 30;

    private static final boolean FORCE_FRESH_CONFIG = true;

    /**
     * Keys inside each object of the ad_providers array.
     */
    public static String AD_PROVIDER = "provider";
    public static String AD_PROVIDER_ORDER = "order";
    public static String AD_PROVIDER_WEIGHT = "weight";

    /**
     * Keys inside each object of the game_ad_config array.
     */
    public static String AD_CONFIG_PROVIDER = "provider";
    public static String AD_CONFIG_KEY = "key";
    public static String AD_CONFIG_SECRET = "secret";

    /**
     * Boolean key in the availability response; a missing key counts as false.
     */
    public static String AVAILABILITY_AVAILABLE = "available";

    private final Context mContext;
    final UpdateListener mUpdateListener;
    private final String mEnvUrl;

    /**
     * Null until the first successful download, after which isReady() stays true and each later
     * success replaces it.
     */
    private JSONObject mConfig;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * At most one download task is tracked; startConfigDownload cancels the previous one before
     * creating the next.
     */
    private AsyncTask<Void, Void, JSONObject> mDownloadTask = null;
    /**
     * Set only by destroy(); startConfigDownload checks it, so retries that were already posted do
     * nothing afterwards.
     */
    private boolean mCanceled = false;
    private AdConfig mAdConfig;
    /**
     * Set only in the constructor from preferences, so later downloads in this instance do not
     * change it.
     */
    private JSONObject mCachedConfig = null;


    private static final String TAG = "BootstrapConfig";
    private static final String PREF_FILE = "BootstrapConfig";
    private static final String PREF_KEY_CONFIG_CONTENTS = "config";
    private static final String PREF_KEY_CONFIG_UPDATED = "updated";
    private static final String PREF_KEY_AVAILABILITY_RESULT = "availability_result";
    private static final String PREF_KEY_AVAILABILITY_EXPIRATION_TIME = "availability_expiration";

    /**
     * Delay before a failed download is started again: 2000 ms.
     */
    private static long RETRY_DOWNLOAD_MS = 2 * 1000;
    // A server that accepts but does not answer within this time fails the download, which retries.
    static int DOWNLOAD_TIMEOUT_MS = 10 * 1000;

    /**
     * Longest time an isAvailable caller blocks waiting for the background check.
     */
    private static long AVAILABILITY_CHECK_TIMEOUT_MS = 2000;
    /**
     * A positive answer is cached for 180,000 ms (3 minutes) and a negative one for 60,000 ms (1
     * minute).
     */
    static long AVAILABILITY_CACHE_TIMEOUT_YES_MS = 3 * 60 * 1000;
    static long AVAILABILITY_CACHE_TIMEOUT_NO_MS = 1 * 60 * 1000;

    /**
     * Checks if env with specified url is available at all, waiting at most
     * AVAILABILITY_CHECK_TIMEOUT_MS for the answer.
     * The results are cached
     */
    public static boolean isAvailable(Context context, String envURL) {

        // Uses the same preferences file that stores the downloaded config, under separate keys.
        final SharedPreferences prefs = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        if (prefs.contains(PREF_KEY_AVAILABILITY_RESULT)) {
            long resultExpirationTime = prefs.getLong(PREF_KEY_AVAILABILITY_EXPIRATION_TIME, 0);
            CoreUtils.logDebug(TAG, "isAvailable: cache expires in: " + (resultExpirationTime - System.currentTimeMillis()) + " ms ");
            // If the stored expiry is still 5000 ms ahead, the cached boolean is returned with no
            // network call; once it has passed, the entry is removed and a fresh check runs.
            if (resultExpirationTime > System.currentTimeMillis()) {
                boolean cachedResult = prefs.getBoolean(PREF_KEY_AVAILABILITY_RESULT, false);
                CoreUtils.logDebug(TAG, "isAvailable: returning cached result: " + cachedResult);
                return cachedResult;
            } else {
                CoreUtils.logDebug(TAG, "isAvailable: cache expired - removing it");
                // Removing the result key means contains() stays false until a new check has
                // stored its result.
                prefs.edit().remove(PREF_KEY_AVAILABILITY_RESULT).commit();
            }
        } else {
            CoreUtils.logDebug(TAG, "isAvailable: no cached result");
        }

        // Also serves as the lock for wait/notify; its initial false is what the caller gets if no
        // result arrives in time.
        final AtomicBoolean res = new AtomicBoolean(false);

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                boolean isAvailable = false;
                try {
                    URL url = new URL(envURL);
                    // Any IO or JSON failure, or a response without the key, leaves isAvailable
                    // false.
                    JSONObject resp = new JSONObject(getContent(url));
                    isAvailable = resp.optBoolean(AVAILABILITY_AVAILABLE, isAvailable);
                } catch (IOException ignored) {
                } catch (JSONException ignored) {
                }
                // The notify happens under the same lock the caller waits on, so it wakes a caller
                // that is already waiting.
                synchronized (res) {
                    res.set(isAvailable);
                    res.notify();
                }
                // The result is stored even if the caller has already timed out, so the next call
                // within the cache window can use it.
                prefs.edit()
                        .putBoolean(PREF_KEY_AVAILABILITY_RESULT, isAvailable)
                        .putLong(PREF_KEY_AVAILABILITY_EXPIRATION_TIME, System.currentTimeMillis()
                                + (isAvailable ? AVAILABILITY_CACHE_TIMEOUT_YES_MS : AVAILABILITY_CACHE_TIMEOUT_NO_MS))
                        .commit();
                return null;
            }
        }.execute();
        long time_start = System.currentTimeMillis();
        synchronized (res) {
            try {
                CoreUtils.logDebug(TAG, "isAvailable: waiting for result");
                // Returns on notify or after AVAILABILITY_CHECK_TIMEOUT_MS. The value is read
                // afterwards either way, so a result set before the wait began is still returned.
                res.wait(AVAILABILITY_CHECK_TIMEOUT_MS);
            } catch (InterruptedException ignored) {
            }
        }
        CoreUtils.logDebug(TAG, "isAvailable: waiting for result - got it: " + res.get() + " time taken: " + (System.currentTimeMillis() - time_start) + " ms");

        return res.get();
    }

    /**
     * onPostExecute calls this on the main thread, once per instance, when the first downloaded
     * config has been applied and stored.
     */
    public interface UpdateListener {
        void onConfigAvailable();
    }

    public BootstrapConfig(Context context, String envURL, UpdateListener listener) {
        mEnvUrl = envURL;
        mContext = context;
        mUpdateListener = listener;

        SharedPreferences prefs = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        // The stored timestamp is only used in the log below; the download starts no matter how
        // old the stored config is.
        long updated = prefs.getLong(PREF_KEY_CONFIG_UPDATED, 0);
        String config = prefs.getString(PREF_KEY_CONFIG_CONTENTS, null);

        if (config != null) {
            try {
                // Invalid stored JSON leaves mCachedConfig null, so the cached getters return
                // their defaults.
                mCachedConfig = new JSONObject(config);
            } catch (JSONException e) {
                Log.w(TAG, "Invalid config found in prefs: " + config);
            }
        }

        CoreUtils.logDebug(TAG, "Config in prefs: update_seconds_ago=" + (System.currentTimeMillis() - updated) / 1000
                + " forced_refresh=" + FORCE_FRESH_CONFIG
                + " config=" + config);

        CoreUtils.logDebug(TAG, "Start downloading config: " + mEnvUrl);

        startConfigDownload();
    }

    /**
     * Stops any posted retry from starting a download and cancels the task in flight. This
     * instance will not download again.
     */
    public void destroy() {
        CoreUtils.logDebug(TAG, "destroy");
        mCanceled = true;
        cancelDownload();
    }

    public boolean isReady() {
        return mConfig != null;
    }

    /**
     * Each typed getter returns defVal before the first download and when the key is missing or
     * cannot be converted. For example, getInt(SPLASH_TIMEOUT, 3000) returns 3000 until a config
     * containing splash_timeout_ms has arrived.
     */
    public String getString(String key, String defVal) {
        return isReady() ? mConfig.optString(key, defVal) : defVal;
    }

    public int getInt(String key, int defVal) {
        return isReady() ? mConfig.optInt(key, defVal) : defVal;
    }

    public long getLong(String key, long defVal) {
        return isReady() ? mConfig.optLong(key, defVal) : defVal;
    }

    /**
     * Null until isReady() is true.
     */
    public JSONObject getConfig() {
        return mConfig;
    }

    /**
     * The cached getters read the config stored by an earlier download, so values are available
     * immediately after construction.
     */
    public String getCachedString(String key, String defVal) {
        return mCachedConfig != null ? mCachedConfig.optString(key, defVal) : defVal;
    }

    public int getCachedInt(String key, int defVal) {
        return mCachedConfig != null ? mCachedConfig.optInt(key, defVal) : defVal;
    }

    public long getCachedLong(String key, long defVal) {
        return mCachedConfig != null ? mCachedConfig.optLong(key, defVal) : defVal;
    }

    private void cancelDownload() {

        CoreUtils.logDebug(TAG, "cancelDownload: " + mDownloadTask);
        if (mDownloadTask != null) {
            // cancel(true) may interrupt the background thread. A cancelled AsyncTask does not run
            // onPostExecute, so it schedules no retry.
            mDownloadTask.cancel(true);
        }
        mDownloadTask = null;
    }

    private void startConfigDownload() {
        CoreUtils.logDebug(TAG, "startConfigDownload: " + mCanceled);
        if (!mCanceled) {
            // Cancelling first keeps a single download in flight when a retry and an older task
            // overlap.
            cancelDownload();
            mDownloadTask = createDownloadTask();
            mDownloadTask.execute();
        }
    }

    private AsyncTask<Void, Void, JSONObject> createDownloadTask() {
        return new AsyncTask<Void, Void, JSONObject>() {
            @Override
            protected JSONObject doInBackground(Void... params) {
                try {
                    CoreUtils.logDebug(TAG, "Downloading config from: " + mEnvUrl);

                    URL url = new URL(mEnvUrl);
                    String content = getContent(url);

                    CoreUtils.logDebug(TAG, "Config downloaded: " + content);

                    return new JSONObject(content);
                } catch (MalformedURLException e) {
                    // An invalid URL is not retried: the exception is thrown on the background
                    // thread instead of returning null.
                    throw new RuntimeException("Bootstrap config URL is invalid");
                } catch (IOException e) {
                    CoreUtils.logDebug(TAG, "IO exception downloading config: " + e.getMessage());
                    e.printStackTrace();
                } catch (JSONException e) {
                    CoreUtils.logDebug(TAG, "Invalid JSON in config: " + e.getMessage());
                    e.printStackTrace();
                }
                // Null tells onPostExecute that the download failed, which schedules a retry.
                return null;
            }

            @Override
            protected void onPostExecute(JSONObject result) {
                // Runs on the main thread, so mConfig, mAdConfig and the retry handler are touched
                // only there.
                CoreUtils.logDebug(TAG, "onPostExecute: " + isCancelled() + result);
                if (result != null) {
                    // Must be computed before mConfig is overwritten, so the listener fires only
                    // for the first successful config.
                    boolean firstConfig = mConfig == null;
                    mConfig = result;
                    // AdConfig is rebuilt from each new config, so the ad settings always match
                    // the latest download.
                    mAdConfig = new AdConfig(mConfig.optString(AD_PROVIDERS), mConfig.optJSONArray(GAME_AD_CONFIG));

                    SharedPreferences.Editor editor = mContext.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE).edit();
                    editor.putString(PREF_KEY_CONFIG_CONTENTS, result.toString());
                    editor.putLong(PREF_KEY_CONFIG_UPDATED, System.currentTimeMillis());
                    // commit() writes synchronously, so the stored copy is on disk before the
                    // listener runs.
                    editor.commit();
                    if (firstConfig) {
                        mUpdateListener.onConfigAvailable();
                    }
                } else if (!isCancelled()) {
                    // Retries after RETRY_DOWNLOAD_MS through the main-thread handler;
                    // startConfigDownload ignores the retry if destroy() has been called.
                    mHandler.postDelayed(
                            new Runnable() {
                                @Override
                                public void run() {
                                    startConfigDownload();
                                }
                            },
                            RETRY_DOWNLOAD_MS
                    );
                }
            }
        };
    }

    /**
     * Fetches a URL body as a UTF-8 string, with connect and read timeouts of DOWNLOAD_TIMEOUT_MS
     * each. Any status other than 200 raises an IOException.
     */
    static String getContent(URL url) throws IOException {
        CoreUtils.logDebug(TAG, "getContent: " + url);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(DOWNLOAD_TIMEOUT_MS);
        conn.setReadTimeout(DOWNLOAD_TIMEOUT_MS);
        try {
            InputStream is = new BufferedInputStream(conn.getInputStream());
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                int len = conn.getContentLength();
                // An empty body returns "", which fails JSON parsing in both callers.
                if (len == 0) return "";
                // Without a Content-Length (-1), the body is read only up to MAX_CONFIG_LEN bytes.
                if (len < 0) {
                    len = MAX_CONFIG_LEN;
                    CoreUtils.logDebug(TAG, "Content-length is not set  - using max allowed: " + len);
                }
                // The argument is only an initial capacity; the output stream grows as needed.
                ByteArrayOutputStream res = new ByteArrayOutputStream(Math.min(len, MAX_CONFIG_LEN));
                byte[] buffer = new byte[MAX_CONFIG_LEN];
                int readTotal = 0;
                int read = 0;
                // Stops when len bytes are read or the stream ends. For a declared 10000 bytes,
                // the reads request 4096, 4096, then 1808.
                while (readTotal < len && (read = is.read(buffer, 0, Math.min(buffer.length, len - readTotal))) >= 0) {
                    res.write(buffer, 0, read);
                    readTotal += read;
                    CoreUtils.logDebug(TAG, String.format("Config downloaded %d(%d) of %d", readTotal, read, len));
                }
                is.close();
                // Only the readTotal bytes actually received are decoded.
                return new String(res.toByteArray(), 0, readTotal, "utf-8");
            } else {
                throw new IOException("Got unexpected resposnse for " + url.toString() + ": " + conn.getResponseCode());
            }
        } finally {
            // Runs on success and on exceptions, so the connection is always released.
            conn.disconnect();
        }
    }

    /**
     * Two views of the ad settings: per-provider credentials keyed by provider name, and a set of
     * provider entries carrying order and weight.
     */
    public static class AdConfig {

        /**
         * Credentials for one provider, taken from a game_ad_config item; hostActivity is not set
         * by this class.
         */
        public static class ProviderConfig {
            public String provider;
            public String key;
            public String secret;
            public String hostActivity;

            ProviderConfig(String provider, String key, String secret) {
                this.provider = provider;
                this.key = key;
                this.secret = secret;
            }

            @Override
            public String toString() {
                return provider + ":" + key + ":" + secret;
            }
        }

        /**
         * One provider's order and weight. There is no equals or hashCode, so entries in the
         * HashSet are distinct by identity and duplicates are kept.
         */
        public static class ProviderEntry {
            public String provider;
            public int order;
            public int weight;

            public ProviderEntry(String provider, int order, int weight) {
                this.provider = provider;
                this.order = order;
                this.weight = weight;
            }

            @Override
            public String toString() {
                return provider + ":" + order + ":" + weight;
            }
        }

        private Set<ProviderEntry> mEntries = new HashSet<>();
        private Map<String, ProviderConfig> mConfigs = new HashMap<>();

        /**
         * Either argument may be null, which leaves its collection empty. Items that are not JSON
         * objects are skipped in both arrays.
         */
        public AdConfig(String json, JSONArray configs) {
            if (configs != null) {
                for (int i = 0; i < configs.length(); i++) {
                    JSONObject providerConfig = configs.optJSONObject(i);
                    if (providerConfig != null) {
                        String provider = providerConfig.optString(AD_CONFIG_PROVIDER);
                        if (provider != null) {
                            // A later item with the same provider name replaces the earlier one.
                            mConfigs.put(provider, new ProviderConfig(provider, providerConfig.optString(AD_CONFIG_KEY), providerConfig.optString(AD_CONFIG_SECRET)));
                        }
                    }
                }
            }
            if (json != null) {
                try {
                    JSONArray adProviders = new JSONArray(json);
                    for (int i = 0; i < adProviders.length(); i++) {
                        if(adProviders.get(i) instanceof JSONObject) {
                            JSONObject entry = (JSONObject) adProviders.get(i);
                            // A missing provider or order throws and aborts the whole list, while
                            // a missing weight becomes 0.
                            String provider = entry.getString(AD_PROVIDER);
                            int order = entry.getInt(AD_PROVIDER_ORDER);
                            int weight = entry.optInt(AD_PROVIDER_WEIGHT, 0);
                            CoreUtils.logDebug(TAG, "[ " + provider + " " + order + " " + weight + "]");
                            mEntries.add(new ProviderEntry(provider, order, weight));
                        }
                    }
                } catch (JSONException e) {
                    CoreUtils.logWarn(TAG, "Failed to parse ad config: " + json, e);
                    // Parsing is all or nothing: if the third of three entries lacks "order", the
                    // first two are discarded and the set ends empty.
                    mEntries.clear();
                }
            }

        }


        /**
         * Returns the internal map, not a copy.
         */
        public Map<String, ProviderConfig> getProviderConfigs() {
            return mConfigs;
        }

        public Set<ProviderEntry> getProviderEntries() {
            return mEntries;
        }

        /**
         * Replaces the internal set with the caller's set.
         */
        public void setProviderEntries(Set<ProviderEntry> entries) {
            mEntries = entries;
        }
    }

    /**
     * Null until the first successful download.
     */
    public AdConfig getAdConfig() {
        return mAdConfig;
    }


}
