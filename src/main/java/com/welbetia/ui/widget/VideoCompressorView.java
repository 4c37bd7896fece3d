package com.welbetia.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppLogger;
import com.zennonix.app.R;
import com.welbetia.analytics.AnalyticsTracker;
import com.welbetia.assetssharing.VideoAsset;
import com.welbetia.assetssharing.VideoAssetMaxSizeMapper;
import com.welbetia.assetssharing.VideoSharingPolicy;
import com.welbetia.conversation.ConversationType;
import com.welbetia.coreconfig.RemoteConfig;
import com.welbetia.media.VideoFileUtil;
import com.welbetia.thirdparty.android.widget.BbmVideoView;
import com.welbetia.ui.SquaredImageView;
import com.welbetia.ui.widget.compression.CompressionTask;
import com.welbetia.ui.widget.framerangebar.FrameRangeBar;
import com.welbetia.ui.widget.framerangebar.FrameRangeListener;
import com.welbetia.util.FileUtils;
import com.welbetia.util.MediaRetrieverHelper;
import com.welbetia.util.UiUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Contains a group of components to help with compressing videos.
 */
public class VideoCompressorView extends FrameLayout {
    /**
     * Used only as the default for initialSeekMs, so the preview opens half a second into the
     * clip.
     */
    private static final int VIDEO_MILLIS_IN_SAMPLE_WINDOW = 500;
    /**
     * Kept as a float so that durationMillis / FRAMES_FOR_VIDEO_LENGTH in FrameLoadTask is not
     * integer division.
     */
    private static final float FRAMES_FOR_VIDEO_LENGTH = 6.0F;

    @BindView(R.id.video_preview)
    public BbmVideoView videoPreview;

    @BindView(R.id.frame_bar)
    public FrameRangeBar frameRangeBar;

    @BindView(R.id.preview_video_section)
    public ImageView playVideoButton;

    @BindView(R.id.container_frame_preview)
    public LinearLayout framePreview;

    @BindView(R.id.show_frame_progress)
    public View frameProgress;

    @BindView(R.id.video_info)
    public TextView videoInfo;

    RemoteConfig assetSource;
    VideoAsset videoTrimmer;
    AnalyticsTracker eventBus;
    private MediaMetadataRetriever metadataRetriever;
    private FrameLoadTask frameLoadTask;
    private Listener listener;
    private boolean deleteOnFailure;

    public String videoPath;
    public boolean isLoaded = false;
    public int initialSeekMs = VIDEO_MILLIS_IN_SAMPLE_WINDOW;
    public CompressionTask compressionTask;


