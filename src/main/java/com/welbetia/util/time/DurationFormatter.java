package com.welbetia.util.time;

import java.util.Locale;

/**
 * Formats a media length for display: m:ss, or h:mm:ss from one hour on.
 */
public final class DurationFormatter {
    private DurationFormatter() {
    }

    public static String format(int seconds) {
        final int total = Math.max(0, seconds);
        final int hours = total / 3600;
        final int minutes = (total % 3600) / 60;
        final int secs = total % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
        }
        return String.format(Locale.US, "%d:%02d", minutes, secs);
    }
}
