package com.draratix.mediate;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Debug;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * State and services that {@link HyprMediate}, its analytics and its adapters share: the session
 * (main activity, API key, user, device, custom info), the configuration from the mediation server
 * with its validation, the configuration values in force, main-thread posting, the advertising id
 * and the device and app facts the analytics report.
 * <p>
 * The configuration is validated section by section. Every check that passes queues an
 * assignment of the value it read; every check that fails adds an entry to
 * {@link #validationErrors()}. {@link #flushPendingAssignments()} applies the queued assignments
 * only while there are no validation errors, so an invalid configuration never replaces the
 * values in force (test mode aside, which takes effect at once).
 * </p>
 *
 * @hide
 */
class HyprMediateHelper {

    /**
     * Receives the answer of {@link #requestConfiguration(String, ConfigurationCallback)}.
     */
    interface ConfigurationCallback {
        /**
         * @param statusCode The HTTP status code, or 0 when the server could not be reached.
         * @param appConfig  The JSON object of the answer, or null when it was unreadable or the
         *                   server could not be reached.
         */
        @MainThread
        void OnResult(int statusCode, @Nullable JsonObject appConfig);
    }

    /**
     * A configuration value that passed validation, waiting for {@link #flushPendingAssignments()}.
     */
    abstract static class Assignment {
        /**
         * Called only by flushPendingAssignments on the main thread, and only when there are no
         * validation errors.
         */
        public abstract void apply();
    }

    /**
     * Assigns a validated string, held in <code>_value</code>.
     */
    abstract static class AssignString extends Assignment {
        /**
         * The validator sets this before queueing; apply copies it into the field it writes.
         */
        protected String _value;
    }

    /**
     * Assigns a validated number, held in <code>_value</code>.
     */
    abstract static class AssignDouble extends Assignment {
        protected double _value;
    }

    /**
     * Assigns a validated integer, held in <code>_value</code>.
     */
    abstract static class AssignLong extends Assignment {
        protected long _value;
    }

    /**
     * Assigns a validated flag, held in <code>_value</code>.
     */
    abstract static class AssignBoolean extends Assignment {
        protected boolean _value;
    }

    /**
     * The configuration request; the API key goes in the Authorization header.
     */
    static final String CONFIGURATION_URL = "https://mediate.draratix.example/mediation/v1/config";

    // Root configuration keys
    static final String KEY_TEST_MODE = "testMode";
    static final String KEY_GENERATION_NUMBER = "generationNumber";
    static final String KEY_APP_CONFIG_REFRESH_INTERVAL = "appConfigRefreshInterval";
    static final String KEY_CAN_SHOW_AD_TIMEOUT = "canShowAdTimeout";
    static final String KEY_DAILY_VIEW_LIMIT = "dailyViewLimit";
    static final String KEY_LOG_FULL_CONFIG = "logFullConfig";
    static final String KEY_AD_PROVIDER_CONFIGURATIONS = "adProviderConfigurations";
    // Virtual currency section keys
    static final String KEY_VIRTUAL_CURRENCY = "virtualCurrency";
    static final String KEY_VC_NAME = "name";
    static final String KEY_VC_EXCHANGE_RATE = "exchangeRate";
    static final String KEY_VC_REWARD_MIN = "rewardMin";
    static final String KEY_VC_REWARD_MAX = "rewardMax";
    static final String KEY_VC_ROUND_UP = "roundUp";
    // Analytics and error reporting section keys
    static final String KEY_ANALYTICS = "analyticsConfiguration";
    static final String KEY_ERROR_REPORTING = "errorReportingConfiguration";
    static final String KEY_ENDPOINT = "endpoint";
    static final String KEY_API_KEY = "apiKey";

    /**
     * Used when the server omits the refresh interval: one hour, in seconds.
     */
    static final long DEFAULT_APP_CONFIG_REFRESH_INTERVAL = 3600;
    /**
     * Used when the server omits the canShowAd timeout, in seconds.
     */
    static final double DEFAULT_CAN_SHOW_AD_TIMEOUT = 5.0;

    private static final String PREFERENCES_NAME = "HyprMediate";
    private static final String ADAPTER_CLASS_SUFFIX = "_HyprAdapter";

    static HyprMediateHelper sharedInstance = null;

    /**
     * Lazily creates the one shared helper.
     */
    static synchronized HyprMediateHelper getInstance() {
        // The method is synchronized, so the first calls from two threads still share one helper.
        if (sharedInstance == null) {
            sharedInstance = new HyprMediateHelper();
        }
        return sharedInstance;
    }

    /**
     * The client the configuration requests and the analytics posts go through.
     */
    public final OkHttpClient okHttpClient = new OkHttpClient();

    /**
     * The handler is bound to the main looper whichever thread creates the helper, so
     * runOnMainThread works from any thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    // Session
    private Activity mMainActivity;
    private String mMediateAPIKey;
    private String mUserId;
    private String mDeviceId;
    private JsonElement mCustomInfo;
    private String mGaid;
    private boolean mOptedOutGaid;
    private JsonObject mAppConfig;
    /**
     * Keyed by adapterName, for example "HyprMarketplace".
     */
    private Map<String, HyprMediateAdapterInfo> mAdapterInfos = new HashMap<>();

    // Validation
    private List<Assignment> mPendingAssignments = new ArrayList<>();
    /**
     * Errors stay here until reportPendingValidationErrorsForAppConfig clears them.
     */
    private final List<JsonObject> mValidationErrors = new ArrayList<>();

    // Configuration values in force: the defaults until a valid configuration is flushed
    private boolean mTestModeEnabled = false;
    /**
     * A null generation number means the configuration in force has none; a null daily view limit
     * means no limit.
     */
    private Long mGenerationNumber = null;
    private long mAppConfigRefreshInterval = DEFAULT_APP_CONFIG_REFRESH_INTERVAL;
    // The epoch, so a configuration is due until the first one has been processed.
    private Date mNextAppConfigRefreshTime = new Date(0);
    private double mCanShowAdTimeoutInSeconds = DEFAULT_CAN_SHOW_AD_TIMEOUT;
    private Number mDailyViewLimit = null;
    private boolean mLogFullConfig = false;
    private String mVirtualCurrencyName = "";
    private double mVirtualCurrencyExchangeRate = 1.0;
    private long mVirtualCurrencyRewardMin = 0;
    private Long mVirtualCurrencyRewardMax = null;
    private boolean mVirtualCurrencyRoundUp = false;
    /**
     * These stay null until a valid section has been flushed.
     */
    private String mAnalyticsEndpoint;
    private String mAnalyticsAPIKey;
    private String mErrorReportingEndpoint;
    private String mErrorReportingAPIKey;

    protected HyprMediateHelper() {
    }

    /* Session */

    Activity mainActivity() {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        return mMainActivity;
    }

    void setMainActivity(Activity activity) {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        mMainActivity = activity;
    }

    String mediateAPIKey() {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        return mMediateAPIKey;
    }

    void setMediateAPIKey(String mediateAPIKey) {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        mMediateAPIKey = mediateAPIKey;
    }

    String userId() {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        return mUserId;
    }

    void setUserId(String userId) {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        mUserId = userId;
    }

    /**
     * @return The device's ANDROID_ID, reported when there is no advertising id.
     */
    String deviceId() {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        return mDeviceId;
    }

    void setDeviceId(String deviceId) {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        mDeviceId = deviceId;
    }

    /**
     * @return The host app's custom info passed to initialize, or null.
     */
    @Nullable
    JsonElement customInfo() {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        return mCustomInfo;
    }

    void setCustomInfo(@Nullable JsonElement customInfo) {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        mCustomInfo = customInfo;
    }

    /**
     * @return The Google advertising id, or null until {@link #initGaid(Activity, Runnable)} has
     * read one.
     */
    @Nullable
    String gaid() {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        return mGaid;
    }

    /**
     * @return True if the user opted out of interest-based ads (limit ad tracking).
     */
    boolean optedOutGaid() {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        return mOptedOutGaid;
    }

    /**
     * @return The last configuration that passed validation, as the server sent it, or null.
     */
    @Nullable
    JsonObject appConfig() {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        return mAppConfig;
    }

    void setAppConfig(JsonObject appConfig) {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        mAppConfig = appConfig;
    }

    /**
     * @return The configured ad providers by {@link #adapterName(HyprMediateAdapter)}.
     */
    Map<String, HyprMediateAdapterInfo> adapterInfos() {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        return mAdapterInfos;
    }

    void setAdapterInfos(Map<String, HyprMediateAdapterInfo> adapterInfos) {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        mAdapterInfos = adapterInfos;
    }

    /**
     * The name an adapter is configured and reported under: its class name less
     * <code>_HyprAdapter</code>, for example "AdColony" for AdColony_HyprAdapter.
     */
    String adapterName(@NonNull HyprMediateAdapter adapter) {
        // HyprMarketplace_HyprAdapter gives "HyprMarketplace"; a class name without the suffix is
        // returned unchanged.
        String name = adapter.getClass().getSimpleName();
        if (name.endsWith(ADAPTER_CLASS_SUFFIX)) {
            name = name.substring(0, name.length() - ADAPTER_CLASS_SUFFIX.length());
        }
        return name;
    }

    /**
     * @return The preferences HyprUserCapping counts the day's views in.
     */
    SharedPreferences getSharedPreferences() {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        // Requires setMainActivity first; the preferences belong to that activity's app.
        return mMainActivity.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /* Configuration request */

    /**
     * Gets the configuration for the API key from the mediation server. The answer is delivered
     * on the main thread, whatever its status code; an error answer is a JSON object whose
     * "status" is "error".
     *
     * @param mediateAPIKey The HyprMediate API token, sent in the Authorization header.
     * @param callback      Receives the status code and the JSON object.
     */
    void requestConfiguration(@NonNull String mediateAPIKey, @NonNull final ConfigurationCallback callback) {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        // The constant always parses. The request reads ".../mediation/v1/config?sdk_version="
        // followed by HyprMediate's version.
        HttpUrl url = HttpUrl.parse(CONFIGURATION_URL).newBuilder()
                .addQueryParameter("sdk_version", String.valueOf(HyprMediate.getInstance().version()))
                .build();
        Request request = new Request.Builder()
                .url(url)
                .header("Accept", "application/json")
                .header("Authorization", mediateAPIKey)
                .get()
                .build();
        HyprMediateLog.d("Requesting configuration from " + url);
        // enqueue runs the callbacks on OkHttp's thread; answer moves them to the main thread.
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException exception) {
                HyprMediateLog.w("Configuration request failed: " + exception.getMessage());
                // Status 0 tells the callback that no HTTP answer arrived.
                answer(0, null);
            }

            @Override
            public void onResponse(Call call, Response response) {
                JsonObject appConfig = null;
                // The body is closed whatever happens. A JSON array or literal and any parse or
                // read error all leave appConfig null.
                try (ResponseBody body = response.body()) {
                    JsonElement element = JsonParser.parseString(body.string());
                    if (element.isJsonObject()) {
                        appConfig = element.getAsJsonObject();
                    } else {
                        HyprMediateLog.e("The configuration is not a JSON object");
                    }
                } catch (IOException | RuntimeException e) {
                    HyprMediateLog.e("Unable to read the configuration", e);
                }
                // The status code is delivered even for non-2xx answers and unreadable bodies, so
                // the callback may get a code with a null object.
                answer(response.code(), appConfig);
            }

            private void answer(final int statusCode, final JsonObject appConfig) {
                // The callback is posted, so it never runs on OkHttp's thread.
                runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
                        callback.OnResult(statusCode, appConfig);
                    }
                });
            }
        });
    }

    /* Validation */

    /**
     * Replaces the queue of assignments waiting for {@link #flushPendingAssignments()}.
     */
    void setPendingAssignments(List<Assignment> pendingAssignments) {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        // Any previous queue is dropped without being applied.
        mPendingAssignments = pendingAssignments;
    }

    /**
     * @return The failed checks not yet reported, each an error_type, error_title and
     * error_description. Callers add to it; a non-empty list keeps a configuration from being
     * used.
     */
    List<JsonObject> validationErrors() {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        return mValidationErrors;
    }

    /**
     * Applies the queued assignments if there are no validation errors, and empties the queue
     * either way.
     */
    void flushPendingAssignments() {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        // The queue is swapped out first, so it ends up empty whether the values are applied or
        // discarded.
        List<Assignment> assignments = mPendingAssignments;
        mPendingAssignments = new ArrayList<>();
        // Errors are not cleared here. If they are not reported before the next validation, they
        // discard that configuration's values too.
        if (!mValidationErrors.isEmpty()) {
            HyprMediateLog.d("Discarding " + assignments.size() + " configuration values because of validation errors");
            return;
        }
        for (Assignment assignment : assignments) {
            assignment.apply();
        }
    }

    /**
     * Reports every pending validation error through the analytics manager, with the
     * configuration that caused it, and clears them.
     *
     * @param appConfig The configuration the errors were found in.
     */
    void reportPendingValidationErrorsForAppConfig(@Nullable JsonObject appConfig) {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        // The errors are taken and cleared before recording, so each one is reported only once.
        List<JsonObject> errors = new ArrayList<>(mValidationErrors);
        mValidationErrors.clear();
        for (JsonObject error : errors) {
            // A copy is made so that adding config_from_server leaves the stored error untouched;
            // an error that already carries one keeps its own.
            JsonObject parameters = error.deepCopy();
            if (appConfig != null && !parameters.has("config_from_server")) {
                parameters.add("config_from_server", appConfig);
            }
            HyprMediateAnalyticsManager.getInstance().recordError(parameters, null);
        }
    }

    /**
     * Records an error through the analytics manager.
     */
    void recordError(String errorType, String errorTitle, String errorDescription) {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("error_type", errorType);
        jsonObject.addProperty("error_title", errorTitle);
        jsonObject.addProperty("error_description", errorDescription);
        HyprMediateAnalyticsManager.getInstance().recordError(jsonObject, null);
    }

    /**
     * Validates the root of the configuration: testMode (default false), generationNumber,
     * appConfigRefreshInterval in seconds (default one hour), canShowAdTimeout in seconds (default
     * 5), dailyViewLimit (absent or null for no limit) and logFullConfig (default false).
     * <p>
     * Test mode takes effect at once rather than on flush, so that the manifest flag set after
     * this call can still force it on.
     * </p>
     */
    void validateRootConfiguration(@NonNull JsonObject appConfig) {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        // Absent or JSON null sets false at once. An invalid value adds an error and leaves the
        // current mode unchanged.
        JsonElement testMode = appConfig.get(KEY_TEST_MODE);
        if (isAbsent(testMode)) {
            setTestModeEnabled(false);
        } else if (isBoolean(testMode)) {
            setTestModeEnabled(testMode.getAsBoolean());
        } else {
            addValidationError(KEY_TEST_MODE + " must be true or false, got " + testMode);
        }

        // An absent number queues null, so a new configuration without one clears the old number
        // instead of keeping it.
        if (isAbsent(appConfig.get(KEY_GENERATION_NUMBER))) {
            mPendingAssignments.add(new Assignment() {
                @Override
                public void apply() {
                    mGenerationNumber = null;
                }
            });
        } else {
            applyToDestinationLong(new AssignLong() {
                @Override
                public void apply() {
                    mGenerationNumber = _value;
                }
            }, appConfig, KEY_GENERATION_NUMBER, 0, Long.MAX_VALUE, null);
        }

        applyToDestinationLong(new AssignLong() {
            @Override
            public void apply() {
                mAppConfigRefreshInterval = _value;
            }
        }, appConfig, KEY_APP_CONFIG_REFRESH_INTERVAL, 1, Long.MAX_VALUE, DEFAULT_APP_CONFIG_REFRESH_INTERVAL);

        applyToDestinationDouble(new AssignDouble() {
            @Override
            public void apply() {
                mCanShowAdTimeoutInSeconds = _value;
            }
        }, appConfig, KEY_CAN_SHOW_AD_TIMEOUT, Double.MIN_VALUE, Double.MAX_VALUE, DEFAULT_CAN_SHOW_AD_TIMEOUT);

        if (isAbsent(appConfig.get(KEY_DAILY_VIEW_LIMIT))) {
            mPendingAssignments.add(new Assignment() {
                @Override
                public void apply() {
                    mDailyViewLimit = null;
                }
            });
        } else {
            applyToDestinationLong(new AssignLong() {
                @Override
                public void apply() {
                    mDailyViewLimit = _value;
                }
            }, appConfig, KEY_DAILY_VIEW_LIMIT, 0, Integer.MAX_VALUE, null);
        }

        applyToDestinationBoolean(new AssignBoolean() {
            @Override
            public void apply() {
                mLogFullConfig = _value;
            }
        }, appConfig, KEY_LOG_FULL_CONFIG, false);
    }

    /**
     * Validates the virtual currency section: name and exchangeRate (currency per 1000 units of
     * eCPM) are required; rewardMin defaults to 0, rewardMax to no maximum and roundUp to false.
     *
     * @param sectionName The section's key in the configuration.
     * @param appConfig   The configuration.
     */
    void validateVirtualCurrency(@NonNull String sectionName, @NonNull JsonObject appConfig) {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        JsonObject section = section(appConfig, sectionName);
        // section() has already added an error, so nothing from this section is queued and the
        // whole flush is blocked.
        if (section == null) {
            return;
        }
        applyToDestinationNonEmptyString(new AssignString() {
            @Override
            public void apply() {
                mVirtualCurrencyName = _value;
            }
        }, section, KEY_VC_NAME);

        applyToDestinationDouble(new AssignDouble() {
            @Override
            public void apply() {
                mVirtualCurrencyExchangeRate = _value;
            }
        }, section, KEY_VC_EXCHANGE_RATE, Double.MIN_VALUE, Double.MAX_VALUE);

        AssignLong rewardMin = new AssignLong() {
            @Override
            public void apply() {
                mVirtualCurrencyRewardMin = _value;
            }
        };
        // The result is kept so the maximum can be bounded only by a valid minimum.
        boolean validMin = applyToDestinationLong(rewardMin, section, KEY_VC_REWARD_MIN, 0, Long.MAX_VALUE, 0L);

        if (isAbsent(section.get(KEY_VC_REWARD_MAX))) {
            mPendingAssignments.add(new Assignment() {
                @Override
                public void apply() {
                    mVirtualCurrencyRewardMax = null;
                }
            });
        } else {
            // The maximum may not be below the minimum read above.
            applyToDestinationLong(new AssignLong() {
                @Override
                public void apply() {
                    mVirtualCurrencyRewardMax = _value;
                }
            }, section, KEY_VC_REWARD_MAX, validMin ? rewardMin._value : 0, Long.MAX_VALUE, null);
        }

        applyToDestinationBoolean(new AssignBoolean() {
            @Override
            public void apply() {
                mVirtualCurrencyRoundUp = _value;
            }
        }, section, KEY_VC_ROUND_UP, false);
    }

    /**
     * Validates the analytics section: the endpoint URL the events are posted under and its API
     * key, both required.
     */
    void validateAnalytics(@NonNull String sectionName, @NonNull JsonObject appConfig) {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        JsonObject section = section(appConfig, sectionName);
        if (section == null) {
            return;
        }
        applyToDestinationUrl(new AssignString() {
            @Override
            public void apply() {
                mAnalyticsEndpoint = _value;
            }
        }, section, KEY_ENDPOINT);
        applyToDestinationNonEmptyString(new AssignString() {
            @Override
            public void apply() {
                mAnalyticsAPIKey = _value;
            }
        }, section, KEY_API_KEY);
    }

    /**
     * Validates the error reporting section: the endpoint URL the errors are posted under and its
     * API key, both required.
     */
    void validateErrorReporting(@NonNull String sectionName, @NonNull JsonObject appConfig) {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        JsonObject section = section(appConfig, sectionName);
        if (section == null) {
            return;
        }
        applyToDestinationUrl(new AssignString() {
            @Override
            public void apply() {
                mErrorReportingEndpoint = _value;
            }
        }, section, KEY_ENDPOINT);
        applyToDestinationNonEmptyString(new AssignString() {
            @Override
            public void apply() {
                mErrorReportingAPIKey = _value;
            }
        }, section, KEY_API_KEY);
    }

    /**
     * @return The array of JSON objects under the key, or null after adding a validation error
     * when it is missing, not an array or holds anything but objects.
     */
    @Nullable
    JsonArray arrayOfSections(@NonNull JsonObject appConfig, @NonNull String key) {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        JsonElement element = appConfig.get(key);
        // A missing key or JSON null is also an error. An empty array passes and is returned.
        if (element == null || !element.isJsonArray()) {
            addValidationError(key + " must be an array of objects, got " + element);
            return null;
        }
        JsonArray array = element.getAsJsonArray();
        for (JsonElement section : array) {
            // One non-object element rejects the whole array; only the first bad element is named.
            if (!section.isJsonObject()) {
                addValidationError(key + " must be an array of objects, got the element " + section);
                return null;
            }
        }
        return array;
    }

    /**
     * Queues the string under the key if it is a non-empty string; otherwise adds a validation
     * error.
     *
     * @return True if the value was valid.
     */
    boolean applyToDestinationNonEmptyString(@NonNull AssignString destination, @NonNull JsonObject section, @NonNull String key) {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        JsonElement element = section.get(key);
        // Only a JSON string passes, so a number such as 5 is not taken as "5".
        if (!isString(element) || element.getAsString().isEmpty()) {
            addValidationError(key + " must be a non-empty string, got " + element);
            return false;
        }
        destination._value = element.getAsString();
        mPendingAssignments.add(destination);
        return true;
    }

    /**
     * Queues the number under the key if it lies between min and max (inclusive); otherwise adds
     * a validation error.
     *
     * @return True if the value was valid.
     */
    boolean applyToDestinationDouble(@NonNull AssignDouble destination, @NonNull JsonObject section, @NonNull String key,
                                     double min, double max) {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        // There is no default, so an absent or null key is an error.
        return applyToDestinationDouble(destination, section, key, min, max, null);
    }

    /**
     * Queues the integer under the key; otherwise adds a validation error.
     *
     * @return True if the value was valid.
     */
    boolean applyToDestinationLong(@NonNull AssignLong destination, @NonNull JsonObject section, @NonNull String key) {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        // The bounds cover the whole long range, so only the integer check remains.
        return applyToDestinationLong(destination, section, key, Long.MIN_VALUE, Long.MAX_VALUE, null);
    }

    /**
     * Like {@link #applyToDestinationDouble(AssignDouble, JsonObject, String, double, double)}, but
     * queues defaultValue when the key is absent or null and defaultValue is not null.
     */
    private boolean applyToDestinationDouble(AssignDouble destination, JsonObject section, String key,
                                             double min, double max, @Nullable Double defaultValue) {
        JsonElement element = section.get(key);
        // The default replaces only an absent or null key; a present value of the wrong type is an
        // error, not the default.
        if (isAbsent(element) && defaultValue != null) {
            destination._value = defaultValue;
            mPendingAssignments.add(destination);
            return true;
        }
        // Both bounds are inclusive.
        if (!isNumber(element) || element.getAsDouble() < min || element.getAsDouble() > max) {
            addValidationError(key + " must be a number" + range(min, max) + ", got " + element);
            return false;
        }
        destination._value = element.getAsDouble();
        mPendingAssignments.add(destination);
        return true;
    }

    /**
     * Queues the integer under the key if it lies between min and max (inclusive), or
     * defaultValue when the key is absent or null and defaultValue is not null; otherwise adds a
     * validation error.
     */
    private boolean applyToDestinationLong(AssignLong destination, JsonObject section, String key,
                                           long min, long max, @Nullable Long defaultValue) {
        JsonElement element = section.get(key);
        if (isAbsent(element) && defaultValue != null) {
            destination._value = defaultValue;
            mPendingAssignments.add(destination);
            return true;
        }
        boolean valid = false;
        if (isNumber(element)) {
            double value = element.getAsDouble();
            // Integrality is tested on the double value, so 3.0 passes and 3.5 fails; a string "3"
            // is not a number and fails.
            valid = value == Math.rint(value) && value >= min && value <= max;
        }
        if (!valid) {
            addValidationError(key + " must be an integer" + range(min, max) + ", got " + element);
            return false;
        }
        destination._value = element.getAsLong();
        mPendingAssignments.add(destination);
        return true;
    }

    /**
     * Queues the flag under the key, or defaultValue when the key is absent or null; otherwise
     * adds a validation error.
     */
    private boolean applyToDestinationBoolean(AssignBoolean destination, JsonObject section, String key, boolean defaultValue) {
        JsonElement element = section.get(key);
        // An absent key always takes the default, so a flag can never be required.
        if (isAbsent(element)) {
            destination._value = defaultValue;
        } else if (isBoolean(element)) {
            destination._value = element.getAsBoolean();
        } else {
            addValidationError(key + " must be true or false, got " + element);
            return false;
        }
        mPendingAssignments.add(destination);
        return true;
    }

    /**
     * Queues the string under the key if it is an http or https URL; otherwise adds a validation
     * error.
     */
    private boolean applyToDestinationUrl(AssignString destination, JsonObject section, String key) {
        JsonElement element = section.get(key);
        // HttpUrl.parse returns null for any other scheme and for a text without a scheme, such as
        // "example.com".
        if (!isString(element) || HttpUrl.parse(element.getAsString()) == null) {
            addValidationError(key + " must be an http or https URL, got " + element);
            return false;
        }
        destination._value = element.getAsString();
        mPendingAssignments.add(destination);
        return true;
    }

    /**
     * @return The object under the key, or null after adding a validation error.
     */
    @Nullable
    private JsonObject section(JsonObject appConfig, String sectionName) {
        JsonElement element = appConfig.get(sectionName);
        // A missing key, JSON null, or any non-object fails.
        if (element == null || !element.isJsonObject()) {
            addValidationError(sectionName + " must be an object, got " + element);
            return null;
        }
        return element.getAsJsonObject();
    }

    /**
     * The error is logged at once and kept until it is reported.
     */
    private void addValidationError(String description) {
        HyprMediateLog.e("Invalid configuration: " + description);
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("error_type", "configurationError");
        jsonObject.addProperty("error_title", "The configuration is invalid");
        jsonObject.addProperty("error_description", description);
        mValidationErrors.add(jsonObject);
    }

    /**
     * Describes a range for a validation error, for example " above 0" or " from 0 to 60.0".
     */
    private static String range(double min, double max) {
        // Long bounds are compared after conversion to double. Examples: (Double.MIN_VALUE,
        // Double.MAX_VALUE) gives " above 0", (1, Long.MAX_VALUE) gives " of at least 1", (0,
        // Integer.MAX_VALUE) gives " of at least 0 and up to 2147483647", and the full long range
        // gives "".
        String lower = min == Double.MIN_VALUE ? " above 0" : (min > -Double.MAX_VALUE && min != Long.MIN_VALUE ? " of at least " + format(min) : "");
        String upper = max < Double.MAX_VALUE && max != Long.MAX_VALUE ? " up to " + format(max) : "";
        return lower + (lower.isEmpty() || upper.isEmpty() ? "" : " and") + upper;
    }

    private static String format(double value) {
        // Whole values print without ".0": 60.0 gives "60", while 0.5 stays "0.5".
        return value == Math.rint(value) ? String.valueOf((long) value) : String.valueOf(value);
    }

    /**
     * A missing key and an explicit JSON null are treated alike everywhere.
     */
    private static boolean isAbsent(@Nullable JsonElement element) {
        return element == null || element.isJsonNull();
    }

    private static boolean isString(@Nullable JsonElement element) {
        return element != null && element.isJsonPrimitive() && element.getAsJsonPrimitive().isString();
    }

    private static boolean isNumber(@Nullable JsonElement element) {
        return element != null && element.isJsonPrimitive() && element.getAsJsonPrimitive().isNumber();
    }

    private static boolean isBoolean(@Nullable JsonElement element) {
        return element != null && element.isJsonPrimitive() && element.getAsJsonPrimitive().isBoolean();
    }

    /* Configuration values in force */

    /**
     * In test mode no analytics or errors are sent.
     */
    boolean testModeEnabled() {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        return mTestModeEnabled;
    }

    /**
     * validateRootConfiguration writes this directly, bypassing the queue and the validation
     * errors.
     */
    void setTestModeEnabled(boolean testModeEnabled) {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        mTestModeEnabled = testModeEnabled;
    }

    /**
     * @return The server's generation number of the configuration in force, or null.
     */
    @Nullable
    Long generationNumber() {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        return mGenerationNumber;
    }

    /**
     * @return Seconds between configuration refreshes.
     */
    long appConfigRefreshInterval() {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        return mAppConfigRefreshInterval;
    }

    /**
     * @return The time after which the next availability check fetches the configuration again.
     */
    Date nextAppConfigRefreshTime() {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        return mNextAppConfigRefreshTime;
    }

    void setNextAppConfigRefreshTime(Date nextAppConfigRefreshTime) {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        mNextAppConfigRefreshTime = nextAppConfigRefreshTime;
    }

    /**
     * @return Seconds an adapter has to answer canShowAd before it counts as unavailable.
     */
    double canShowAdTimeoutInSeconds() {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        return mCanShowAdTimeoutInSeconds;
    }

    /**
     * @return The most ads a device may display a day, or null for no limit.
     */
    @Nullable
    Number dailyViewLimit() {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        return mDailyViewLimit;
    }

    /**
     * @return True if every analytics event carries the server's and the generated configuration.
     */
    boolean logFullConfig() {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        return mLogFullConfig;
    }

    String virtualCurrencyName() {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        return mVirtualCurrencyName;
    }

    /**
     * @return Currency awarded per 1000 units of an ad provider's eCPM.
     */
    double virtualCurrencyExchangeRate() {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        return mVirtualCurrencyExchangeRate;
    }

    long virtualCurrencyRewardMin() {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        return mVirtualCurrencyRewardMin;
    }

    /**
     * @return The largest reward, or null for no maximum.
     */
    @Nullable
    Long virtualCurrencyRewardMax() {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        return mVirtualCurrencyRewardMax;
    }

    /**
     * @return True if any positive eCPM is accepted; otherwise an ad provider's eCPM must earn at
     * least the minimum reward.
     */
    boolean virtualCurrencyRoundUp() {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        return mVirtualCurrencyRoundUp;
    }

    @Nullable
    String analyticsEndpoint() {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        return mAnalyticsEndpoint;
    }

    @Nullable
    String analyticsAPIKey() {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        return mAnalyticsAPIKey;
    }

    @Nullable
    String errorReportingEndpoint() {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        return mErrorReportingEndpoint;
    }

    @Nullable
    String errorReportingAPIKey() {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        return mErrorReportingAPIKey;
    }

    /**
     * @return The configuration values in force, under the server configuration's keys, with the
     * ad providers as configured (the API keys of the reporting endpoints are left out).
     */
    JsonObject generateCurrentConfiguration() {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        JsonObject config = new JsonObject();
        config.addProperty(KEY_TEST_MODE, mTestModeEnabled);
        // Gson writes a null Number as JSON null, so the key is present even when there is no
        // generation number or limit.
        config.addProperty(KEY_GENERATION_NUMBER, mGenerationNumber);
        config.addProperty(KEY_APP_CONFIG_REFRESH_INTERVAL, mAppConfigRefreshInterval);
        config.addProperty(KEY_CAN_SHOW_AD_TIMEOUT, mCanShowAdTimeoutInSeconds);
        config.addProperty(KEY_DAILY_VIEW_LIMIT, mDailyViewLimit);
        config.addProperty(KEY_LOG_FULL_CONFIG, mLogFullConfig);

        JsonObject virtualCurrency = new JsonObject();
        virtualCurrency.addProperty(KEY_VC_NAME, mVirtualCurrencyName);
        virtualCurrency.addProperty(KEY_VC_EXCHANGE_RATE, mVirtualCurrencyExchangeRate);
        virtualCurrency.addProperty(KEY_VC_REWARD_MIN, mVirtualCurrencyRewardMin);
        virtualCurrency.addProperty(KEY_VC_REWARD_MAX, mVirtualCurrencyRewardMax);
        virtualCurrency.addProperty(KEY_VC_ROUND_UP, mVirtualCurrencyRoundUp);
        config.add(KEY_VIRTUAL_CURRENCY, virtualCurrency);

        JsonObject analytics = new JsonObject();
        analytics.addProperty(KEY_ENDPOINT, mAnalyticsEndpoint);
        config.add(KEY_ANALYTICS, analytics);
        JsonObject errorReporting = new JsonObject();
        errorReporting.addProperty(KEY_ENDPOINT, mErrorReportingEndpoint);
        config.add(KEY_ERROR_REPORTING, errorReporting);

        JsonArray adProviders = new JsonArray();
        // HashMap order, so the order of the providers in the array is not fixed.
        for (Map.Entry<String, HyprMediateAdapterInfo> entry : mAdapterInfos.entrySet()) {
            JsonObject adProvider = new JsonObject();
            adProvider.addProperty("providerName", entry.getKey());
            adProvider.addProperty("providerID", entry.getValue().adProviderId());
            adProvider.addProperty("eCPM", entry.getValue().eCPM());
            adProviders.add(adProvider);
        }
        config.add(KEY_AD_PROVIDER_CONFIGURATIONS, adProviders);
        return config;
    }

    /* Threads */

    /**
     * Posts the runnable to the main thread, from any thread.
     */
    void runOnMainThread(@NonNull Runnable runnable) {
        mMainHandler.post(runnable);
    }

    /**
     * Runs the runnable on the main thread after the delay.
     *
     * @param runnable The work to run.
     * @param seconds  The delay in seconds, for example 0.5 for half a second.
     */
    void runBlock(@NonNull Runnable runnable, double seconds) {
        // The delay is truncated to whole milliseconds: 0.5 gives 500, and 0.0004 gives 0.
        mMainHandler.postDelayed(runnable, (long) (seconds * 1000.0));
    }

    /**
     * Reads the Google advertising id and the user's opt-out off the main thread, then stores
     * them and runs the completion on the main thread. When the id cannot be read the device id
     * is reported instead, and the completion still runs.
     *
     * @param activity   The Activity whose application context reaches Google Play services.
     * @param completion Run on the main thread once the id has been read or has failed.
     */
    void initGaid(@NonNull Activity activity, @NonNull final Runnable completion) {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        final Context context = activity.getApplicationContext();
        // getAdvertisingIdInfo blocks and may not be called on the main thread, so it runs on its
        // own thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String gaid = null;
                boolean optedOut = false;
                try {
                    AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
                    if (info != null) {
                        gaid = info.getId();
                        optedOut = info.isLimitAdTrackingEnabled();
                    }
                } catch (Exception e) {
                    HyprMediateLog.w("Unable to read the advertising id: " + e);
                }
                final String readGaid = gaid;
                final boolean readOptedOut = optedOut;
                runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
                        // The fields are written only on the main thread, matching the getters'
                        // assertion.
                        mGaid = readGaid;
                        mOptedOutGaid = readOptedOut;
                        completion.run();
                    }
                });
            }
        }, "HyprMediateGaid").start();
    }

    /* Device and app facts */

    /**
     * @return "wifi", "cellular", "ethernet", "other", "none" when offline, or "unknown".
     */
    String getConnectionType() {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        try {
            ConnectivityManager manager = (ConnectivityManager) mMainActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
            // No active network, or one that is not connected, counts as offline.
            if (network == null || !network.isConnected()) {
                return "none";
            }
            switch (network.getType()) {
                case ConnectivityManager.TYPE_WIFI:
                    return "wifi";
                case ConnectivityManager.TYPE_MOBILE:
                    return "cellular";
                case ConnectivityManager.TYPE_ETHERNET:
                    return "ethernet";
                default:
                    return "other";
            }
        } catch (RuntimeException e) {
            HyprMediateLog.w("Unable to read the connection type: " + e);
            return "unknown";
        }
    }

    /**
     * @return The device locale, for example "en_US".
     */
    String locale() {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        return Locale.getDefault().toString();
    }

    /**
     * @return The host app's package name.
     */
    String appId() {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        return mMainActivity.getPackageName();
    }

    /**
     * @return The host app's label.
     */
    String appName() {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        return mMainActivity.getPackageManager().getApplicationLabel(mMainActivity.getApplicationInfo()).toString();
    }

    /**
     * @return The package name of the store that installed the host app, or null when it was
     * side-loaded.
     */
    @Nullable
    String distributorId() {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        try {
            // Returns null for a side-loaded app; the exception thrown for an unknown package is
            // caught.
            return mMainActivity.getPackageManager().getInstallerPackageName(mMainActivity.getPackageName());
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * @return The label of the store that installed the host app (its package name if it has no
     * label), or null when it was side-loaded.
     */
    @Nullable
    String distributorName() {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        String distributorId = distributorId();
        if (distributorId == null) {
            return null;
        }
        PackageManager packageManager = mMainActivity.getPackageManager();
        try {
            return packageManager.getApplicationLabel(packageManager.getApplicationInfo(distributorId, 0)).toString();
        } catch (PackageManager.NameNotFoundException e) {
            // An installer that cannot be looked up is reported by its package name.
            return distributorId;
        }
    }

    /**
     * @return True if the host app is a debuggable build.
     */
    boolean isDevelopmentBuild() {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        return HyprUtilities.isAppDebuggable(mMainActivity);
    }

    /**
     * @return True if a debugger is attached, in which case invalid adapters and arguments throw.
     */
    boolean isInDebugger() {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        return Debug.isDebuggerConnected();
    }
}
