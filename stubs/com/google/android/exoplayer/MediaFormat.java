// Stand-in for ExoPlayer 1.x (com.google.android.exoplayer), which Maven Central does not serve:
// only the members the project calls, with plain behaviour.
package com.google.android.exoplayer;

/**
 * The format of one track. Unknown values are NO_VALUE.
 */
public final class MediaFormat {
    public static final int NO_VALUE = -1;

    public final String mimeType;
    public final int bitrate;
    public final int width;
    public final int height;

    public MediaFormat(String mimeType, int bitrate, int width, int height) {
        this.mimeType = mimeType;
        this.bitrate = bitrate;
        this.width = width;
        this.height = height;
    }
}
