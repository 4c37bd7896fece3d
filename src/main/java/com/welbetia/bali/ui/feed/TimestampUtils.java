package com.welbetia.bali.ui.feed;

/**
 * Times of the feed's rows, which servers send in seconds or milliseconds since the epoch.
 */
final class TimestampUtils {
    private TimestampUtils() {
    }

    /** A time in seconds as milliseconds. */
    static long toMillis(long seconds) {
        return seconds * 1000L;
    }
}
