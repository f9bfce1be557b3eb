/*
 * Counts how many ads this device has viewed today and checks that count against an optional daily
 * limit from the helper. The count and its day are stored in the helper's shared preferences. The
 * day is an MMddyy string of the current date. A count stored under any other day reads as zero,
 * so the counter resets when the date changes without any explicit clearing. atViewLimit compares
 * the limit with todaysViewCount, and incrementTodaysViewCount writes the next count together with
 * today's key. All methods except the date formatter assert that they run on the main looper.
 */
package com.draratix.mediate;

import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

class HyprUserCapping {
    static final String VIEW_DAY = "VIEW_DAY";
    static final String VIEW_COUNT = "VIEW_COUNT";

    /**
     * A null limit means no cap. With a limit of 3, a count of 3 returns true and a count of 2
     * returns false; a limit of 0 is always reached.
     */
    static boolean atViewLimit() {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        Number dailyViewLimit = HyprMediateHelper.getInstance().dailyViewLimit();
        HyprMediateLog.d("dailyViewLimit is "+(dailyViewLimit != null?dailyViewLimit.toString():"unlimited")+", todaysViewCount is "+todaysViewCount());
        boolean atLimit = false;
        if (dailyViewLimit != null) {
            if (dailyViewLimit.intValue() <= todaysViewCount()) {
                atLimit = true;
                HyprMediateLog.d("This device is at the daily limit.");
            } else {
                HyprMediateLog.d("This device has not reached the daily limit.");
            }
        } else {
            HyprMediateLog.d("There is no daily view limit.");
        }
        return atLimit;
    }

    static String getFormattedDate() {
        // Locale.US keeps the digits ASCII whatever the device locale; the date follows the
        // default time zone.
        SimpleDateFormat formatter = new SimpleDateFormat("MMddyy", Locale.US);
        return formatter.format(new Date());
    }

    static void incrementTodaysViewCount() {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        // Reading through todaysViewCount means a count left from an earlier day is ignored: 5
        // stored yesterday becomes 1 today.
        int viewCount = todaysViewCount();
        ++viewCount;
        String currentDate = getFormattedDate();

        SharedPreferences.Editor editor = HyprMediateHelper.getInstance().getSharedPreferences().edit();
        editor.putString(VIEW_DAY, currentDate);
        editor.putInt(VIEW_COUNT, viewCount);
        // apply() updates the in-memory preferences at once, so a following todaysViewCount
        // already sees the new count.
        editor.apply();
    }

    static int todaysViewCount() {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        int viewCount = 0;
        SharedPreferences preferences = HyprMediateHelper.getInstance().getSharedPreferences();
        String mediateDate = preferences.getString(VIEW_DAY, null);
        String currentDate = getFormattedDate();
        // A missing stored day (null) never equals today's string, so the count is 0.
        if (currentDate.equals(mediateDate)) {
            viewCount = preferences.getInt(VIEW_COUNT, 0);
        }
        return viewCount;
    }
}
