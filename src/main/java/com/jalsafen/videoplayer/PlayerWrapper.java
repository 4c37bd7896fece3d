/*
 * Wraps an ExoPlayer together with the video and audio renderers it was built with, and passes
 * every ExoPlayer call straight through to the wrapped player. The constructor prepares the player
 * with the video renderer first and the audio renderer second. That order makes renderer index 0
 * the video renderer, and the track helpers rely on it. The surface and volume helpers address
 * their messages to the stored renderer objects rather than to an index, so they do not depend on
 * that order.
 */
package com.jalsafen.videoplayer;

import android.os.Looper;
import android.view.Surface;

import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.MediaFormat;
import com.google.android.exoplayer.TrackRenderer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PlayerWrapper implements ExoPlayer {

    private final ExoPlayer exoPlayer;
    private final MediaCodecVideoTrackRenderer videos;
    private final MediaCodecAudioTrackRenderer audios;

    public PlayerWrapper(ExoPlayer exoPlayer, MediaCodecVideoTrackRenderer videos, MediaCodecAudioTrackRenderer audios) {
        this.exoPlayer = exoPlayer;
        this.videos = videos;
        this.audios = audios;
        // Preparing inside the constructor means the player is already prepared once the wrapper
        // exists. The argument order here is what makes index 0 refer to video and index 1 to
        // audio.
        this.prepare(videos, audios);
    }

    // renderer 0 is the video renderer passed to prepare()
    public int getTrackCount() {
        return exoPlayer.getTrackCount(0);
    }

    public List<MediaFormat> getTrack(){
        // Builds one format per video track, for track indices 0 to count minus 1. The list is
        // empty when the count is zero.
        List<MediaFormat> tracks = new ArrayList<MediaFormat>();
        // The loop calls getTrackCount() again on every pass, so it asks the player for the count
        // each time rather than once.
        for (int i=0;i<getTrackCount(); i++){
            tracks.add(exoPlayer.getTrackFormat(0, i));
        }
        // Callers get a read-only view, so add or remove on the result throws instead of changing
        // the list.
        return Collections.unmodifiableList(tracks);
    }

    public void sendSurface(Surface surface) {
        // Non-blocking: the surface goes to the video renderer through the player's message queue,
        // so it may not be applied yet when this returns.
        exoPlayer.sendMessage(videos, MediaCodecVideoTrackRenderer.MSG_SET_SURFACE, surface);
    }

    public void setVolume(float level) {
        // The float is boxed to a Float, because messages are passed as Object.
        exoPlayer.sendMessage(audios, MediaCodecAudioTrackRenderer.MSG_SET_VOLUME, level);
    }

    public void blockingSendSurface(Surface surface) {
        // Same target as sendSurface, but the call waits until the playback thread has delivered
        // the message. This matters when the caller must not continue until the renderer has the
        // surface, for example before that surface goes away.
        exoPlayer.blockingSendMessage(videos, MediaCodecVideoTrackRenderer.MSG_SET_SURFACE, surface);
    }

    @Override
    public Looper getPlaybackLooper() {
        return exoPlayer.getPlaybackLooper();
    }

    @Override
    public void addListener(Listener listener) {
        exoPlayer.addListener(listener);
    }

    @Override
    public void removeListener(Listener listener) {
        exoPlayer.removeListener(listener);
    }

    @Override
    public int getPlaybackState() {
        return exoPlayer.getPlaybackState();
    }

    @Override
    public void prepare(TrackRenderer... trackRenderers) {
        exoPlayer.prepare(trackRenderers);
    }

    @Override
    public int getTrackCount(int rendererIndex) {
        return exoPlayer.getTrackCount(rendererIndex);
    }

    @Override
    public MediaFormat getTrackFormat(int rendererIndex, int trackIndex) {
        return exoPlayer.getTrackFormat(rendererIndex, trackIndex);
    }

    @Override
    public void setSelectedTrack(int rendererIndex, int trackIndex) {
        exoPlayer.setSelectedTrack(rendererIndex, trackIndex);
    }

    @Override
    public int getSelectedTrack(int rendererIndex) {
        return exoPlayer.getSelectedTrack(rendererIndex);
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        exoPlayer.setPlayWhenReady(playWhenReady);
    }

    @Override
    public boolean getPlayWhenReady() {
        return exoPlayer.getPlayWhenReady();
    }

    @Override
    public boolean isPlayWhenReadyCommitted() {
        return exoPlayer.isPlayWhenReadyCommitted();
    }

    @Override
    public void seekTo(long positionMs) {
        exoPlayer.seekTo(positionMs);
    }

    @Override
    public void stop() {
        exoPlayer.stop();
    }

    @Override
    public void release() {
        exoPlayer.release();
    }

    @Override
    public void sendMessage(ExoPlayerComponent exoPlayerComponent, int messageType, Object message) {
        exoPlayer.sendMessage(exoPlayerComponent, messageType, message);
    }

    @Override
    public void blockingSendMessage(ExoPlayerComponent exoPlayerComponent, int messageType, Object message) {
        exoPlayer.blockingSendMessage(exoPlayerComponent, messageType, message);
    }

    @Override
    public long getDuration() {
        return exoPlayer.getDuration();
    }

    @Override
    public long getCurrentPosition() {
        return exoPlayer.getCurrentPosition();
    }

    @Override
    public long getBufferedPosition() {
        return exoPlayer.getBufferedPosition();
    }

    @Override
    public int getBufferedPercentage() {
        return exoPlayer.getBufferedPercentage();
    }
}
