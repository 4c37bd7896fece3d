/*
 * loadVideo picks a player component and a controller by the video's type and builds a factory for
 * the URL. createPlayer then asks that factory for a player without blocking. When it arrives, the
 * player gets the surface (if the surface exists), the start position and playWhenReady.
 * releasePlayer cancels a creation that is still pending and tears down the current player. stop
 * also detaches the controller and resets the started flag. The surface callbacks and createPlayer
 * both hand the surface over, so the order in which surface and player appear does not matter.
 * playbackListener turns the player's state changes into calls on KmkVideoEventsListener.
 */
package com.jalsafen.videoplayer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ExoPlayer;
import com.jalsafen.json.GsonHolder;
import com.jalsafen.plentycore.api.PlentyApi;
import com.jalsafen.videoplayer.analytics.Events;
import com.jalsafen.videoplayer.hls.Cancelable;
import com.jalsafen.videoplayer.hls.PlayerComponent;
import com.jalsafen.videoplayer.hls.PlayerFactory;
import com.jalsafen.videoplayer.hls.VideoPlayerHelpers;
import com.jalsafen.videoplayer.view.LiveStreamingController;
import com.jalsafen.videoplayer.view.Mp4Controller;
import com.jalsafen.videoplayer.view.PlaybackController;
import com.jalsafen.videoplayer.view.VODController;
import com.zennonix.app.R;

/**
 * The video player view: a surface with the controller of the video's type over it. Live and
 * on-demand HLS videos load through the HLS component, other videos through the extractor one; the
 * controllers report to a VideoTracker, which stores the events and uploads them to the Plenty api.
 */
public class KmkExoVideoView extends FrameLayout {
    /**
     * Where tracked events are uploaded; made from PlentyApi.ApiFactory on first use.
     */
    static PlentyApi plentyApi;

    private final SurfaceView surfaceView;
    private VideoTracker tracker;
    private Video video;
    private PlaybackController controller;
    private PlayerFactory factory;
    /**
     * Set only while a createAsync request is in flight: from createPlayer until its success or
     * error callback runs, or until releasePlayer cancels it.
     */
    private Cancelable pendingPlayer;
    /**
     * Null until a creation callback delivers a player, and null again after releasePlayer.
     */
    private PlayerWrapper player;
    private KmkVideoEventsListener videoEventsListener;
    private View.OnClickListener fullscreenClickListener;
    /**
     * Becomes true at the first READY state while playWhenReady is set, and only stop clears it. A
     * retry does not clear it, so onPlay fires once per loadVideo and not again after a retry.
     */
    private boolean started;

    private final ExoPlayer.Listener playbackListener = new ExoPlayer.Listener() {
        // Starts false and lives as long as this listener object. It is not reset on stop, so it
        // carries over from one player to the next.
        private boolean lastPlayWhenReady;

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            final KmkVideoEventsListener listener = videoEventsListener;
            // The ENDED state reports onStop whether or not playback had started.
            if (playbackState == ExoPlayer.STATE_ENDED) {
                if (listener != null) {
                    listener.onStop();
                }
            } else if (!started) {
                // Before the start, for example, (true, BUFFERING) does nothing and (true, READY)
                // sets started and calls onPlay.
                if (playbackState == ExoPlayer.STATE_READY && playWhenReady) {
                    started = true;
                    if (listener != null) {
                        listener.onPlay();
                    }
                }
            } else if (playWhenReady != lastPlayWhenReady && listener != null) {
                if (playWhenReady) {
                    listener.onResumed();
                } else {
                    listener.onPause();
                }
            }
            // Updated on every call, before the start as well. The first change after the start is
            // therefore compared with the flag the player had when it started.
            lastPlayWhenReady = playWhenReady;
        }

        @Override
        public void onPlayWhenReadyCommitted() {
        }

