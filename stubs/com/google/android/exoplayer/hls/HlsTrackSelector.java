// Stand-in for ExoPlayer 1.x (com.google.android.exoplayer), which Maven Central does not serve:
// only the members the project calls, with plain behaviour.
package com.google.android.exoplayer.hls;

import java.io.IOException;

public interface HlsTrackSelector {

    interface Output {
        void adaptiveTrack(HlsMasterPlaylist playlist, Variant[] variants);

        void fixedTrack(HlsMasterPlaylist playlist, Variant variant);
    }

    void selectTracks(HlsMasterPlaylist playlist, Output output) throws IOException;
}
