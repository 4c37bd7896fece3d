package com.welbetia.util;

import android.content.Context;
import android.text.format.DateUtils;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Formats times (milliseconds) with the flags of {@link DateUtils#formatDateTime}.
 */
public final class TimeFormatter2 {

    private TimeFormatter2() {
    }

    /** millis formatted by flags; without a context, as the default locale's date and time. */
    public static String format(Context context, long millis, int flags) {
        if (context == null) {
            return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(millis));
        }
        return DateUtils.formatDateTime(context, millis, flags);
    }

    public static boolean isToday(long millis) {
        return DateUtils.isToday(millis);
    }

    public static boolean isYesterday(long millis) {
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(millis);
        return yesterday.get(Calendar.YEAR) == day.get(Calendar.YEAR)
                && yesterday.get(Calendar.DAY_OF_YEAR) == day.get(Calendar.DAY_OF_YEAR);
    }
}
