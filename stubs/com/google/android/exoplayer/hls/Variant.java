// Stand-in for ExoPlayer 1.x (com.google.android.exoplayer), which Maven Central does not serve:
// only the members the project calls, with plain behaviour.
package com.google.android.exoplayer.hls;

/**
 * One stream of a master playlist. Unknown values are -1.
 */
public final class Variant {
    public final String url;
    public final int bitrate;
    public final int width;
    public final int height;

    public Variant(String url, int bitrate, int width, int height) {
        this.url = url;
        this.bitrate = bitrate;
        this.width = width;
        this.height = height;
    }
}
