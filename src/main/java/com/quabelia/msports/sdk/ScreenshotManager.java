/*
 * Delivers a screenshot that the game writes to a file to the web page as a base64 JPEG data URI.
 * If a source path is given, one background worker polls for that file once a second. When the
 * file appears, the worker decodes and deletes it, then writes the header followed by the base64
 * JPEG to a temp file in the cache directory. It renames that temp file to the data file only
 * after it is fully written. getScreenshot reads the data file whole into a string and deletes it,
 * so each capture is handed out once. The volatile mStarted flag is shared between the polling
 * loop and the start and stop methods.
 */
package com.quabelia.msports.sdk;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Base64OutputStream;

import com.dorvolin.sdk.core.CoreUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ScreenshotManager {
    private static final String TAG = "ScreenshotManager";

    /**
     * A single thread means at most one polling loop runs at a time; a second start queues another
     * loop behind the first.
     */
    private final ExecutorService mScreenshotExecutor = Executors.newFixedThreadPool(1);
    private static final String SCREENSHOT_TEMP_FILE_PATH = "/screenshot.tmp.jpg.data";
    private static final String SCREENSHOT_FILE_PATH = "/screenshot.jpg.data";
    private final File mImageTempFile;
    private final File mImageFile;
    /**
     * These header bytes are written raw, ahead of the base64 stream, so the finished file is a
     * complete data URI ready for the page.
     */
    private static final byte[] SCREENSHOT_HEADER = new String("data:image/jpeg;base64,").getBytes();
    private File mOriginalImageFile = null;
    /**
     * volatile so that a stop called from another thread is seen by the loop at its next check.
     */
    private volatile boolean mStarted = false;

    ScreenshotManager(Activity parent, String originalImageFilePath) {
        CoreUtils.logDebug(TAG, "ScreenshotManager: " + originalImageFilePath);
        mImageTempFile = new File(parent.getApplicationContext().getCacheDir() + SCREENSHOT_TEMP_FILE_PATH);
        mImageFile = new File(parent.getApplicationContext().getCacheDir() + SCREENSHOT_FILE_PATH);
        // getBitmap dereferences mOriginalImageFile, so monitoring can run only once a source path
        // has been given.
        if (originalImageFilePath != null) {
            mOriginalImageFile = new File(originalImageFilePath);
            startScreenshotMonitoring();
        }
    }

    public void stopScreenshotMonitoring() {
        CoreUtils.logDebug(TAG, "stopScreenshotMonitoring");
        // The loop only exits at its next check, which can be up to one poll interval (about a
        // second) later.
        mStarted = false;
    }

    public void startScreenshotMonitoring() {
        CoreUtils.logDebug(TAG, "startScreenshotMonitoring");
        mStarted = true;
        mScreenshotExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Each pass sleeps 1000 ms after a check; an exception thrown before the sleep
                // skips it, so the next pass starts at once.
                while (mStarted) {
                    try {
                        long t = System.currentTimeMillis();
                        Bitmap bm = getBitmap();
                        if (bm != null) {
                            CoreUtils.logDebug(TAG, "Screenshot file detected - creating data file");
                            FileOutputStream fos = new FileOutputStream(mImageTempFile);
                            try {
                                fos.write(SCREENSHOT_HEADER);
                                // Base64.DEFAULT wraps its output into lines; closing this stream
                                // writes the final padding and also closes fos.
                                Base64OutputStream stream = new Base64OutputStream(fos, Base64.DEFAULT);
                                // Quality 0 is the lowest JPEG setting, which gives the smallest
                                // data file.
                                bm.compress(Bitmap.CompressFormat.JPEG, 0, stream);
                                stream.flush();
                                stream.close();
                            } finally {
                                fos.close();
                            }
                            bm.recycle();
                            // The rename happens only after the streams are closed, so the data
                            // file is swapped in whole and never while it is still being written.
                            mImageTempFile.renameTo(mImageFile);
                            CoreUtils.logDebug(TAG, "Screenshot data file created in " + (System.currentTimeMillis() - t) + "ms: " + mImageFile);
                        }
                        Thread.sleep(1000);
                    } catch (Throwable e) {
                        CoreUtils.logDebug(TAG, "Failed to compress screenshot image", e);
                    }
                }
                CoreUtils.logDebug(TAG, "Screenshot monitoring thread finished");
            }

            // Returns null until the game's file exists. The source is deleted after decoding even
            // if decodeStream returned null, so each file is tried exactly once.
            private Bitmap getBitmap() throws InterruptedException, IOException {
                if (!mOriginalImageFile.exists()) {
                    return null;
                }
                FileInputStream inputStream = new FileInputStream(mOriginalImageFile);
                Bitmap bm = BitmapFactory.decodeStream(inputStream);
                inputStream.close();
                mOriginalImageFile.delete();
                return bm;
            }
        });
    }

    public String getScreenshot() {
        CoreUtils.logDebug(TAG, "getScreenshot: " + mImageFile.exists());
        try {
            if (mImageFile.exists()) {
                // The buffer is sized from the file length; the loop stops when read returns 0 or
                // -1. Example: a 3000-byte file read as 2048 then 952 fills pos to 3000, and the
                // next call, asking for 0 bytes, returns 0.
                int size = (int) mImageFile.length();
                CoreUtils.logDebug(TAG, "getScreenshot: size=" + size);
                int read = 0;
                BufferedInputStream bis = new BufferedInputStream(new FileInputStream(mImageFile));
                byte[] bytes = new byte[size];
                int pos = 0;
                try {
                    while ((read = bis.read(bytes, pos, size - pos)) > 0) {
                        pos += read;
                        CoreUtils.logDebug(TAG, "getScreenshot: " + pos + " of " + size);
                    }
                } finally {
                    bis.close();
                }
                // Deleting after the read makes this a one-time handoff; a second call before the
                // next capture returns null, as does any read failure.
                mImageFile.delete();
                // The file holds only the ASCII header and base64 text, so decoding with the
                // default charset gives the data URI unchanged.
                String s = new String(bytes);
                CoreUtils.logDebug(TAG, "Screenshot: " + s);
                return s;
            }
        } catch (Throwable e) {
            CoreUtils.logDebug(TAG, "Failed to read screenshot", e);
        }
        return null;
    }

    public void deleteScreenshots() {
        // Without a screenshot path from the game there is no original image.
        CoreUtils.logDebug(TAG, "deleteScreenshots: origin: " + (mOriginalImageFile != null && mOriginalImageFile.exists()) + " data: " + mImageFile.exists() + " temp: " + mImageTempFile.exists());
        // mOriginalImageFile is null when no path was given, hence the check here, unlike the two
        // cache files, which always exist as File objects.
        if (mOriginalImageFile != null && mOriginalImageFile.exists()) {
            mOriginalImageFile.delete();
        }
        if (mImageFile.exists()) {
            mImageFile.delete();
        }
        if (mImageTempFile.exists()) {
            mImageTempFile.delete();
        }
    }

}
