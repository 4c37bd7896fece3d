// Stand-in for ExoPlayer 1.x (com.google.android.exoplayer), which Maven Central does not serve:
// only the members the project calls, with plain behaviour.
package com.google.android.exoplayer;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.CountDownLatch;

/**
 * A player without decoders: prepare() prepares the renderers' sample sources on the playback
 * thread (where loading a playlist or opening a stream can fail), then the player is READY and its
 * position runs on the clock while playWhenReady is set. Listeners are called on the main looper.
 */
final class ExoPlayerImpl implements ExoPlayer {
    private final Handler eventHandler = new Handler(Looper.getMainLooper());
    private final HandlerThread playbackThread = new HandlerThread("ExoPlayerImpl:Handler");
    private final Handler playbackHandler;
    private final CopyOnWriteArraySet<Listener> listeners = new CopyOnWriteArraySet<>();
    private final int[] selectedTracks;
    private TrackRenderer[] renderers = new TrackRenderer[0];
    private int state = STATE_IDLE;
    private boolean playWhenReady;
    private long positionMs;
    private long playingSinceMs = -1;

    ExoPlayerImpl(int rendererCount) {
        selectedTracks = new int[rendererCount];
        playbackThread.start();
        playbackHandler = new Handler(playbackThread.getLooper());
    }

    @Override public Looper getPlaybackLooper() {
        return playbackThread.getLooper();
    }

    @Override public void addListener(Listener listener) {
        listeners.add(listener);
    }

    @Override public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    @Override public int getPlaybackState() {
        return state;
    }

    @Override public void prepare(final TrackRenderer... trackRenderers) {
        renderers = trackRenderers;
        setState(STATE_PREPARING);
        playbackHandler.post(new Runnable() {
            @Override public void run() {
                try {
                    for (TrackRenderer renderer : trackRenderers) {
                        renderer.prepare();
                    }
                    eventHandler.post(new Runnable() {
                        @Override public void run() {
                            if (state == STATE_PREPARING) {
                                // The state jumps from PREPARING straight to READY, skipping the
                                // BUFFERING that ExoPlayer 1.x goes through, and this player never
                                // reaches ENDED.
                                setState(STATE_READY);
                            }
                        }
                    });
                } catch (final IOException e) {
                    eventHandler.post(new Runnable() {
                        @Override public void run() {
                            positionMs = getCurrentPosition();
                            playingSinceMs = -1;
                            state = STATE_IDLE;
                            for (Listener listener : listeners) {
                                listener.onPlayerError(new ExoPlaybackException(e));
                            }
                            notifyState();
                        }
                    });
                }
            }
        });
    }

    private void setState(int newState) {
        positionMs = getCurrentPosition();
        state = newState;
        playingSinceMs = state == STATE_READY && playWhenReady ? SystemClock.elapsedRealtime() : -1;
        notifyState();
    }

    private void notifyState() {
        for (Listener listener : listeners) {
            listener.onPlayerStateChanged(playWhenReady, state);
        }
    }

    @Override public int getTrackCount(int rendererIndex) {
        return rendererIndex < renderers.length ? renderers[rendererIndex].getTrackCount() : 0;
    }

    @Override public MediaFormat getTrackFormat(int rendererIndex, int trackIndex) {
        return renderers[rendererIndex].getFormat(trackIndex);
    }

    @Override public void setSelectedTrack(int rendererIndex, int trackIndex) {
        selectedTracks[rendererIndex] = trackIndex;
    }

    @Override public int getSelectedTrack(int rendererIndex) {
        return selectedTracks[rendererIndex];
    }

    @Override public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady != playWhenReady) {
            this.playWhenReady = playWhenReady;
            setState(state);
            eventHandler.post(new Runnable() {
                @Override public void run() {
                    for (Listener listener : listeners) {
                        listener.onPlayWhenReadyCommitted();
                    }
                }
            });
        }
    }

    @Override public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    /**
     * This is always true here, while in ExoPlayer 1.x it turns true only once the playback thread
     * has taken the latest setPlayWhenReady.
     */
    @Override public boolean isPlayWhenReadyCommitted() {
        return true;
    }

    @Override public void seekTo(long positionMs) {
        this.positionMs = positionMs;
        if (playingSinceMs != -1) {
            playingSinceMs = SystemClock.elapsedRealtime();
        }
    }

    @Override public void stop() {
        setState(STATE_IDLE);
    }

    @Override public void release() {
        state = STATE_IDLE;
        playingSinceMs = -1;
        playbackThread.quit();
    }

    @Override public void sendMessage(final ExoPlayerComponent target, final int messageType, final Object message) {
        playbackHandler.post(new Runnable() {
            @Override public void run() {
                deliver(target, messageType, message);
            }
        });
    }

    @Override public void blockingSendMessage(final ExoPlayerComponent target, final int messageType, final Object message) {
        final CountDownLatch done = new CountDownLatch(1);
        playbackHandler.post(new Runnable() {
            @Override public void run() {
                deliver(target, messageType, message);
                done.countDown();
            }
        });
        try {
            done.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static void deliver(ExoPlayerComponent target, int messageType, Object message) {
        try {
            target.handleMessage(messageType, message);
        } catch (ExoPlaybackException e) {
            // An ExoPlaybackException thrown by a message's target is only printed here, whereas
            // ExoPlayer 1.x reports it to listeners through onPlayerError.
            e.printStackTrace();
        }
    }

    /**
     * This is always UNKNOWN_TIME here, while ExoPlayer 1.x gives the media's duration once it is
     * known.
     */
    @Override public long getDuration() {
        return UNKNOWN_TIME;
    }

    @Override public long getCurrentPosition() {
        return playingSinceMs == -1 ? positionMs : positionMs + SystemClock.elapsedRealtime() - playingSinceMs;
    }

    /**
     * The buffered position and percentage are fixed here (UNKNOWN_TIME and 0), whereas ExoPlayer
     * 1.x reports how much media has loaded.
     */
    @Override public long getBufferedPosition() {
        return UNKNOWN_TIME;
    }

    @Override public int getBufferedPercentage() {
        return 0;
    }
}
