// Stand-in for ExoPlayer 1.x (com.google.android.exoplayer), which Maven Central does not serve:
// only the members the project calls, with plain behaviour.
package com.google.android.exoplayer;

import java.io.IOException;

public abstract class TrackRenderer implements ExoPlayer.ExoPlayerComponent {

    @Override public void handleMessage(int messageType, Object message) throws ExoPlaybackException {
    }

    /** Called by the stand-in player on its playback thread. */
    abstract void prepare() throws IOException;

    abstract int getTrackCount();

    abstract MediaFormat getFormat(int track);
}