        // Player errors are not passed to the events listener from here.
        @Override
        public void onPlayerError(ExoPlaybackException error) {
        }
    };

    public KmkExoVideoView(Context context) {
        this(context, null);
    }

    public KmkExoVideoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public KmkExoVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        surfaceView = new SurfaceView(context);
        // The surface fills the whole frame.
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // Runs when the surface appears after the player exists. The reverse order is
                // covered in createPlayer.
                if (player != null) {
                    player.sendSurface(holder.getSurface());
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                if (player != null) {
                    // Called inside surfaceDestroyed because the surface must not be used once
                    // this callback returns.
                    player.blockingSendSurface(null);
                }
            }
        });
        // A tap shows the controls; the controls' own tap hides them again.
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showController();
            }
        });
    }

    public void loadVideo(Video video) {
        loadVideo(video, 0);
    }

    /**
     * Stops what was playing, then loads the video and starts playing it from the position.
     */
    public void loadVideo(Video video, long positionMs) {
        // Stops first, so the old player and controller are released, and onStop is reported if a
        // player existed, before the new video's state is set.
        stop();
        this.video = video;
        final Context context = getContext();
        Events.initializeApp(context);
        // The tracker is created once per view and then reused. plentyApi is static, so every view
        // shares a single instance.
        if (tracker == null) {
            if (plentyApi == null) {
                plentyApi = PlentyApi.ApiFactory.create();
            }
            tracker = new VideoTracker(context, plentyApi, GsonHolder.gson);
        }
        final PlayerComponent component;
        // LIVE_STREAMING_HLS uses the HLS component with LiveStreamingController. VOD_HLS uses the
        // HLS component with VODController. Any other type uses the extractor component with
        // Mp4Controller.
        if (video.type == Video.Type.LIVE_STREAMING_HLS) {
            component = VideoPlayerHelpers.defaultHlsComponent(context);
            final LiveStreamingController live = new LiveStreamingController(this, context, tracker, video);
            // Passes on a fullscreen listener that was set before any video was loaded.
            live.setFullScreenClickListener(fullscreenClickListener);
            controller = live;
        } else if (video.type == Video.Type.VOD_HLS) {
            component = VideoPlayerHelpers.defaultHlsComponent(context);
            final VODController vod = new VODController(context, this, tracker, video);
            vod.setErrorMessage(context.getString(R.string.kmk_network_error), context.getString(R.string.kmk_fatal_error));
            vod.setOnFullscreenClickListener(fullscreenClickListener);
            controller = vod;
        } else {
            component = VideoPlayerHelpers.defaultExtractorComponent(context);
            final Mp4Controller mp4 = new Mp4Controller(this, context);
            mp4.setFullScreenClickListener(fullscreenClickListener);
            controller = mp4;
        }
        factory = component.newFetchers(video.url, null);
        controller.setOnRetry(new PlaybackController.OnRetry() {
            @Override
            public void execute() {
                // The position must be read before releasePlayer, because getCurrentPosition
                // returns 0 once player is null. A failure at 42000 ms resumes at 42000 ms and not
                // at the start.
                final long position = getCurrentPosition();
                releasePlayer();
                createPlayer(position);
            }
        });
        createPlayer(positionMs);
    }

    private void createPlayer(final long positionMs) {
        // Captured so that the callbacks reach the controller that was current when the request
        // was made, even if the controller field has since changed or been cleared.
        final PlaybackController forController = controller;
        pendingPlayer = factory.createAsync(new PlayerFactory.OnPlayerCreated() {
            @Override
            public void onPlayerCreated(PlayerWrapper wrapper) {
                pendingPlayer = null;
                player = wrapper;
                wrapper.addListener(playbackListener);
                forController.onPlayerCreated(wrapper);
                // Sends the surface only if it already exists and is valid. Otherwise
                // surfaceCreated hands it over later.
                if (surfaceView.getHolder().getSurface() != null && surfaceView.getHolder().getSurface().isValid()) {
                    wrapper.sendSurface(surfaceView.getHolder().getSurface());
                }
                // A position of 0 or less means no seek, so playback starts at the beginning.
                if (positionMs > 0) {
                    wrapper.seekTo(positionMs);
                }
                wrapper.setPlayWhenReady(true);
            }
        }, new PlayerFactory.ErrorHandler() {
            @Override
            public void onError(Throwable e) {
                // On failure, the error goes to the controller, and the player field keeps
                // whatever value it had.
                pendingPlayer = null;
                forController.handleError(e);
            }
        });
    }

    private void releasePlayer() {
        // The pending request is cancelled first, so a creation that is still in flight cannot
        // install a player after the release.
        if (pendingPlayer != null) {
            pendingPlayer.cancel();
            pendingPlayer = null;
        }
        if (player != null) {
            // Removing the listener first stops this player's further state changes from reaching
            // the events listener.
            player.removeListener(playbackListener);
            player.stop();
            player.release();
            player = null;
        }
    }

    public void pause() {
        if (player != null) {
            // Only clears playWhenReady, so the player stays loaded. Once playback has started,
            // playbackListener reports this as onPause.
            player.setPlayWhenReady(false);
        }
    }

    /**
     * Stops and releases the player and takes the controls away. Nothing plays until the next
     * loadVideo.
     */
    public void stop() {
        // Read before releasePlayer clears player. As a result, stop reports onStop only when a
        // player had actually been created, and not on a fresh view or while creation is still
        // pending.
        final boolean hadPlayer = player != null;
        releasePlayer();
        started = false;
        if (controller != null) {
            controller.onDetached();
            hideController();
            controller = null;
        }
        if (hadPlayer && videoEventsListener != null) {
            videoEventsListener.onStop();
        }
    }

    /**
     * The playback position in milliseconds, 0 when nothing is loaded.
     */
    public long getCurrentPosition() {
        // Returns 0 also while a player is still being created.
        return player == null ? 0 : player.getCurrentPosition();
    }

    /**
     * A null listener hides the fullscreen button.
     */
    public void setFullscreenClickListener(View.OnClickListener listener) {
        // Stored for the controllers of later loads, and also applied to the current controller,
        // if there is one.
        this.fullscreenClickListener = listener;
        if (controller instanceof LiveStreamingController) {
            ((LiveStreamingController) controller).setFullScreenClickListener(listener);
        } else if (controller instanceof VODController) {
            ((VODController) controller).setOnFullscreenClickListener(listener);
        } else if (controller instanceof Mp4Controller) {
            ((Mp4Controller) controller).setFullScreenClickListener(listener);
        }
    }

    public void setVideoEventsListener(KmkVideoEventsListener listener) {
        this.videoEventsListener = listener;
    }

    private void showController() {
        // Does nothing when no video is loaded, because controller is null then.
        if (controller instanceof LiveStreamingController) {
            ((LiveStreamingController) controller).show();
        } else if (controller instanceof VODController) {
            ((VODController) controller).show(true);
        } else if (controller instanceof Mp4Controller) {
            ((Mp4Controller) controller).show();
        }
    }

    private void hideController() {
        // Called from stop just before controller is cleared, so the controls leave the screen
        // with it.
        if (controller instanceof LiveStreamingController) {
            ((LiveStreamingController) controller).hide();
        } else if (controller instanceof VODController) {
            ((VODController) controller).hide();
        } else if (controller instanceof Mp4Controller) {
            ((Mp4Controller) controller).hide();
        }
    }
}
