/*
 * Plays one video from a path on its own surface, with a MediaPlayer that exists only while both a
 * URI and a live surface are present. setVideoPath and surfaceCreated both call openVideo, which
 * drops any old player and prepares a new one asynchronously; surfaceDestroyed releases it.
 * currentState says what the player is and targetState what the caller asked for, so start, pause
 * and seekTo made before preparation finishes are replayed in onPrepared.
 */
package com.welbetia.thirdparty.android.widget;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * The app's copy of the platform video view: a surface that plays one video with a MediaPlayer.
 * Unlike android.widget.VideoView, its player and states are open to the screens that host it, so
 * they can release the player themselves (see MediaPreviewActivity.onPause).
 */
public class BbmVideoView extends SurfaceView {
    public static final int STATE_ERROR = -1;
    public static final int STATE_IDLE = 0;
    public static final int STATE_PREPARING = 1;
    public static final int STATE_PREPARED = 2;
    public static final int STATE_PLAYING = 3;
    public static final int STATE_PAUSED = 4;
    public static final int STATE_PLAYBACK_COMPLETED = 5;

    public MediaPlayer mediaPlayer;
    public int currentState = STATE_IDLE;
    public int targetState = STATE_IDLE;

    private Uri uri;
    private SurfaceHolder surfaceHolder;
    private MediaPlayer.OnPreparedListener onPreparedListener;
    /**
     * A position in milliseconds held until onPrepared can seek to it; 0 means no seek is pending.
     */
    private int seekWhenPrepared;

    private final SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            surfaceHolder = holder;
            openVideo();
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            surfaceHolder = null;
            // Passing true also resets targetState, so a start() asked for before the surface went
            // away is not replayed when the surface returns.
            release(true);
        }
    };

    public BbmVideoView(Context context) {
        super(context);
        getHolder().addCallback(surfaceCallback);
    }

    public BbmVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(surfaceCallback);
    }

    public BbmVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        getHolder().addCallback(surfaceCallback);
    }

    public void setVideoPath(String path) {
        // A new path drops any pending seek; openVideo does nothing until the surface exists, and
        // surfaceCreated opens the video later.
        uri = Uri.parse(path);
        seekWhenPrepared = 0;
        openVideo();
        requestLayout();
        invalidate();
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    private void openVideo() {
        if (uri == null || surfaceHolder == null) {
            return;
        }
        // Releasing with false keeps targetState, so a start() made before this open still plays
        // once the new player is prepared.
        release(false);
        final AudioManager audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    currentState = STATE_PREPARED;
                    if (onPreparedListener != null) {
                        onPreparedListener.onPrepared(mp);
                    }
                    // Pending work is replayed in order: the listener first, then the stored seek,
                    // then start if requested. Example: seekTo(5000) and start() while PREPARING
                    // leave seekWhenPrepared at 5000 and targetState PLAYING, so the player seeks
                    // to 5000 and starts here.
                    if (seekWhenPrepared != 0) {
                        seekTo(seekWhenPrepared);
                    }
                    if (targetState == STATE_PLAYING) {
                        start();
                    }
                }
            });
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    currentState = STATE_PLAYBACK_COMPLETED;
                    targetState = STATE_PLAYBACK_COMPLETED;
                }
            });
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    currentState = STATE_ERROR;
                    targetState = STATE_ERROR;
                    // Returning true tells MediaPlayer the error was handled, so the completion
                    // listener is not called afterwards.
                    return true;
                }
            });
            mediaPlayer.setDataSource(getContext(), uri);
            mediaPlayer.setDisplay(surfaceHolder);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setScreenOnWhilePlaying(true);
            mediaPlayer.prepareAsync();
            // currentState becomes PREPARING only after prepareAsync returns without throwing; any
            // of the caught exceptions leaves both states at ERROR.
            currentState = STATE_PREPARING;
        } catch (IOException | IllegalArgumentException | IllegalStateException e) {
            currentState = STATE_ERROR;
            targetState = STATE_ERROR;
        }
    }

    private void release(boolean clearTargetState) {
        if (mediaPlayer != null) {
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
            currentState = STATE_IDLE;
            if (clearTargetState) {
                targetState = STATE_IDLE;
            }
        }
    }

    private boolean isInPlaybackState() {
        return mediaPlayer != null && currentState != STATE_ERROR && currentState != STATE_IDLE
                && currentState != STATE_PREPARING;
    }

    public void start() {
        if (isInPlaybackState()) {
            mediaPlayer.start();
            currentState = STATE_PLAYING;
        }
        // targetState is set whatever the current state, so a call made before preparation takes
        // effect in onPrepared.
        targetState = STATE_PLAYING;
    }

    public void pause() {
        // Pausing a player that is not playing changes only targetState, which keeps onPrepared
        // from starting it.
        if (isInPlaybackState() && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            currentState = STATE_PAUSED;
        }
        targetState = STATE_PAUSED;
    }

    public void seekTo(int msec) {
        if (isInPlaybackState()) {
            mediaPlayer.seekTo(msec);
            // Once the player is ready the seek happens at once and any pending position is
            // cleared; otherwise the latest position replaces an earlier one.
            seekWhenPrepared = 0;
        } else {
            seekWhenPrepared = msec;
        }
    }

    public boolean isPlaying() {
        return isInPlaybackState() && mediaPlayer.isPlaying();
    }

    public int getCurrentPosition() {
        return isInPlaybackState() ? mediaPlayer.getCurrentPosition() : 0;
    }
}
