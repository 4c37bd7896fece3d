package com.jalsafen.videoplayer;

/**
 * Hears the playback of a KmkExoVideoView: onPlay once playback first starts, onPause and
 * onResumed when it is paused and played again, onStop when the player is stopped or ends.
 */
public interface KmkVideoEventsListener {
    void onPlay();

    void onPause();

    void onResumed();

    void onStop();
}
