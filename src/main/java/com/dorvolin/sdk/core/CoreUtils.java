/*
 * Static helpers shared by the SDK for gated logging, HTML-to-text conversion, SHA-1 hex hashing,
 * resource lookup, stream reading, device identification, screenshots and a connectivity check.
 * Most methods stand alone, but getTrackingId hashes the string from buildDeviceId, which reads
 * getSystemProperty and getAndroidId, and the device helpers report failures through logDebug.
 * DEBUG is mutable shared state that decides whether logDebug writes to logcat at all.
 */
package com.dorvolin.sdk.core;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class CoreUtils {

    private static String TAG = "CoreUtils";
    /**
     * Indexed by a 4-bit nibble, so position 0 to 15 gives that value's lowercase hex digit.
     */
    public static String HEX_DIGITS = "0123456789abcdef";
    /**
     * Gates logcat output of logDebug and stack traces in sha1; logWarn ignores it.
     */
    public static boolean DEBUG = false;


    public static void logWarn(String tag, String message)
    {
        logWarn(tag, message, null);
    }
    public static void logWarn(String tag, String message, Throwable t)
    {
        logWarn(tag, message, t, true);
    }
    /**
     * Writes at Log.d level whenever the message is non-empty, regardless of DEBUG; addPrefix
     * prepends "MSPRT_" to the tag.
     */
    public static void logWarn(String tag, String message, Throwable t, boolean addPrefix)
    {
        if (!TextUtils.isEmpty(message)) {
            Log.d((addPrefix? "MSPRT_" : "") + tag, message, t);
        }
    }
    public static void logDebug(String tag, String message)
    {
        logDebug(tag, message, true);
    }
    public static void logDebug(String tag, String message, Throwable t)
    {
        logDebug(tag, message, t, true);
    }

    public static void logDebug(String tag, String message, boolean addPrefix)
    {
        logDebug(tag, message, null, addPrefix);
    }

    public static void logDebug(String tag, String message, Throwable t, boolean addPrefix)
    {
        // With the JUNIT system property set, output goes to standard out even when DEBUG is false
        // or the message is empty.
        if (System.getProperty("JUNIT") != null) {
            System.out.println(tag + " " + message + " " + (t != null? t.getMessage() : ""));
        } else if (DEBUG) {
            if (!TextUtils.isEmpty(message)) {
                Log.d((addPrefix? "MSPRT_" : "") + tag, message, t);
            }
        }
    }

    @SuppressWarnings("deprecation")
    public static CharSequence stripHtml(String source)
    {
        // The two-argument fromHtml exists only from API 24, so older devices take the deprecated
        // one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(source,
                    Html.FROM_HTML_MODE_LEGACY);
        } else {
            return Html.fromHtml(source);
        }
    }

    public static String sha1(String s)
    {
        try {
            // Create SHA1 Hash
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            // getBytes uses the platform default charset, so non-ASCII input hashes according to
            // that charset.
            digest.update(s.getBytes());
            byte[] messageDigest = digest.digest();

            // Each digest byte becomes two hex characters, so the 20-byte SHA-1 result yields 40
            // characters.
            StringBuilder sb = new StringBuilder(messageDigest.length * 2);
            for (int i = 0; i < messageDigest.length; ++i) {
                // Masking turns the signed byte into 0 to 255, e.g. byte -85 becomes 171, whose
                // high nibble 10 gives 'a' and low nibble 11 gives 'b'.
                int b = messageDigest[i] & 0xFF;
                sb.append(HEX_DIGITS.charAt(b >>> 4)).append(HEX_DIGITS.charAt(b & 0x0F));
            }
            return sb.toString();

        } catch (final NoSuchAlgorithmException e) {
            if (DEBUG) {
                e.printStackTrace();
            }
            // An empty string is returned when SHA-1 is unavailable.
            return "";
        }
    }

    public static int getResourceId(Context context, String resourceName)
    {
        int id = -1;
        try {
            // A null defType means resourceName must be fully qualified, e.g. "drawable/icon"; an
            // unknown name yields 0, while -1 only comes from an exception.
            id = context.getResources().getIdentifier(resourceName, null, context.getPackageName());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return id;
    }

    /**
     * Reads until size bytes arrive or read returns 0 or less; after an early end the untouched
     * tail of the array stays zero bytes and is still decoded with the default charset.
     */
    public static String readString(InputStream is, int size) throws IOException
    {
        byte [] data = new byte[size];
        int where = 0;
        while(where < size) {
            int res = is.read(data, where, size - where);
            if (res <= 0) {
                break;
            }
            where += res;
        }
        return new String(data);
    }


    public static String getIMEI(Context context)
    {
        TelephonyManager telephonyManager = ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE));
        String deviceId = "";
        // Without a telephony service, or when getDeviceId throws, for example for a missing
        // permission, the result is the empty string.
        if (telephonyManager != null) {
            try {
                deviceId = telephonyManager.getDeviceId();
            } catch (Throwable t) {
                logDebug(TAG, "Failed to get IMEI", t);
            }
        }
        return deviceId;
    }

    public static String getTrackingId(Context context)
    {
        try {
            return sha1(buildDeviceId(context));
        } catch (Throwable t) {
            // On any failure the exception text is returned in place of the 40-character hash.
            return t.toString();
        }
    }

    public static String getAndroidId(final Context context)
    {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Every value is preceded by "ID", and null values are appended as the text "null".
     */
    public static String buildDeviceId(final Context context)
    {
        StringBuilder b = new StringBuilder();
        String abi = null, abi2 = null;

        abi = getSystemProperty("ro.product.cpu.abi");
        abi2 = getSystemProperty("ro.product.cpu.abi2");

        // Build values are used only when the abi property cannot be read; abi2 is then replaced
        // too, even if its own property was readable.
        if(abi == null) {
            abi = Build.CPU_ABI;
            abi2 = Build.CPU_ABI2;
        }

        b.append("ID").append(Build.BOARD);
        b.append("ID").append(Build.BRAND);
        b.append("ID").append(Build.DEVICE);
        b.append("ID").append(Build.MANUFACTURER);
        b.append("ID").append(Build.MODEL);
        b.append("ID").append(Build.PRODUCT);
        b.append("ID").append(Build.SERIAL);
        b.append("ID").append(Build.HARDWARE);
        b.append("ID").append(abi);
        b.append("ID").append(abi2);
        b.append("ID").append(getAndroidId(context));
        return b.toString();
    }

    public static String getSystemProperty(String name) {
        String value = null;
        try {
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            Method getter = clazz.getMethod("get", new Class<?>[] { String.class });
            // get is static, so the receiver passed to invoke is ignored; any exception, such as
            // the class being absent, leaves the result null.
            value = (String)getter.invoke(clazz, new Object [] { name });
        } catch (Exception ignore) {}
        return value;
    }

    public static void takeScreenshot(Activity activity,final String imagePath) throws IOException
    {
        View rootView = activity.getWindow().getDecorView().getRootView();
        rootView.setDrawingCacheEnabled(true);
        // The cache is copied before it is disabled, because disabling the drawing cache releases
        // the cached bitmap.
        Bitmap screenshot = Bitmap.createBitmap(rootView.getDrawingCache());
        rootView.setDrawingCacheEnabled(false);

        FileOutputStream fos = new FileOutputStream(new File(imagePath));
        try {
            // PNG is lossless, so the quality value 100 has no effect.
            screenshot.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
        } finally {
            fos.close();
        }
    }

    /**
     * Returns if network is available
     */
    public static boolean isNetworkAvailable(Context context)
    {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // No active network gives false, and a network still connecting counts as available.
        return activeNetwork != null &&
                activeNetwork.isConnectedOrConnecting();
    }
}
