// Stand-in for ExoPlayer 1.x (com.google.android.exoplayer), which Maven Central does not serve:
// only the members the project calls, with plain behaviour.
package com.google.android.exoplayer.upstream;

import android.os.SystemClock;

/**
 * Estimates the bitrate from the last finished transfer: its bytes over its time.
 */
public final class DefaultBandwidthMeter implements BandwidthMeter, TransferListener {
    private long startMs;
    private long bytes;
    private volatile long bitrateEstimate = NO_ESTIMATE;

    @Override public synchronized void onTransferStart() {
        startMs = SystemClock.elapsedRealtime();
        bytes = 0;
    }

    @Override public synchronized void onBytesTransferred(int bytesTransferred) {
        bytes += bytesTransferred;
    }

    @Override public synchronized void onTransferEnd() {
        long elapsedMs = SystemClock.elapsedRealtime() - startMs;
        if (elapsedMs > 0) {
            bitrateEstimate = bytes * 8000 / elapsedMs;
        }
    }

    @Override public long getBitrateEstimate() {
        return bitrateEstimate;
    }
}
