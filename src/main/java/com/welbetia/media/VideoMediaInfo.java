/*
 * Reads a video file's duration, frame size, rotation and bitrate once, in the constructor,
 * through a MediaMetadataRetriever, and keeps them in fields. Any failure while reading is
 * swallowed by the outer catch, so a built object can hold zeros for every field read after the
 * failure. getBitrate falls back to an estimate from file size and duration when no bitrate was
 * read.
 */
package com.welbetia.media;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Build;

import com.zennonix.app.AppLogger;
import com.welbetia.util.MediaRetrieverHelper;

import java.io.File;
import java.io.IOException;

public final class VideoMediaInfo {

    int width;
    int height;
    public long durationInMicros;
    public int rotation;
    private int bitrate;
    final File file;

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public VideoMediaInfo(File file) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            MediaRetrieverHelper.setDataSource(retriever, file.getAbsolutePath());

            try {
                // A zero duration throws inside this try, so the catch below turns it into the
                // parse error as well; the outer catch then swallows that, leaving width, height,
                // rotation and bitrate at 0.
                durationInMicros = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                if (durationInMicros == 0) {
                    retriever.release();
                    throw new RuntimeException("Duration  is zero : " + file.getAbsolutePath() + " length " + file.length());
                }
            } catch (Exception e) {
                retriever.release();
                throw new RuntimeException("Cannot parse duration metadata of " + file.getAbsolutePath());
            }

            try {
                width = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                height = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            } catch (Exception e) {
                // Fallback when the size metadata is missing or not numeric: measure the first
                // frame instead. If no frame comes back, the resulting exception reaches the outer
                // catch.
                Bitmap bitmap = retriever.getFrameAtTime(0);
                width = bitmap.getWidth();
                height = bitmap.getHeight();
                if (width == 0 || height == 0) {
                    retriever.release();
                    throw new RuntimeException("Video with bad frame " + file.getAbsolutePath());
                }
            }

            try {
                // Rotation and bitrate are optional; when absent they stay 0 and only a warning is
                // logged.
                rotation = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
            } catch (Exception e) {
                AppLogger.logWarning("VideoMediaInfo", "Video doesn't has metadata rotation");
            }

            try {
                bitrate = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE));
            } catch (Exception e) {
                AppLogger.logWarning("VideoMediaInfo", "Video doesn't has metadata bitrate");
            }

        } catch (Exception e) {
            // failures are not propagated; fields not read keep their defaults
        } finally {
            retriever.release();
        }
        this.file = file;
    }

    public final int getBitrate() {
        // Uses the stored bitrate if nonzero, else file bytes times 8000 divided by the duration
        // value, e.g. 1,000,000 bytes and duration 10,000 give 800,000; with zero duration it
        // returns 0.
        return bitrate != 0 ? bitrate : (durationInMicros != 0 ? (int) (file.length() * 8000L / durationInMicros) : 0);
    }

    @Override
    public final String toString() {
        return String.format("VideoMediaInfo(width=%s, height=%s, durationInMicros=%s, rotation=%s, videoBitrate=%s, filepath=%s)",
                width, height, durationInMicros, rotation, bitrate, file.getAbsolutePath()
        );
    }
}
