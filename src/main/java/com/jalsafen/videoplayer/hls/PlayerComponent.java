/*
 * Gives a player factory bound to one stream endpoint and video event listener.
 */
package com.jalsafen.videoplayer.hls;

import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;

public interface PlayerComponent {
    PlayerFactory newFetchers(String endpoint, MediaCodecVideoTrackRenderer.EventListener listener);


}
