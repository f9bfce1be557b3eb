/*
 * Sends analytics and error events for the mediation SDK to HTTP endpoints as JSON, and writes
 * errors to the local log. Each public record method returns early in test mode, otherwise fills
 * in adapter details and writeEvent adds device, app and configuration fields, then postToUrl
 * queues an asynchronous OkHttp POST. Fields are only added when the key is absent, so whatever
 * the caller or an earlier step set takes priority. Every method except the HTTP callbacks asserts
 * that it runs on the main looper, and one lazily created shared instance is used throughout.
 */
package com.draratix.mediate;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * @hide
 */
class HyprMediateAnalyticsManager {

    /**
     * Holds the single shared instance, created on the first getInstance call.
     */
    protected static HyprMediateAnalyticsManager sharedInstance = null;
    /**
     * Synchronized so two threads calling at once cannot each create an instance.
     */
    static synchronized HyprMediateAnalyticsManager getInstance() {
        if (sharedInstance == null) {
            sharedInstance = new HyprMediateAnalyticsManager();
        }
        return sharedInstance;
    }

    /**
     * Flattens an exception's printed stack trace onto one line, so it fits in a single log line
     * or JSON string.
     */
    private static String getStackTrace(Exception e) {
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        String stackTrace = sw.toString();
        // Replaces newlines and then tabs with spaces, so "at a\n\tat b" becomes "at a  at b".
        stackTrace = stackTrace.replaceAll("\n", " ");
        stackTrace = stackTrace.replaceAll("\t", " ");
        return stackTrace;
    }

    /**
     * Adds the adapter's provider name, id, eCPM, adapter version and SDK version to the
     * parameters, without overwriting keys that are already there, and returns the same object, or
     * a new one when null is passed.
     */
    protected JsonObject addAdapterInfoToParameters(@Nullable JsonObject parameters, @NonNull final HyprMediateAdapter adapter) {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        if (parameters == null) {
            parameters = new JsonObject();
        }
        String adapterName = HyprMediateHelper.getInstance().adapterName(adapter);
        updateDictionaryIfKeyDoesNotExist(parameters, "ad_provider_name", adapterName);
        // The info map is keyed by the adapter name found above; when there is no entry, the
        // provider id and eCPM are left out and the version fields are still added.
        HyprMediateAdapterInfo adapterInfo = HyprMediateHelper.getInstance().adapterInfos().get(adapterName);
        if (adapterInfo != null) {
            updateDictionaryIfKeyDoesNotExist(parameters, "ad_provider_id", adapterInfo.adProviderId());
            updateDictionaryIfKeyDoesNotExist(parameters, "ad_provider_eCPM", adapterInfo.eCPM());
        }
        updateDictionaryIfKeyDoesNotExist(parameters, "ad_provider_adapter_version", adapter.version());
        updateDictionaryIfKeyDoesNotExist(parameters, "ad_provider_sdk_version", adapter.adProviderSdkVersion());

        return parameters;
    }

    /**
     * Builds the "addons" object for the event's "keen" key, which asks for an ip_to_geo lookup
     * using the event's "ip_address" property and an "ip_geo_info" output.
     */
    protected JsonObject getKeenObject() {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        JsonObject keenJsonObject = new JsonObject();

        JsonObject inputDict = new JsonObject();
        inputDict.addProperty("ip", "ip_address");

        JsonArray addonInputArray = new JsonArray();
        JsonObject addonInputDict = new JsonObject();
        addonInputDict.addProperty("name", "keen:ip_to_geo");
        addonInputDict.add("input", inputDict);
        addonInputDict.addProperty("output", "ip_geo_info");
        addonInputArray.add(addonInputDict);

        keenJsonObject.add("addons", addonInputArray);

        return keenJsonObject;
    }