    public VideoCompressorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.view_video_compressor, this);
        ButterKnife.bind(this);
        Alaska.getInstance().getAppComponent().injectVideoCompressorView(this);
    }

    /**
     * Loads the required media resources and widgets to display a video.
     *
     * @param videoPath      - Absolute path to the video we want to compress
     * @param deleteOnCancel - Indicates if we should delete the video in case it is rejected for compression
     * @param conversationType   - The type of conversation this convo belongs to.
     */
    public final void loadVideo(String videoPath, boolean deleteOnCancel, ConversationType conversationType) {
        // Set before any check so that discardVideo() during metadata retrieval already honours
        // it.
        this.deleteOnFailure = deleteOnCancel;

        // Created lazily and reused across loads. release() nulls it, so the next load creates a
        // fresh one.
        if (metadataRetriever == null) {
            metadataRetriever = new MediaMetadataRetriever();
        }

        // On failure nothing is set up and isLoaded stays as it was. A null conversation type or
        // an unreadable source also goes through discardVideo().
        if (retrieveMetadata(videoPath, conversationType)) {
            ConversationType resolvedType = ConversationType.resolve(conversationType);
            setupVideo(videoPath, resolvedType, VideoSharingPolicy.Factory.create(resolvedType, assetSource));
        }
    }

    /**
     * Set the listener for some lifecycle events such as compression done, discarded, cancelled, etc...
     *
     * @param listener A Listener object.
     */
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Get the relevant metadata from the input video file.
     *
     * @param videoPath Path to the input video.
     * @param conversationType Type of the convo the video belongs to.
     * @return true if there is valid information about the video, false otherwise.
     */
    private boolean retrieveMetadata(String videoPath, ConversationType conversationType) {
        boolean result = true;

        // A missing or non-video path only shows a toast. Unlike the branches below, it never
        // calls discardVideo(), so the file is not deleted.
        if (videoPath == null || !VideoFileUtil.isVideoFile(videoPath)) {
            AppLogger.logInfo("Video file not provided, or " + videoPath + " is not a valid video file.");
            UiUtils.showToast(R.string.compression_invalid_video_toast);
            result = false;
        } else if (conversationType == null) {
            AppLogger.logInfo("Conversation Type is null");
            discardVideo(videoPath);
            result = false;
        } else {
            try {
                MediaRetrieverHelper.setDataSource(metadataRetriever, videoPath);
            } catch (Exception e) {
                AppLogger.logError(e, "AssetSharing Cannot retrieve meta data from video path=" + videoPath);
                discardVideo(videoPath);
                result = false;
            }
        }

        return result;
    }

    /**
     * Prepares the required UI components for playing and trimming
     * the input video.
     *
     * @param videoPath Absolute path to the video
     * @param conversationType Type of the convo the video belongs to
     * @param policy Sharing policy for the video
     */
    private void setupVideo(final String videoPath, final ConversationType conversationType,
            final VideoSharingPolicy policy) {
        this.videoPath = videoPath;

        videoTrimmer = new VideoAsset(policy, new VideoAssetMaxSizeMapper(policy, assetSource));

        // Only these conversation types get a preview. Any other type discards the video and
        // returns before frames load, leaving isLoaded unchanged.
        switch (conversationType) {
            case ONE_TO_ONE:
            case MULTI_PERSON_CHAT:
            case GROUP_CHAT:
                videoPreview.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (videoPreview.isPlaying()) {

                            videoPreview.pause();
                            playVideoButton.setVisibility(VISIBLE);
                        } else {
                            // Start playback where the user left off if it makes sense
                            if (frameRangeBar.getStartValue() < frameRangeBar.getPickerValue()
                                && frameRangeBar.getPickerValue() < frameRangeBar.getEndValue()) {
                                videoPreview.seekTo(frameRangeBar.getPickerValue());
                            } else {
                                videoPreview.seekTo(frameRangeBar.getStartValue());
                            }
                            videoPreview.start();
                            playVideoButton.setVisibility(GONE);
                            // Starts the 50 ms tick chain that moves the picker and stops playback
                            // at the end thumb.
                            videoPreview.postDelayed(new PlaybackTicker(), 50);
                            AppLogger.logInfo("Preview video from " + frameRangeBar.getStartValue()
                                + " to " + frameRangeBar.getEndValue());
                        }
                    }
                });

                // The range listener is attached only once the player is prepared, so thumb drags
                // before then do not seek.
                videoPreview.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        if (frameRangeBar != null) {
                            frameRangeBar.setListener(new FrameRangeListener() {
                                @Override
                                public void onStartChanged(int newValue) {
                                    // The getBitrate() value times 1000 caps the range length in
                                    // ms. Dragging start drags end along. Example: a cap of 30
                                    // gives 30000 ms, so start at 5000 with end at 40000 moves end
                                    // to 35000.
                                    if (Math.abs(frameRangeBar.getEndValue() - frameRangeBar.getStartValue())
                                        > videoTrimmer.getBitrate() * 1000) {
                                        frameRangeBar.setEndThumbValue(frameRangeBar.getStartValue()
                                            + videoTrimmer.getBitrate() * 1000);
                                    }
                                    videoPreview.seekTo(newValue);
                                    updateTimeLabel();
                                }

                                @Override
                                public void onEndChanged(int newValue) {
                                    // Mirror of the start case: dragging end pulls start along, so
                                    // the range never exceeds the cap.
                                    if (Math.abs(frameRangeBar.getEndValue() - frameRangeBar.getStartValue())
                                        > videoTrimmer.getBitrate() * 1000) {
                                        frameRangeBar.setStartThumbValue(frameRangeBar.getEndValue()
                                                - videoTrimmer.getBitrate() * 1000);
                                    }
                                    videoPreview.seekTo(newValue);
                                    updateTimeLabel();
                                }
                            });
                        }
                    }
                });

                videoPreview.setVideoPath(videoPath);
                videoTrimmer.loadFromPath(videoPath);
                long durationMillis = videoTrimmer.getDurationMillis();
                // Keeps the bar's maximum positive when the reported duration is 0 or negative.
                frameRangeBar.setMaxLength(durationMillis > 0 ? (int) durationMillis : 1);
                videoPreview.seekTo(initialSeekMs);
                break;
            default:
                discardVideo(videoPath);
                return;
        }

        // Cancels a frame load from an earlier loadVideo() so two tasks do not both fill
        // framePreview.
        if (frameLoadTask != null) {
            frameLoadTask.cancel(true);
        }

        frameLoadTask = new FrameLoadTask();
        frameLoadTask.execute();

        updateTimeLabel();
        // When the clip is longer than the getBitrate() limit in seconds, the end thumb is moved
        // to the limit after 200 ms and a trim-required toast is shown.
        final int videoMaxTime = videoTrimmer.getBitrate();
        if (videoMaxTime < videoTrimmer.durationSeconds) {
            videoPreview.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Duration is checked again when the runnable fires. The toast is shown either
                    // way.
                    if (videoTrimmer.durationSeconds > videoMaxTime) {

                        frameRangeBar.setEndThumbValue(videoMaxTime * 1000);
                        updateTimeLabel();
                    }

                    UiUtils.showToast(getContext(), getContext().getString(R.string.compression_dialog_trim_required));
                }
            }, 200);
        }

        isLoaded = true;
    }

    final void updateTimeLabel() {
        // The length is in ms. Example: 75500 gives 75 s, shown as "01:15".
        int length = frameRangeBar.getEndValue() - frameRangeBar.getStartValue();
        videoInfo.setText(String.format("%02d:%02d",
                length / 1000 / 60,
                length / 1000 % 60));
    }

    /**
     * Deletes the rejected video at videoPath, and only when the last loadVideo() call asked for
     * it.
     */
    private void discardVideo(String videoPath) {
        if (deleteOnFailure) {
            FileUtils.deleteFile(videoPath);
        }
    }

    /**
     * Releases resources held by this view.
     */
    public final void release() {
        // The frame task reads from metadataRetriever, so it is cancelled before the retriever is
        // released and nulled. It takes each frame under the retriever's lock and stops once
        // cancelled, so the release waits for a frame being read and none is read after it.
        if (frameLoadTask != null) {
            frameLoadTask.cancel(true);
        }

        cancelCompression();

        if (metadataRetriever != null) {
            synchronized (metadataRetriever) {
                try {
                    metadataRetriever.release();
                } catch (java.io.IOException e) {
                    // the SDK declares it since API 29; there is nothing left to release
                }
            }
            metadataRetriever = null;
        }
    }

    /**
     * Pauses the preview video, if it is currently playing.
     */
    public final void pauseIfPlaying() {
        if (videoPreview != null && videoPreview.isPlaying()) {
            videoPreview.pause();
            playVideoButton.setVisibility(VISIBLE);
        }
    }

    /**
     * Asks the compression task to stop.
     */
    public final void cancelCompression() {
        if (compressionTask != null) {
            // The exit toast is shown only while compression is still running. The task is
            // cancelled and cleared in both cases, so startCompression() can create a new one.
            if (!compressionTask.finished) {
                UiUtils.showToast(getContext(), getContext().getString(R.string.compression_toast_exit));
            }

            compressionTask.cancel(true);
            compressionTask = null;
        }
    }

    /**
     * Begin the compression process, if it hasn't already been started. The selected range of
     * the video, rounded to whole seconds, is handed to the compression task.
     */
    public final void startCompression() {
        // With no video path there is nothing to trim, so the listener is asked to send directly.
        if (!TextUtils.isEmpty(videoPath)) {

            final String destinationPath = MediaRetrieverHelper.createOutputPath(videoPath);
            // The start is rounded down and the end up, so the whole selected range is kept.
            // Example: start 2300 and end 2800 give 2 and 3.
            final int[] seconds = new int[]{(int) Math.floor(frameRangeBar.getStartValue() / 1000),
                    (int) Math.ceil(frameRangeBar.getEndValue() / 1000.0)};

            // Make sure the trimmed range covers at least one second
            final int durationSec = videoTrimmer.durationSeconds;
            final int trimmedDurationSec = seconds[1] - seconds[0];
            // A clip of one second or less is sent whole, as 0 to durationSec. Otherwise an empty
            // range is widened to one second. The end moves forward if that stays within the clip,
            // else the start moves back, else 0 to 1 is used.
            if (durationSec <= 1) {
                seconds[0] = 0;
                seconds[1] = durationSec;
            } else if (trimmedDurationSec <= 0) {
                if (seconds[0] + 1 <= durationSec) {
                    seconds[1] = seconds[0] +1;
                } else if (seconds[1] - 1 >= 0) {
                    seconds[0] = seconds[1] - 1;
                } else {
                    seconds[0] = 0;
                    seconds[1] = 1;
                }
            }

            // A second call while a task exists only logs. An empty destination path also lands
            // here.
            if (compressionTask == null && !TextUtils.isEmpty(destinationPath)) {
                compressionTask = new CompressionTask(videoPath, seconds[0], seconds[1], destinationPath,
                        listener, videoTrimmer);
                compressionTask.execute();
            } else {
                AppLogger.logWarning("Send clicked after compression reportedly started");
            }
        } else if (listener != null) {
            listener.onSendRequested();
        }
    }

    /**
     * @return Returns the absolute path to the original video file.
     */
    public String getOriginalFilePath() {
        return videoPath;
    }

    /**
     * Receives a tick event on regular intervals when a video is played back in the compressor
     * UI. Used to update the range bar with current playback progress and pause the video if
     * it has reached the end of the trimmed region.
     */
    final class PlaybackTicker implements Runnable {
        @Override
        public void run() {
            // Read each tick because the else-if branch below needs it even when playback has
            // stopped.
            long totalMillis = videoTrimmer.getDurationMillis();

            if (videoPreview.isPlaying()) {
                int picker = videoPreview.getCurrentPosition();
                int end = frameRangeBar.getEndValue();

                // Reaching the end thumb pauses playback and pins the picker to the end. Not
                // rescheduling ends the tick chain.
                if (end <= picker) {
                    videoPreview.pause();
                    frameRangeBar.setPicker(end);

                    if (playVideoButton != null) {
                        playVideoButton.setVisibility(VISIBLE);
                    }
                } else {
                    frameRangeBar.setPicker(picker);
                    videoPreview.postDelayed(new PlaybackTicker(), 50);
                }

            } else if (totalMillis - videoPreview.getCurrentPosition() < 1000) {
                frameRangeBar.setPicker((int) totalMillis);

                if (playVideoButton != null) {
                    playVideoButton.setVisibility(VISIBLE);
                }
            }
        }
    }

    /**
     * Callback interface to communicate the different states of the compressor to the hosting activity.
     */
    public interface Listener {
        /**
         * Called when compression starts.
         */
        void onCompressionStarted();


        /**
         * Called when compression succeeds.
         */
        void onCompressionSucceeded(String originalPath, String compressedPath, int trimmedDuration);

        /**
         * Called when the video is discarded.
         */
        void onVideoDiscarded();

        /**
         * Called when compression fails.
         */
        void onCompressionFailed(String originalPath, String errorMessage, int errorCode);

        /**
         * Called when compression is cancelled.
         */
        void onCompressionCancelled();

        /**
         * Request to send the video without compressing or trimming.
         */
        void onSendRequested();
    }

    /**
     * Task to load the frames for preview of the whole video from metaData.
     */
    private final class FrameLoadTask extends AsyncTask<Void, Void, List<Bitmap>> {
        /**
         * Weight 1 on every frame makes the six thumbnails share the strip width equally.
         */
        LinearLayout.LayoutParams frameParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        private View container;
        // Taken on the UI thread when the task is made, since release() nulls the field.
        private final MediaMetadataRetriever retriever = metadataRetriever;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The range bar's parent stays hidden and the progress view shown until the thumbnails
            // arrive. Old thumbnails are cleared first.
            container = (View) frameRangeBar.getParent();
            container.setVisibility(GONE);
            frameProgress.setVisibility(VISIBLE);
            frameParams.weight = 1;
            framePreview.removeAllViews();
        }

        @Override
        protected List<Bitmap> doInBackground(Void... params) {
            List<Bitmap> bitmaps = new ArrayList<>();
            final long durationMillis = videoTrimmer.getDurationMillis();
            for (int fraction = 1; fraction <= FRAMES_FOR_VIDEO_LENGTH; fraction++) {
                // Frame times are in microseconds, taken just before the end of each sixth.
                // OPTION_PREVIOUS_SYNC picks the sync frame at or before that time. Example: 12000
                // ms gives 1999000 µs for fraction 1 and 11999000 µs for fraction 6.
                synchronized (retriever) {
                    if (isCancelled()) {
                        break;
                    }
                    bitmaps.add(retriever.getFrameAtTime(1000 * (long) (
                            durationMillis / FRAMES_FOR_VIDEO_LENGTH * fraction - 0.5),
                            MediaMetadataRetriever.OPTION_PREVIOUS_SYNC));
                }
            }
            return bitmaps;
        }

        @Override
        protected void onPostExecute(List<Bitmap> frames) {
            super.onPostExecute(frames);
            frameProgress.setVisibility(GONE);
            container.setVisibility(VISIBLE);

            // Each bitmap is added as returned, so the strip always has one view per sample.
            if (frames != null) {
                for (Bitmap frame : frames) {
                    SquaredImageView imageFrame = new SquaredImageView(
                            getContext());
                    imageFrame.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    imageFrame.setImageBitmap(frame);
                    framePreview.addView(imageFrame, frameParams);
                }
            }
        }
    }
}
