// Stand-in for ExoPlayer 1.x (com.google.android.exoplayer), which Maven Central does not serve:
// only the members the project calls, with plain behaviour.
package com.google.android.exoplayer;

import java.io.IOException;

/**
 * A renderer whose tracks are those of its sample source.
 */
public abstract class SampleSourceTrackRenderer extends TrackRenderer {
    private final SampleSource source;

    SampleSourceTrackRenderer(SampleSource source) {
        this.source = source;
    }

    @Override void prepare() throws IOException {
        source.prepare();
    }

    @Override int getTrackCount() {
        return source.getTrackCount();
    }

    @Override MediaFormat getFormat(int track) {
        return source.getFormat(track);
    }
}
