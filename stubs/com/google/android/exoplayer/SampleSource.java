// Stand-in for ExoPlayer 1.x (com.google.android.exoplayer), which Maven Central does not serve:
// only the members the project calls, with plain behaviour.
package com.google.android.exoplayer;

import java.io.IOException;

/**
 * Where a renderer's samples come from. The stand-in reads no samples: preparing finds the tracks.
 */
public interface SampleSource {
    void prepare() throws IOException;

    int getTrackCount();

    MediaFormat getFormat(int track);
}
