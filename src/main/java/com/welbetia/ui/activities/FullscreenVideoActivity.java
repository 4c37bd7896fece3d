/*
 * Plays one video full-screen and manages the action bar and system bars around it with a single
 * Handler and three Runnables that chain into each other. On resume the bar is hidden after 100
 * ms, and immersive mode follows 300 ms later. Lifting a finger on the root view brings the system
 * bars back and shows the bar after 300 ms; the bar then hides itself again 3000 ms later. Each
 * step first cancels whatever is pending, so at most one of the three tasks is queued at a time.
 * The intent must carry a non-zero width and height, a non-empty ".uri", and a duration and start
 * position that pass a range check, or the activity finishes before loading.
 */
package com.welbetia.ui.activities;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.zennonix.app.AppLogger;
import com.zennonix.app.R;
import com.welbetia.bali.ui.main.base.BaseActivity;
import com.jalsafen.videoplayer.KmkExoVideoView;
import com.jalsafen.videoplayer.KmkVideoEventsListener;
import com.jalsafen.videoplayer.Video;

/**
 * Plays a video in full-screen mode, hiding the action bar and the system bars while it plays.
 */
public class FullscreenVideoActivity extends BaseActivity {

    /** Handler used to schedule showing and hiding the action bar */
    private final Handler handler = new Handler();

    /** Hides the action bar */
    private final Runnable hideActionBarRunnable = new Runnable() {

        @Override
        public final void run() {
            // After hiding the bar it cancels any pending task and queues immersive mode 300 ms
            // later, so the system bars go away only after the bar has.
            android.support.v7.app.ActionBar toolbar = getDelegate().getSupportActionBar();
            if (toolbar != null) {
                toolbar.hide();
            }

            removeScheduledTasks();
            handler.postDelayed(immersiveRunnable, 300);
        }
    };

    /** Shows the action bar */
    private final Runnable showActionBarRunnable = new Runnable() {
        @Override
        public final void run() {
            // Showing the bar starts a fresh 3000 ms countdown, so each tap on the root view
            // pushes the next auto-hide back. Hiding then goes through hideActionBarRunnable and
            // on into immersive mode.
            android.support.v7.app.ActionBar toolbar = getDelegate().getSupportActionBar();
            if (toolbar != null) {
                toolbar.show();
            }

            scheduleAutoHide(3000);
        }
    };

    /** Set the activity to full screen */
    @SuppressLint("InlinedApi")
    private final Runnable immersiveRunnable = new Runnable() {
        @Override
        public final void run() {
            // Sticky immersive keeps the bars hidden; an edge swipe reveals them only briefly, and
            // they hide again without this task running again.
            getWindow().getDecorView()
                    .setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    };

    /** KmkExoPlayer view widget */
    private KmkExoVideoView videoView;

    /** Most recent video object rendered in this full-screen */
    private Video video;

    /** Height of the most recent video */
    private int height;

    /** Width of the most recent video */
    private int width;

    /** Set keepScreenOn flag on/off to disable/enable phone auto lock when playing/pausing video */
    private final KmkVideoEventsListener playbackListener = new KmkVideoEventsListener() {

        // The screen is kept on only between onPlay or onResumed and the next onPause or onStop,
        // so the phone may lock again while the video is not playing.
        @Override
        public final void onPlay() {
            if (videoView != null) {
                videoView.setKeepScreenOn(true);
            }
        }

        @Override
        public final void onPause() {
            if (videoView != null) {
                videoView.setKeepScreenOn(false);
            }
        }

        @Override
        public final void onStop() {
            if (videoView != null) {
                videoView.setKeepScreenOn(false);
            }
        }

        @Override
        public final void onResumed() {
            if (videoView != null) {
                videoView.setKeepScreenOn(true);
            }
        }
    };

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fullscreen_video);

        // Both sizes must be non-zero because adjustVideoSize divides by width. This check returns
        // before videoView is assigned, which is why onDestroy tests it for null.
        width = getIntent().getIntExtra(".width", 0);
        height = getIntent().getIntExtra(".height", 0);

        if (width == 0 || height == 0) {
            AppLogger.logError("FullScreenVideo: Cannot play video in full-screen; width=%d height=%d", width, height);
            finish();
            return;
        }
        else {
            videoView = (KmkExoVideoView) findViewById(R.id.fullscreen_video_player);
            videoView.setVideoEventsListener(playbackListener);
            videoView.setFullscreenClickListener(new View.OnClickListener() {

                @Override
                public final void onClick(View v) {
                    AppLogger.logDebug("FullScreenVideo: Minimizing");
                    finish();
                }
            });
            adjustVideoSize(getResources().getConfiguration());
        }

