package com.draratix.android.sdk;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.draratix.android.sdk.api.data.OffersAvailableResponse;
import com.draratix.android.sdk.utility.DraraTixErrorType;
import com.draratix.android.sdk.utility.DraraTixLog;
import com.draratix.android.sdk.utility.DraraTixProperties;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Stand-in for the marketplace ad SDK's API helper: the requests to the marketplace server (the
 * user's offers, client errors, viewing durations) and the body of the player request, all for
 * one distributor and user.
 */
public class ApiHelper {
    /**
     * Answered on the main thread, with null when the offers could not be had.
     */
    interface OffersCallback {
        void onOffersAvailable(OffersAvailableResponse response);
    }

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private final OkHttpClient client = new OkHttpClient();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private String distributorId;
    private String userId;

    ApiHelper(String distributorId, String userId) {
        this.distributorId = distributorId;
        this.userId = userId;
    }

    void setDistributorId(String distributorId) {
        this.distributorId = distributorId;
    }

    void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * GET embedded_offers/offers_available for the distributor and user.
     */
    void requestOffers(final OffersCallback callback) {
        HttpUrl url = HttpUrl.get(DraraTixProperties.getBaseUrl() + "embedded_offers/offers_available").newBuilder()
                .addQueryParameter("distributor_id", distributorId)
                .addQueryParameter("uid", userId)
                .build();
        client.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                DraraTixLog.e("Offers request failed: " + e.getMessage());
                deliver(callback, null);
            }

            @Override
            public void onResponse(Call call, Response response) {
                OffersAvailableResponse offers = null;
                try (ResponseBody body = response.body()) {
                    if (response.isSuccessful() && body != null) {
                        offers = new Gson().fromJson(body.string(), OffersAvailableResponse.class);
                    } else {
                        DraraTixLog.e("Offers request answered " + response.code());
                    }
                } catch (JsonParseException | IOException e) {
                    DraraTixLog.e("Offers response is not valid: " + e.getMessage());
                }
                deliver(callback, offers);
            }
        });
    }

    /**
     * POSTs the error to embedded_offers/client_errors.
     *
     * @param severity 1 (lowest) to 4
     */
    public void sendClientError(DraraTixErrorType type, String message, int severity) {
        JsonObject error = new JsonObject();
        error.addProperty("distributor_id", distributorId);
        error.addProperty("uid", userId);
        error.addProperty("error_type", type.name());
        error.addProperty("message", message);
        error.addProperty("severity", severity);
        post("embedded_offers/client_errors", error);
    }

    /**
     * POSTs the start of a web traffic viewing to embedded_offers/viewing_durations.
     */
    public void sendViewingDuration(String token, int viewingId) {
        JsonObject viewing = new JsonObject();
        viewing.addProperty("uid", userId);
        viewing.addProperty("token", token);
        viewing.addProperty("viewing_id", viewingId);
        post("embedded_offers/viewing_durations", viewing);
    }

    /**
     * The form-encoded body of the player request for an offer.
     */
    public String getPlayerRequestBodyString(String offerId, String transactionId, String rewardToken) {
        return "distributor_id=" + encode(distributorId)
                + "&uid=" + encode(userId)
                + "&offer_id=" + encode(offerId)
                + "&transaction_id=" + encode(transactionId)
                + "&reward_token=" + encode(rewardToken);
    }

    private void post(final String path, JsonObject json) {
        Request request = new Request.Builder()
                .url(DraraTixProperties.getBaseUrl() + path)
                .post(RequestBody.create(JSON, json.toString()))
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                DraraTixLog.e("POST " + path + " failed: " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                response.close();
                if (!response.isSuccessful()) {
                    DraraTixLog.e("POST " + path + " answered " + response.code());
                }
            }
        });
    }

    private void deliver(final OffersCallback callback, final OffersAvailableResponse offers) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onOffersAvailable(offers);
            }
        });
    }

    private static String encode(String value) {
        if (value == null) {
            return "";
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
