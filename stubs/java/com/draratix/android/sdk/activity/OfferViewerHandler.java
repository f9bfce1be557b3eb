package com.draratix.android.sdk.activity;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * Stand-in for the marketplace ad SDK's offer viewer handler: runs the offer's initiation timeout
 * on the main looper and tells the listener when it expires.
 */
public class OfferViewerHandler extends Handler {
    interface OfferViewerHandlerListener {
        void onHandleMessageTimeOut();
    }

    private static final int MESSAGE_TIMEOUT = 1;

    WeakReference<OfferViewerHandlerListener> listenerReference;

    OfferViewerHandler() {
        super(Looper.getMainLooper());
    }

    /**
     * Starts the timeout, replacing one already running.
     */
    void startTimeout(int milliseconds) {
        removeMessages(MESSAGE_TIMEOUT);
        sendEmptyMessageDelayed(MESSAGE_TIMEOUT, milliseconds);
    }

    void cancelTimeout() {
        removeMessages(MESSAGE_TIMEOUT);
    }

    @Override
    public void handleMessage(Message message) {
        if (message.what != MESSAGE_TIMEOUT) {
            return;
        }
        OfferViewerHandlerListener listener = listenerReference == null ? null : listenerReference.get();
        if (listener != null) {
            listener.onHandleMessageTimeOut();
        }
    }
}
