package com.draratix.android.sdk.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import com.draratix.android.sdk.utility.DraraTixLog;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Stand-in for the marketplace ad SDK's image downloader: downloads one image, scales it down to
 * a largest width and hands it to the listener on the main thread. A failed download is logged.
 */
public class DraraTixImageDownloader {
    public interface DraraTixImageDownloaderListener {
        void onDownloadSucceeded(Bitmap bitmap);
    }

    private static final OkHttpClient CLIENT = new OkHttpClient();

    private final String url;
    private final int maxWidth;
    private final DraraTixImageDownloaderListener listener;

    public DraraTixImageDownloader(String url, int maxWidth, DraraTixImageDownloaderListener listener) {
        this.url = url;
        this.maxWidth = maxWidth;
        this.listener = listener;
    }

    public void start() {
        if (url == null) {
            DraraTixLog.e("No image URL to download.");
            return;
        }
        CLIENT.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                DraraTixLog.e("Image download failed for " + url + ": " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Bitmap bitmap = null;
                try (ResponseBody body = response.body()) {
                    if (response.isSuccessful() && body != null) {
                        byte[] bytes = body.bytes();
                        bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    }
                }
                if (bitmap == null) {
                    DraraTixLog.e("No image could be read from " + url);
                    return;
                }
                deliver(scaled(bitmap));
            }
        });
    }

    private Bitmap scaled(Bitmap bitmap) {
        if (maxWidth <= 0 || bitmap.getWidth() <= maxWidth) {
            return bitmap;
        }
        int height = Math.max(1, bitmap.getHeight() * maxWidth / bitmap.getWidth());
        return Bitmap.createScaledBitmap(bitmap, maxWidth, height, true);
    }

    private void deliver(final Bitmap bitmap) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onDownloadSucceeded(bitmap);
            }
        });
    }
}
