package com.welbetia.util.time;

import java.util.Locale;

/**
 * Formats a duration in seconds as m:ss, or h:mm:ss from an hour on.
 */
public final class DurationFormatter {

    private DurationFormatter() {
    }

    public static String format(long seconds) {
        long s = Math.max(0L, seconds);
        long hours = s / 3600L;
        long minutes = (s % 3600L) / 60L;
        long secs = s % 60L;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
        }
        return String.format(Locale.US, "%d:%02d", minutes, secs);
    }
}
