package com.welbetia.media;

import android.media.MediaMetadataRetriever;

/**
 * Duration and target bitrate of a video to share.
 */
public final class VideoUtils {
    private VideoUtils() {
    }

    /** The duration of the video at path in microseconds, 0 when it can't be read. */
    public static long getDuration(String path) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            final String millis = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return millis == null ? 0L : Long.parseLong(millis) * 1000L;
        } catch (RuntimeException e) {
            return 0L;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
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
