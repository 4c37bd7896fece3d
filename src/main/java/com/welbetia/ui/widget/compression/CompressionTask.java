/*
 * Compresses the chosen time range of a video on an AsyncTask worker and reports the outcome to a
 * VideoCompressorView.Listener on the main thread. onPreExecute clears finished and announces the
 * start, doInBackground runs compress, and onPostExecute chooses between success, a fallback copy
 * of the source, or discarding the video. Cancellation skips onPostExecute and deletes the output
 * file instead. finished ends up true on every path.
 */
package com.welbetia.ui.widget.compression;

import android.os.AsyncTask;

import com.zennonix.app.UiLogger;
import com.welbetia.assetssharing.VideoAsset;
import com.welbetia.media.MediaVideoCompressor;
import com.welbetia.media.SizeLimitedVideoCompressor;
import com.welbetia.media.VideoMediaInfo;
import com.welbetia.ui.widget.VideoCompressorView;
import com.welbetia.util.FileUtils;

import java.io.File;

public final class CompressionTask extends AsyncTask {
    private final VideoAsset asset;
    /**
     * False while a run is in progress; true after success, fallback, discard, a failed copy or
     * cancellation.
     */
    public boolean finished;
    private final int startMs;
    private final int endMs;
    private final VideoCompressorView.Listener listener;
    private final String outputPath;
    private final String sourcePath;

    @Override
    protected final Object doInBackground(Object[] params) {
        return compress();
    }

    public CompressionTask(String sourcePath, int startMs, int endMs, String outputPath, VideoCompressorView.Listener listener, VideoAsset asset) {
        this.sourcePath = sourcePath;
        this.startMs = startMs;
        this.endMs = endMs;
        this.outputPath = outputPath;
        this.listener = listener;
        this.asset = asset;
    }

    private Boolean compress() {
        Boolean success = true;
        // This lifts the worker above normal background priority.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_DISPLAY);
        try {
            // Assets with sharing enabled use the plain compressor with no size cap; all others
            // pass the asset's maximum size to the size-limited compressor.
            if (this.asset.isSharingEnabled()) {
                new MediaVideoCompressor(new VideoMediaInfo(new File(this.sourcePath)), this.outputPath, this.startMs, this.endMs).compress();
            } else {
                new SizeLimitedVideoCompressor(this.sourcePath, this.outputPath, this.startMs, this.endMs, this.asset.getMaxSizeMb()).compress();
            }
        } catch (Throwable error) {
            UiLogger.logError(error, "Could not compress video: " + this.sourcePath);
            return false;
        }
        return success;
    }

    @Override
    protected final void onCancelled(Object o) {
        UiLogger.logInfo("Compress Task - Video compression cancelled");
        this.finished = true;
        try {
            FileUtils.deleteFile(this.outputPath);
        } catch (Exception e) {
            UiLogger.logError(e, "Unable to delete temporary file");
        }
    }

    @Override
    protected final void onPreExecute() {
        this.finished = false;
        if (this.listener != null) {
            this.listener.onCompressionStarted();
        }
    }

    @Override
    protected final void onPostExecute(Object o) {
        boolean success = ((Boolean) o).booleanValue();
        if (success) {
            if (this.listener != null) {
                // The reported duration is the trimmed span in milliseconds; for example, startMs
                // 2000 and endMs 12000 give 10000.
                this.listener.onCompressionSucceeded(this.outputPath, this.sourcePath, this.endMs - this.startMs);
            }
        } else if (FileUtils.getFileSize(this.sourcePath) < this.asset.getMaxSizeMb()) {
            // Compression failed, but the original is within the size limit: use it unchanged
            // A failed copy is printed and the video is discarded.
            try {
                FileUtils.copyFile(this.sourcePath, this.outputPath);
            } catch (Exception e) {
                e.printStackTrace();
                if (this.listener != null) {
                    this.listener.onVideoDiscarded();
                }
                this.finished = true;
                return;
            }
            // The fallback reports the asset's full duration in seconds, because the copied file
            // is not trimmed.
            int durationSeconds = this.asset.durationSeconds;
            if (this.listener != null) {
                this.listener.onCompressionFailed(this.outputPath, this.sourcePath, durationSeconds);
            }
        } else if (this.listener != null) {
            this.listener.onVideoDiscarded();
        }
        this.finished = true;
    }
}
