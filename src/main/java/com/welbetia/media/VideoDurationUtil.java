package com.welbetia.media;

import android.media.MediaMetadataRetriever;

/**
 * Reads the length of a video file.
 */
public final class VideoDurationUtil {
    private VideoDurationUtil() {
    }

    /** The duration of the video at path in microseconds, 0 when it can't be read. */
    public static long getDurationMicros(String path) {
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
}
