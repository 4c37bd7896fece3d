package com.jalsafen.videoplayer.view;

import com.google.android.exoplayer.MediaFormat;

/**
 * Helpers shared by the playback controllers.
 */
final class ControllerUtils {
    private ControllerUtils() {
    }

    /**
     * The label of a track in the bitrate picker: its height ("720p") when known, else its
     * bitrate ("800 kbps"), else the given fallback name.
     */
    static String trackName(MediaFormat format, String fallback) {
        if (format == null) {
            return fallback;
        }
        if (format.height > 0) {
            return format.height + "p";
        }
        if (format.bitrate > 0) {
            return (format.bitrate / 1000) + " kbps";
        }
        return fallback;
    }
}
