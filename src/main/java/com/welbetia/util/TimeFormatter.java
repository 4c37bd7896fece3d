package com.welbetia.util;

import android.content.Context;
import android.text.format.DateUtils;

/**
 * Formats the times the screens show. Timestamps of messages, posts and invites are in seconds;
 * the ranges of events are in milliseconds.
 */
public final class TimeFormatter {

    private static final TimeFormatter INSTANCE = new TimeFormatter();

    /** A formatted time. */
    public static final class Formatted {
        public final String text;

        Formatted(String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    private TimeFormatter() {
    }

    public static TimeFormatter getInstance() {
        return INSTANCE;
    }

    public static long now() {
        return System.currentTimeMillis();
    }

    /**
     * A time (milliseconds) as seen at now: the time of day if it is the same day, "Yesterday" for
     * the day before, the weekday within a week, else the date (with the year if it isn't this
     * year's).
     */
    public Formatted format(Context context, long millis, long now) {
        long startOfToday = startOfDay(now);
        String text;
        if (millis >= startOfToday && millis < startOfToday + DateUtils.DAY_IN_MILLIS) {
            text = DateUtils.formatDateTime(context, millis, DateUtils.FORMAT_SHOW_TIME);
        } else if (millis >= startOfToday - DateUtils.DAY_IN_MILLIS && millis < startOfToday) {
            text = DateUtils.getRelativeTimeSpanString(millis, now, DateUtils.DAY_IN_MILLIS).toString();
        } else if (millis >= startOfToday - 6 * DateUtils.DAY_IN_MILLIS && millis < startOfToday) {
            text = DateUtils.formatDateTime(context, millis, DateUtils.FORMAT_SHOW_WEEKDAY);
        } else {
            text = DateUtils.formatDateTime(context, millis, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
        }
        return new Formatted(text);
    }

    private static long startOfDay(long millis) {
        java.util.Calendar calendar = java.util.Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        calendar.set(java.util.Calendar.HOUR_OF_DAY, 0);
        calendar.set(java.util.Calendar.MINUTE, 0);
        calendar.set(java.util.Calendar.SECOND, 0);
        calendar.set(java.util.Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /** A timestamp in seconds, as seen now (see {@link #format(Context, long, long)}). */
    public static String format(Context context, long seconds) {
        return INSTANCE.format(context, seconds * 1000L, now()).text;
    }

    public static String formatDateTime(Context context, long seconds) {
        return DateUtils.formatDateTime(context, seconds * 1000L,
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_MONTH);
    }

    /** The time of day of a message (seconds). */
    public static String formatTime(Context context, long seconds) {
        return DateUtils.formatDateTime(context, seconds * 1000L, DateUtils.FORMAT_SHOW_TIME);
    }

    /** How long ago a timestamp (seconds) was: "5 minutes ago", "2 days ago". */
    public static String formatRelative(Context context, long seconds) {
        return DateUtils.getRelativeTimeSpanString(seconds * 1000L, now(), DateUtils.MINUTE_IN_MILLIS).toString();
    }

    /** A time left, in seconds, as h:mm:ss or m:ss. */
    public static String formatRemaining(Context context, long seconds) {
        return DateUtils.formatElapsedTime(Math.max(0L, seconds));
    }

    /** The range from start to end (milliseconds) with the times of day. */
    public static String formatRange(Context context, long startMillis, long endMillis) {
        return DateUtils.formatDateRange(context, startMillis, endMillis,
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_MONTH);
    }

    /** The days of an all-day range (milliseconds), without times of day. */
    public static String formatAllDay(Context context, long startMillis, long endMillis) {
        return DateUtils.formatDateRange(context, startMillis, endMillis,
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_UTC);
    }
}