        // The root view consumes every touch event by returning true; without taking ACTION_DOWN
        // it would not receive the later ACTION_UP that restores the bars.
        final FrameLayout rootFilView = (FrameLayout) findViewById(R.id.fullscreen_video_root);
        rootFilView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public final boolean onTouch(final View v, final MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_UP:
                        if (getWindow() != null) {
                            final View decorView = getWindow().getDecorView();
                            if (decorView != null) {
                                // Only layout flags are kept, so the status and navigation bars
                                // reappear while the content stays laid out behind them.
                                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                                removeScheduledTasks();
                                handler.postDelayed(showActionBarRunnable, 300);
                            }
                        }

                        AppLogger.logDebug("FullScreenVideo: ActionUp touch event");

                    default:
                        break;
                }

                return true;
            }
        });

        // This runs after the views and listeners are set up, so an empty URI still finishes the
        // activity with videoView assigned, and onDestroy then stops it and detaches the
        // listeners.
        if (TextUtils.isEmpty(getIntent().getStringExtra(".uri"))) {
            AppLogger.logError("FullScreenVideo: Cannot play video in full-screen since url is empty");
            finish();
            return;
        }

        int duration = getIntent().getIntExtra(".duration", 0);
        long startingPositionInMilliseconds = getIntent().getLongExtra(".position", 0);

        // The position is compared in whole seconds against the duration: with duration 60, a
        // position of 60999 ms gives 60 and passes, while 61000 ms gives 61 and finishes the
        // activity.
        if (duration <= 0 || startingPositionInMilliseconds < 0 || startingPositionInMilliseconds / 1000 > duration) {
            AppLogger.logError("FullScreenVideo: Cannot play video in full-screen; duration=%d startingPositionInMilliseconds=%d",
                    duration, startingPositionInMilliseconds);
            finish();
            return;
        }
        else {
            // The video field is empty on first creation, so the parcel from the intent is read
            // and kept in the field; the start position is passed on in milliseconds.
            videoView.loadVideo(video == null ? video = getIntent().getParcelableExtra(".video_parcel")
                    : video, startingPositionInMilliseconds);
            AppLogger.logInfo("FullScreenVideo: Loaded video");
        }
    }

    /** Adjusts the size of the video */
    private void adjustVideoSize(final Configuration newConfig) {

        ViewGroup.LayoutParams lp = videoView.getLayoutParams();

        // Landscape fills the parent in both directions. Portrait keeps the width and derives the
        // height from the display width and the video's ratio: a 1080-wide display with a
        // 1920x1080 video gives 1080*1080/1920 = 607 after integer division.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        else {
            Point displaySize = new Point();
            getWindowManager().getDefaultDisplay().getSize(displaySize);
            lp.height = displaySize.x * height / width;
        }

        AppLogger.logDebug("FullScreenVideo: New height=%d", lp.height);
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        adjustVideoSize(newConfig);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A short 100 ms delay hides the bar soon after the activity returns to the front, with
        // immersive mode following 300 ms later.
        scheduleAutoHide(100);
    }

    @Override
    public void onPause() {
        // Pausing the video and cancelling the pending tasks keeps any hide, show or immersive
        // step from running while the activity is not in front.
        if (videoView != null) {
            videoView.pause();
        }
        removeScheduledTasks();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // videoView stays null when onCreate gave up on a zero width or height, so cleanup is
        // skipped in that case.
        if (videoView != null) {
            videoView.stop();
            videoView.setFullscreenClickListener(null);
            videoView.setVideoEventsListener(null);
        }

        super.onDestroy();
    }

    /**
     * Remove immersive, show and hide tasks
     */
    private void removeScheduledTasks() {
        // Removes all three scheduled tasks. Removing a task
        // that is not queued does nothing.
        handler.removeCallbacks(immersiveRunnable);
        handler.removeCallbacks(showActionBarRunnable);
        handler.removeCallbacks(hideActionBarRunnable);
    }

    /**
     * Schedule a call to hide action bar after a certain amount of time.
     *
     * @param delayInMillis
     *     in milliseconds
     */
    private void scheduleAutoHide(int delayInMillis) {
        // Cancelling first means a new call restarts the countdown instead of queuing a second
        // hide.
        removeScheduledTasks();
        handler.postDelayed(hideActionBarRunnable, delayInMillis);
    }
}