    /**
     * Writes an error to the local log only and sends nothing; recordError calls it before its
     * test-mode check, so errors are logged even in test mode.
     */
    public void logError(@Nullable JsonObject parameters, @Nullable HyprMediateAdapter adapter, @Nullable Exception exception){
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        if (adapter == null) {
            // Missing parameters print "null - null"; JsonObject.get returns the JsonElement, so a
            // string value prints with quotes, and a missing key prints as "null".
            HyprMediateLog.e((parameters == null ? "null" : parameters.get("error_type")) +
                " - " + (parameters == null ? "null" : parameters.get("error_description")) +
                (exception == null ? "" : (" - " + getStackTrace(exception))) );
        } else {
            HyprMediateLog.e("[" + adapter + "] " +
                (parameters == null ? "null" : parameters.get("error_type")) +
                " - " + (parameters == null ? "null" : parameters.get("error_description")) +
                (exception == null ? "" : (" - " + getStackTrace(exception))) );
        }
    }

    /**
     * Serializes the parameters and queues a POST with the API key as the Authorization header;
     * the result is only logged and never reaches the caller.
     */
    protected void postToUrl(@NonNull String urlString, @NonNull JsonObject parameters, @NonNull String apiKey) {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        // Fallback body that is sent when serialization throws an AssertionError, so a request is
        // still made.
        String jsonPost = "{error_type:\"analyticsJsonSerializationError\",error_title:\"HYPRMediateAnalyticsManager postToURL\",error_description:\"JSON toString failed\"}";

        try {
            jsonPost = parameters.toString();
        } catch (AssertionError e) {
            // Even at this point we cannot fail
        }

        RequestBody body = RequestBody.create(MediaType.parse("application/json"), jsonPost);
        Request request = new Request.Builder()
                .url(urlString)
                .header("Accept", "application/json")
                .header("Content-Type", "application/json")
                .header("Authorization", apiKey)
                .header("Content-Length", String.valueOf(jsonPost.length()))
                .post(body)
                .build();
        // A final copy of the body, so the callback can include it in its log message.
        final String postBody = jsonPost;
        // enqueue returns at once, and OkHttp runs the callbacks on its own worker thread, which
        // is why they make no main-looper assertion.
        HyprMediateHelper.getInstance().okHttpClient.newCall(request).enqueue(new Callback(){

            @Override
            public void onFailure(Call call, IOException exception) {
                // Network or connection failures are only logged as warnings; the event is not
                // retried.
                HyprMediateLog.w("Analytics error: " + exception.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Initialized so the log message after the try block still has a value if reading
                // the body fails.
                String responseBody = "";
                try {
                    responseBody = response.body().string();
                    JsonElement reply = new JsonParser().parse(responseBody);
                    // Success means the reply is a JSON object with a "created" key; a reply that
                    // is not an object makes getAsJsonObject throw, and the catch below handles
                    // it.
                    if (reply.getAsJsonObject().has("created") == true) {
                        return;
                    }
                } catch (Exception parseException) {
                    HyprMediateLog.e("Exception getting body of analytics endpoint response.", parseException);
                }
                // Reached on any reply without "created", including parse failures, and logs both
                // the body that was sent and the body that came back.
                HyprMediateLog.d("Error: Given a POST of" + '\n' + postBody +
                    '\n' + "analytics endpoint returned " + '\n' + " + " + responseBody);
            }

        });
    }

    /**
     * Like the other record methods, this returns before touching the parameters when test mode is
     * on; otherwise it adds adapter info and posts to the analytics endpoint.
     */
    public void recordAdDisplayed(@Nullable JsonObject parameters, @NonNull final HyprMediateAdapter adapter) {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        if (HyprMediateHelper.getInstance().testModeEnabled()) {
            return;
        }
        if (parameters == null) {
            parameters = new JsonObject();
        }
        parameters = addAdapterInfoToParameters(parameters, adapter);
        writeEvent(HYPRMediateAnalyticsEvent.HYPRMediateAnalyticsEventAdDisplayed, parameters,
                        HyprMediateHelper.getInstance().analyticsEndpoint(), HyprMediateHelper.getInstance().analyticsAPIKey());
    }

    public void recordAdFinished(@Nullable JsonObject parameters, @NonNull final HyprMediateAdapter adapter) {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        if (HyprMediateHelper.getInstance().testModeEnabled()) {
            return;
        }
        if (parameters == null) {
            parameters = new JsonObject();
        }
        parameters = addAdapterInfoToParameters(parameters, adapter);
        writeEvent(HYPRMediateAnalyticsEvent.HYPRMediateAnalyticsEventAdFinished, parameters,
                        HyprMediateHelper.getInstance().analyticsEndpoint(), HyprMediateHelper.getInstance().analyticsAPIKey());
    }

    public void recordAdStarted(@Nullable JsonObject parameters, @NonNull final HyprMediateAdapter adapter) {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        if (HyprMediateHelper.getInstance().testModeEnabled()) {
            return;
        }
        if (parameters == null) {
            parameters = new JsonObject();
        }
        parameters = addAdapterInfoToParameters(parameters, adapter);
        writeEvent(HYPRMediateAnalyticsEvent.HYPRMediateAnalyticsEventAdStarted, parameters,
                        HyprMediateHelper.getInstance().analyticsEndpoint(), HyprMediateHelper.getInstance().analyticsAPIKey());
    }

    /**
     * The request context is added before the adapter info, so a "context" key supplied by the
     * caller is kept.
     */
    public void recordAvailabilityRequested(JsonObject parameters, final HyprMediateAdapter adapter,
                                            String requestContext) {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        if (HyprMediateHelper.getInstance().testModeEnabled()) {
            return;
        }
        if (parameters == null) {
            parameters = new JsonObject();
        }
        updateDictionaryIfKeyDoesNotExist(parameters, "context", requestContext);
        parameters = addAdapterInfoToParameters(parameters, adapter);
        writeEvent(HYPRMediateAnalyticsEvent.HYPRMediateAnalyticsEventAvailabilityRequested,
                        parameters, HyprMediateHelper.getInstance().analyticsEndpoint(), HyprMediateHelper.getInstance().analyticsAPIKey());
    }

    /**
     * Same flow as recordAvailabilityRequested, but the context argument describes the response
     * and is stored under "context".
     */
    public void recordAvailabilityResponseTrue(JsonObject parameters, HyprMediateAdapter adapter,
                                               String responseContext) {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        if (HyprMediateHelper.getInstance().testModeEnabled()) {
            return;
        }
        if (parameters == null) {
            parameters = new JsonObject();
        }
        updateDictionaryIfKeyDoesNotExist(parameters, "context", responseContext);
        parameters = addAdapterInfoToParameters(parameters, adapter);
        writeEvent(HYPRMediateAnalyticsEvent.HYPRMediateAnalyticsEventAvailabilityResponseTrue,
                        parameters, HyprMediateHelper.getInstance().analyticsEndpoint(), HyprMediateHelper.getInstance().analyticsAPIKey());
    }

    /**
     * Convenience overload for errors that have no exception.
     */
    public void recordError(@Nullable JsonObject parameters, @Nullable final HyprMediateAdapter adapter) {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        this.recordError(parameters, adapter, null);
    }

    /**
     * Adapter info is optional here, and the event goes to the error-reporting endpoint and key
     * rather than the analytics ones.
     */
    public void recordError(@Nullable JsonObject parameters, @Nullable final HyprMediateAdapter adapter, @Nullable Exception exception) {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        this.logError(parameters, adapter, exception);
        if (HyprMediateHelper.getInstance().testModeEnabled()) {
            return;
        }

        if (parameters == null) {
            parameters = new JsonObject();
        }
        if (adapter != null) {
            parameters = addAdapterInfoToParameters(parameters, adapter);
        }
        if (exception != null) {
            // addProperty overwrites any "stack_trace" that the caller already set, unlike the
            // fields added with updateDictionaryIfKeyDoesNotExist.
            parameters.addProperty("stack_trace", getStackTrace(exception));
        }
        writeEvent(HYPRMediateAnalyticsEvent.HYPRMediateAnalyticsEventError, parameters,
                        HyprMediateHelper.getInstance().errorReportingEndpoint(), HyprMediateHelper.getInstance().errorReportingAPIKey());
    }

    /**
     * Builds a fresh parameter object with only the context, so this event carries no adapter
     * fields.
     */
    public void recordMediateAvailabilityRequested(String requestContext) {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        if (HyprMediateHelper.getInstance().testModeEnabled()) {
            return;
        }
        JsonObject parameters = new JsonObject();
        updateDictionaryIfKeyDoesNotExist(parameters, "context", requestContext);
        writeEvent(HYPRMediateAnalyticsEvent.HYPRMediateAnalyticsEventMediateAvailabilityRequested,
                        parameters, HyprMediateHelper.getInstance().analyticsEndpoint(), HyprMediateHelper.getInstance().analyticsAPIKey());

    }

    /**
     * Same flow as recordAvailabilityResponseTrue, but it sends the mediation-level response
     * event.
     */
    public void recordMediateAvailabilityResponseTrue(JsonObject parameters,
                                                      HyprMediateAdapter adapter, String responseContext) {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        if (HyprMediateHelper.getInstance().testModeEnabled()) {
            return;
        }
        if (parameters == null) {
            parameters = new JsonObject();
        }
        updateDictionaryIfKeyDoesNotExist(parameters, "context", responseContext);
        parameters = addAdapterInfoToParameters(parameters, adapter);
        writeEvent(HYPRMediateAnalyticsEvent.HYPRMediateAnalyticsEventMediateAvailabilityResponseTrue,
                        parameters, HyprMediateHelper.getInstance().analyticsEndpoint(), HyprMediateHelper.getInstance().analyticsAPIKey());
    }

    /**
     * Same flow as recordAdDisplayed, for the reward-delivered event.
     */
    public void recordRewardDelivered(@Nullable JsonObject parameters, @NonNull final HyprMediateAdapter adapter) {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        if (HyprMediateHelper.getInstance().testModeEnabled()) {
            return;
        }
        if (parameters == null) {
            parameters = new JsonObject();
        }
        parameters = addAdapterInfoToParameters(parameters, adapter);
        writeEvent(HYPRMediateAnalyticsEvent.HYPRMediateAnalyticsEventRewardDelivered,
                        parameters, HyprMediateHelper.getInstance().analyticsEndpoint(), HyprMediateHelper.getInstance().analyticsAPIKey());
    }

    /**
     * Sets a key only when JsonObject.get returns null, that is when the key is absent; a key that
     * holds JsonNull counts as present and is kept.
     */
    protected void updateDictionaryIfKeyDoesNotExist(@NonNull JsonObject parameters,
                                                     @NonNull String key, @NonNull Object value) {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        // Does the dictionary have anything for the key?
        if (parameters.get(key) == null) {
            // A null value is skipped quietly, so optional fields such as a missing installer name
            // are simply left out.
            if (value != null) {
                if (value instanceof String) {
                    parameters.addProperty(key, (String) value);
                }
                else if (value instanceof Number) {
                    parameters.addProperty(key, (Number) value);
                }
                else if (value instanceof Boolean) {
                    parameters.addProperty(key, (Boolean) value);
                }
                else if (value instanceof  JsonElement) {
                    parameters.add(key, (JsonElement) value);
                }
                else {
                    // Only String, Number, Boolean and JsonElement values are accepted; any other
                    // type stops the event by throwing to the caller.
                    throw new RuntimeException("Unexpected value type for analytics event");
                }
            }
        }
    }

    /**
     * Adds the shared device, app and SDK fields to an event and posts it to the endpoint followed
     * by "/events/" and the event name.
     */
    protected void writeEvent(@NonNull HYPRMediateAnalyticsEvent eventType, @NonNull JsonObject parameters,
                              @NonNull String endpoint, @NonNull String apiKey) {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        // When the endpoint is null, the event is logged as unavailable and dropped before any
        // parameters change.
        if (endpoint == null) {
            HyprMediateLog.e("Error: Reporting endpoint unavailable.");
            return;
        }

        // add log data to parameters (if not already set)
        HyprMediateHelper hyprMediateHelper = HyprMediateHelper.getInstance();

        // The full server and generated configurations are attached only when full-config logging
        // is on, because they can make the body large.
        if (hyprMediateHelper.logFullConfig() == true) {
            updateDictionaryIfKeyDoesNotExist(parameters, "config_from_server", hyprMediateHelper.appConfig());
            updateDictionaryIfKeyDoesNotExist(parameters, "generated_config", hyprMediateHelper.generateCurrentConfiguration());
        }
        updateDictionaryIfKeyDoesNotExist(parameters, "generation_number", hyprMediateHelper.generationNumber());

        updateDictionaryIfKeyDoesNotExist(parameters, "daily_view_count", HyprUserCapping.todaysViewCount());
        // Concatenating with "" means a missing os.name property becomes the text "null", so the
        // value is always a String.
        updateDictionaryIfKeyDoesNotExist(parameters, "platform", System.getProperty("os.name") + "");
        updateDictionaryIfKeyDoesNotExist(parameters, "platform_name", "Android");
        updateDictionaryIfKeyDoesNotExist(parameters, "platform_version", android.os.Build.VERSION.RELEASE);
        updateDictionaryIfKeyDoesNotExist(parameters, "device_type", android.os.Build.MODEL);
        // Insert a keen variable key which will in turn be replaced by keen with a value before
        // reaching the AnalyticsEndpoint
        updateDictionaryIfKeyDoesNotExist(parameters, "ip_address", "${keen.ip}");
        // Each of these helper values is skipped when it is null, because
        // updateDictionaryIfKeyDoesNotExist ignores null values.
        updateDictionaryIfKeyDoesNotExist(parameters, "connection_type", hyprMediateHelper.getConnectionType());
        updateDictionaryIfKeyDoesNotExist(parameters, "device_locale", hyprMediateHelper.locale());
        updateDictionaryIfKeyDoesNotExist(parameters, "app_id", hyprMediateHelper.appId());
        updateDictionaryIfKeyDoesNotExist(parameters, "app_name", hyprMediateHelper.appName());
        updateDictionaryIfKeyDoesNotExist(parameters, "distributor_id", hyprMediateHelper.distributorId());
        updateDictionaryIfKeyDoesNotExist(parameters, "distributor_name", hyprMediateHelper.distributorName());
        updateDictionaryIfKeyDoesNotExist(parameters, "sdk_version", HyprMediate.getInstance().version());
        // The adapter API version is fixed at 2 for every event.
        updateDictionaryIfKeyDoesNotExist(parameters, "adapter_api_version", Integer.valueOf(2));
        // Inverts the development flag, so a development build reports is_production false.
        updateDictionaryIfKeyDoesNotExist(parameters, "is_production", Boolean.valueOf(hyprMediateHelper.isDevelopmentBuild() == false));
        updateDictionaryIfKeyDoesNotExist(parameters, "user_id", hyprMediateHelper.userId());
        updateDictionaryIfKeyDoesNotExist(parameters, "custom_info", hyprMediateHelper.customInfo());

        // Without an advertising id, a device id is sent; otherwise the advertising id is sent
        // with tracking enabled set to the opposite of the opt-out flag.
        if (hyprMediateHelper.gaid() == null) {
            updateDictionaryIfKeyDoesNotExist(parameters, "device_unique_id", hyprMediateHelper.deviceId());
        }
        else {
            updateDictionaryIfKeyDoesNotExist(parameters, "advertising_id", hyprMediateHelper.gaid());
            updateDictionaryIfKeyDoesNotExist(parameters, "advertising_tracking_enabled", Boolean.valueOf(hyprMediateHelper.optedOutGaid() == false));
        }

        Activity activity = hyprMediateHelper.mainActivity();
        String bundleId = activity.getPackageName();
        updateDictionaryIfKeyDoesNotExist(parameters, "bundle_id", bundleId);
        // Package manager lookups can fail, for example when the package is not found; the failure
        // is logged, the installer and version fields are left out, and the event is still sent.
        try {
            String installerPackageName = activity.getPackageManager().getInstallerPackageName(bundleId);

            PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(bundleId, 0);
            String appVersionName = packageInfo.versionName;
            int appVersionCode = packageInfo.versionCode;

            updateDictionaryIfKeyDoesNotExist(parameters, "installer_package_name", installerPackageName);
            updateDictionaryIfKeyDoesNotExist(parameters, "application_version_name", appVersionName);
            updateDictionaryIfKeyDoesNotExist(parameters, "application_version_code", Integer.valueOf(appVersionCode));
        } catch (Exception e) {
            HyprMediateLog.e("Exception parsing package name", e);
        }
        // Uses add rather than the if-absent helper, so any "keen" value from the caller is
        // replaced.
        parameters.add("keen", getKeenObject());
        postToUrl(endpoint + "/events/" + eventType.getEventName(), parameters, apiKey);
    }

}
