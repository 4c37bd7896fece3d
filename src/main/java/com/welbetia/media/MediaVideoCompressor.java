/*
 * Copies the audio and video samples of a source file that fall between two times into a new MP4,
 * without re-encoding them. compress converts the seconds given at construction to microseconds
 * and passes the source path and rotation from VideoMediaInfo to the static trim, which
 * SizeLimitedVideoCompressor also calls. trim maps extractor tracks to muxer tracks, seeks to the
 * start, then copies samples until the end time, shifting their timestamps so the cut begins at
 * zero.
 */
package com.welbetia.media;

import android.annotation.SuppressLint;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Cuts the part of a video between two positions (in seconds) into a new MP4 file, copying the
 * audio and video samples as they are.
 */
public class MediaVideoCompressor {
    /**
     * Each sample is read whole into one buffer of this size, 1,048,576 bytes.
     */
    private static final int BUFFER_SIZE = 1024 * 1024;

    private final VideoMediaInfo info;
    private final String outputPath;
    private final int startSeconds;
    private final int endSeconds;

    public MediaVideoCompressor(VideoMediaInfo info, String outputPath, int startSeconds, int endSeconds) {
        this.info = info;
        this.outputPath = outputPath;
        this.startSeconds = startSeconds;
        this.endSeconds = endSeconds;
    }

    public void compress() throws IOException {
        // The multiplication is done in long: 3000 s × 1,000,000 is 3,000,000,000, which is more
        // than an int can hold.
        trim(info.file.getAbsolutePath(), outputPath, startSeconds * 1000000L, endSeconds * 1000000L, info.rotation);
    }

    @SuppressLint("WrongConstant")
    static void trim(String sourcePath, String outputPath, long startUs, long endUs, int rotation) throws IOException {
        // Rejects empty or reversed ranges before any file is opened; start 10 s with end 10 s
        // fails here.
        if (endUs <= startUs) {
            throw new IllegalArgumentException("empty range " + startUs + ".." + endUs);
        }
        final MediaExtractor extractor = new MediaExtractor();
        MediaMuxer muxer = null;
        try {
            extractor.setDataSource(sourcePath);
            muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            // Entry i holds the muxer track for extractor track i, or -1 for a track that is
            // neither audio nor video and is never selected.
            final int[] trackMap = new int[extractor.getTrackCount()];
            for (int i = 0; i < trackMap.length; i++) {
                final MediaFormat format = extractor.getTrackFormat(i);
                final String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime != null && (mime.startsWith("video/") || mime.startsWith("audio/"))) {
                    extractor.selectTrack(i);
                    trackMap[i] = muxer.addTrack(format);
                } else {
                    trackMap[i] = -1;
                }
            }
            // MediaMuxer accepts tracks and the orientation hint only before start().
            muxer.setOrientationHint(rotation);
            muxer.start();
            // Lands on the sync sample at or before startUs so the video can be decoded, which
            // means a few samples before startUs may be copied.
            extractor.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            final ByteBuffer buffer = ByteBuffer.allocate(BUFFER_SIZE);
            final MediaCodec.BufferInfo sample = new MediaCodec.BufferInfo();
            while (true) {
                sample.offset = 0;
                sample.size = extractor.readSampleData(buffer, 0);
                // Stops at the end of the data (negative size) or at the first sample past endUs;
                // a sample exactly at endUs is still written.
                if (sample.size < 0 || extractor.getSampleTime() > endUs) {
                    break;
                }
                final int track = trackMap[extractor.getSampleTrackIndex()];
                if (track >= 0) {
                    // With startUs 5,000,000, a sample at 4,800,000 becomes 0 and one at 5,200,000
                    // becomes 200,000.
                    sample.presentationTimeUs = Math.max(0L, extractor.getSampleTime() - startUs);
                    sample.flags = extractor.getSampleFlags();
                    muxer.writeSampleData(track, buffer, sample);
                }
                extractor.advance();
            }
            muxer.stop();
        } catch (IllegalStateException e) {
            // The partial output is removed before the failure is rethrown as an IOException.
            new File(outputPath).delete();
            throw new IOException("cannot cut " + sourcePath, e);
        } finally {
            extractor.release();
            if (muxer != null) {
                try {
                    // An error while releasing is swallowed so it cannot hide the exception thrown
                    // from the try block.
                    muxer.release();
                } catch (IllegalStateException ignored) {
                }
            }
        }
    }
}
