/*
 * Small helpers for converting dp to pixels and for comparing calendar days.
 */
package com.umeng.sdk.impl;

import android.content.Context;

import java.util.Calendar;

public class CommonUtil {
    public static float dpToPx(Context context, float dp) {
        if (context == null || context.getResources() == null
                || context.getResources().getDisplayMetrics() == null) {
            // Without display metrics the density is taken as 3.
            return 3 * dp;
        }
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 rounds when the caller truncates to int: 10 dp at density 2.75 gives 27.5 +
        // 0.5 = 28.0.
        return (dp * scale + 0.5f);
    }

    public static boolean isSameDay(long time1, long time2) {
        Calendar first = Calendar.getInstance();
        first.setTimeInMillis(time1);
        Calendar second = Calendar.getInstance();
        second.setTimeInMillis(time2);
        // Compares YEAR and DAY_OF_YEAR, using the default time zone.
        return first.get(Calendar.YEAR) == second.get(Calendar.YEAR)
                && first.get(Calendar.DAY_OF_YEAR) == second.get(Calendar.DAY_OF_YEAR);
    }
}
