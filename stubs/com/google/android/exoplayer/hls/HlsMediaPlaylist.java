// Stand-in for ExoPlayer 1.x (com.google.android.exoplayer), which Maven Central does not serve:
// only the members the project calls, with plain behaviour.
package com.google.android.exoplayer.hls;

/**
 * A playlist of segments; it is played as the only variant.
 */
public final class HlsMediaPlaylist extends HlsPlaylist {
    public HlsMediaPlaylist(String baseUri) {
        super(baseUri);
    }
}
