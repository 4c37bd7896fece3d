// Stand-in for ExoPlayer 1.x (com.google.android.exoplayer), which Maven Central does not serve:
// only the members the project calls, with plain behaviour.
package com.google.android.exoplayer.hls;

import android.os.Handler;

import com.google.android.exoplayer.LoadControl;
import com.google.android.exoplayer.MediaFormat;
import com.google.android.exoplayer.SampleSource;

import java.io.IOException;

/**
 * Unlike ExoPlayer's, it loads nothing and ignores load control, events and retries, deferring to
 * the chunk source.
 */
public final class HlsSampleSource implements SampleSource {
    public interface EventListener {
    }

    private final HlsChunkSource chunkSource;

    public HlsSampleSource(HlsChunkSource chunkSource, LoadControl loadControl, int bufferSizeContribution,
            Handler eventHandler, EventListener eventListener, int eventSourceId, int minLoadableRetryCount) {
        this.chunkSource = chunkSource;
    }

    @Override public void prepare() throws IOException {
        chunkSource.prepare();
    }

    @Override public int getTrackCount() {
        return chunkSource.getTrackCount();
    }

    @Override public MediaFormat getFormat(int track) {
        return chunkSource.getTrackFormat(track);
    }
}
