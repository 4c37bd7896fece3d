// Stand-in for ExoPlayer 1.x (com.google.android.exoplayer), which Maven Central does not serve:
// only the members the project calls, with plain behaviour.
package com.google.android.exoplayer.extractor;

import android.net.Uri;

import com.google.android.exoplayer.MediaFormat;
import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.upstream.Allocator;
import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DataSpec;

import java.io.IOException;

/**
 * One stream read from a URI. Preparing opens the URI, so an unreachable or refused stream fails
 * there; the stream has one track of unknown format.
 */
public final class ExtractorSampleSource implements SampleSource {
    private final Uri uri;
    private final DataSource dataSource;
    private boolean prepared;

    public ExtractorSampleSource(Uri uri, DataSource dataSource, Allocator allocator, int requestedBufferSize) {
        this.uri = uri;
        this.dataSource = dataSource;
    }

    @Override public synchronized void prepare() throws IOException {
        if (!prepared) {
            try {
                dataSource.open(new DataSpec(uri));
            } finally {
                dataSource.close();
            }
            prepared = true;
        }
    }

    @Override public int getTrackCount() {
        return prepared ? 1 : 0;
    }

    @Override public MediaFormat getFormat(int track) {
        return new MediaFormat(null, MediaFormat.NO_VALUE, MediaFormat.NO_VALUE, MediaFormat.NO_VALUE);
    }
}
