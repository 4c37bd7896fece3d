package com.welbetia.media;

/**
 * Duration and target bitrate of a video to share.
 */
public final class VideoUtils {
    private VideoUtils() {
    }

    /** The duration of the video at path in microseconds, 0 when it can't be read. */
    public static long getDuration(String path) {
        return VideoDurationUtil.getDurationMicros(path);
    }

    /**
     * The longest part, in seconds, of a video of durationSeconds that fits maxSizeMb once
     * compressed at 0.64453125 Mbit/s (the rate VideoAsset assumes for shared videos). The
     * compressor view caps the trim range with it.
     */
    public static int computeBitrate(int durationSeconds, int maxSizeMb) {
        final int fitting = (int) (((float) (maxSizeMb * 8)) / 0.64453125f);
        return durationSeconds > 0 ? Math.min(durationSeconds, fitting) : fitting;
    }
}
