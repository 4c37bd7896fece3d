// Stand-in for ExoPlayer 1.x (com.google.android.exoplayer), which Maven Central does not serve:
// only the members the project calls, with plain behaviour.
package com.google.android.exoplayer.upstream;

import java.io.IOException;

public interface DataSource {
    /** Returns the length to read, or C.LENGTH_UNBOUNDED (-1) when not known. */
    long open(DataSpec dataSpec) throws IOException;

    /** Returns the bytes read, or -1 at the end. */
    int read(byte[] buffer, int offset, int readLength) throws IOException;

    void close() throws IOException;
}
