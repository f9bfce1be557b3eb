package com.draratix.android.sdk.utility;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.draratix.android.sdk.activity.FeatureSet;
import com.draratix.android.sdk.activity.JSEventFunctionType;
import com.draratix.android.sdk.activity.OnJSEventListener;

/**
 * Stand-in for the marketplace ad SDK's JavaScript interface of the offer page. The page calls
 * these methods from its own thread; each is passed on to the listeners on the main thread.
 */
public class OfferJSInterface {
    /**
     * Told when the page reports that the offer has paid out.
     */
    public interface PayoutCompleteListener {
        void onPayoutComplete();
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private OnJSEventListener jsEventListener;
    private PayoutCompleteListener payoutCompleteListener;

    public void setOnJSEventListener(OnJSEventListener listener) {
        jsEventListener = listener;
    }

    public void setPayoutCompleteListener(PayoutCompleteListener listener) {
        payoutCompleteListener = listener;
    }

    @JavascriptInterface
    public void close() {
        navigate(JSEventFunctionType.CLOSE_PRESSED);
    }

    @JavascriptInterface
    public void closeWithoutReward() {
        navigate(JSEventFunctionType.CLOSE_NO_REWARD);
    }

    /**
     * @param featureSetJson the page's features, e.g. {"showClose":true}
     */
    @JavascriptInterface
    public void setupFeatures(String featureSetJson) {
        final FeatureSet featureSet;
        try {
            featureSet = new Gson().fromJson(featureSetJson, FeatureSet.class);
        } catch (JsonParseException e) {
            DraraTixLog.e("Invalid feature set: " + featureSetJson);
            return;
        }
        if (featureSet == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (jsEventListener != null) {
                    jsEventListener.onFeatureSetupJSEvent(featureSet);
                }
            }
        });
    }

    /**
     * @param boomerangJson the web traffic offer the page hands over, read by the listener
     */
    @JavascriptInterface
    public void throwBoomerang(final String boomerangJson) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (jsEventListener != null) {
                    jsEventListener.onThrowBoomerangJSEvent(boomerangJson);
                }
            }
        });
    }

    @JavascriptInterface
    public void payoutComplete() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (payoutCompleteListener != null) {
                    payoutCompleteListener.onPayoutComplete();
                }
            }
        });
    }

    private void navigate(final JSEventFunctionType type) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (jsEventListener != null) {
                    jsEventListener.onNavigationJSEvent(type);
                }
            }
        });
    }
}
