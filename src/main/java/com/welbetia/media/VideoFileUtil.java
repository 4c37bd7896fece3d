package com.welbetia.media;

import android.annotation.TargetApi;
import android.graphics.Point;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.os.Build;

import com.zennonix.app.AppLogger;
import com.welbetia.util.StreamUtils;
import com.welbetia.util.image.ImageUtil;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Helpers around {@link android.media.MediaExtractor} for video files. The Media Extractor is always released.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public final class VideoFileUtil {

    /**
     * Determine if file is a video file.
     *
     * @param filePath the file path.
     * @return         true if file is video else false.
     */
    public static boolean isVideoFile(String filePath) {
        // Image files are rejected before any extractor is opened.
        if (ImageUtil.isImageFile(filePath)) {
            return false;
        }

        MediaExtractor extractor = new MediaExtractor();
        // Any failure to open or inspect the file yields false. The extractor is released in
        // finally on every path, including the early return.
        try {
            setDataSourceSafely(extractor, filePath);

            // A file counts as video only if some track has a video MIME type and a positive
            // duration.
            int videoTrackIndex = selectVideoTrack(extractor);
            if (videoTrackIndex != -1) {
                return true;
            }
        } catch (Exception e) {
            AppLogger.logError("AssetSharing Exception in MediaExtractor.setDataSource() for " + filePath);
        } finally {
            extractor.release();
        }

        return false;
    }

    /**
     * Perform {@link MediaExtractor#setDataSource(String)} operation safely. If it fails, we try
     * {@link MediaExtractor#setDataSource(FileDescriptor)} instead.
     *
     * @param extractor the {@link MediaExtractor} instance that needs setDataSource.
     * @param videoPath path of the media file.
     * @throws IOException if both of setDataSource operations are failed.
     */
    static void setDataSourceSafely(MediaExtractor extractor, String videoPath) throws IOException {
        // The path is tried first. The file descriptor is only used if that throws IOException.
        boolean setVideoPathFailed = false;

        try {
            extractor.setDataSource(videoPath);
        } catch (IOException e) {
            // fall back to the file descriptor; if that also fails, its exception is thrown
            setVideoPathFailed = true;
        }

        if (setVideoPathFailed) {
            // If the file cannot be opened here, that IOException propagates to the caller.
            FileInputStream fInputStream = new FileInputStream(videoPath);
            FileDescriptor fDescriptor = fInputStream.getFD();

            try {
                extractor.setDataSource(fDescriptor);
            } finally {
                // The stream is closed whether setDataSource returns or throws.
                StreamUtils.closeQuietly(fInputStream);
            }
        }
    }

    /**
     * @param extractor extractor with the data source already set
     * @return int the index of the loaded video track, -1 if not a video
     */
    static int selectVideoTrack(MediaExtractor extractor) {
        // Selects the first qualifying track on the extractor as a side effect. Video tracks
        // without a duration key, or with a duration of 0, are skipped.
        for (int i = 0; i < extractor.getTrackCount(); ++i) {
            MediaFormat format = extractor.getTrackFormat(i);
            boolean isVideo = format.getString(MediaFormat.KEY_MIME).startsWith("video/");
            boolean durationOk = format.containsKey(MediaFormat.KEY_DURATION) && (format.getLong(MediaFormat.KEY_DURATION) > 0);
            if (isVideo && durationOk) {
                extractor.selectTrack(i);
                return i;
            }
        }
        return -1;
    }

    /**
     * Selects the first audio track. Unlike the video case, duration is not checked.
     */
    static int selectAudioTrack(MediaExtractor extractor) {
        for (int tracks = 0; tracks < extractor.getTrackCount(); tracks++) {
            MediaFormat mediaFormat = extractor.getTrackFormat(tracks);
            String mimeType = mediaFormat.getString(MediaFormat.KEY_MIME);
            if (mimeType.startsWith("audio/")) {
                extractor.selectTrack(tracks);
                return tracks;
            }
        }
        return -1;
    }

    /**
     * Get size of video
     *
     * @param url path to video
     * @return size
     */
    public static Point getVideoSize(String url) {
        // Returns (0, 0) when metadata cannot be read. If only the height fails, the width is kept
        // and the height stays 0.
        int width = 0;
        int height = 0;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(url);
            width = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            height = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return new Point(width, height);
    }
}
