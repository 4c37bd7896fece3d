/*
 * Wraps another HLS track selector and offers every variant itself when that selector reports no
 * tracks for a master playlist. The wrapped output forwards each track to the real output and sets
 * a flag. The flag is checked only after the delegate's selectTracks returns.
 */
package com.jalsafen.videoplayer.hls;

import com.google.android.exoplayer.hls.HlsMasterPlaylist;
import com.google.android.exoplayer.hls.HlsTrackSelector;
import com.google.android.exoplayer.hls.Variant;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

public final class TrackSelectorWithFallback implements HlsTrackSelector {
    private final HlsTrackSelector defaultHlsTrackSelector;

    public TrackSelectorWithFallback(HlsTrackSelector defaultHlsTrackSelector) {
        this.defaultHlsTrackSelector = defaultHlsTrackSelector;
    }

    @Override
    public final void selectTracks(final HlsMasterPlaylist playlist, final HlsTrackSelector.Output output)
            throws IOException {
        // A final holder lets the anonymous output record that it forwarded something.
        final AtomicBoolean hasOutput = new AtomicBoolean();
        HlsTrackSelector.Output wrappedOutput = new Output() {
            @Override
            public void adaptiveTrack(HlsMasterPlaylist masterPlaylist, Variant[] variants) {
                output.adaptiveTrack(masterPlaylist, variants);
                hasOutput.set(true);
            }

            @Override
            public void fixedTrack(HlsMasterPlaylist masterPlaylist, Variant variant) {
                output.fixedTrack(masterPlaylist, variant);
                hasOutput.set(true);
            }
        };
        defaultHlsTrackSelector.selectTracks(playlist, wrappedOutput);
        // With three variants the fallback emits one adaptive track and then three fixed tracks,
        // four in all; with one variant, only a single fixed track; with none, nothing.
        if (!hasOutput.get()) {
            Variant[] variants = playlist.variants.toArray(new Variant[playlist.variants.size()]);
            if (variants.length > 1) {
                output.adaptiveTrack(playlist, variants);
            }
            for (Variant variant : variants) {
                output.fixedTrack(playlist, variant);
            }
        }
    }

    public static HlsTrackSelector createFrom(HlsTrackSelector defaultHlsTrackSelector) {
        return new TrackSelectorWithFallback(defaultHlsTrackSelector);
    }
}
