// Stand-in for ExoPlayer 1.x (com.google.android.exoplayer), which Maven Central does not serve:
// only the members the project calls, with plain behaviour.
package com.google.android.exoplayer.hls;

import com.google.android.exoplayer.MediaFormat;
import com.google.android.exoplayer.upstream.BandwidthMeter;
import com.google.android.exoplayer.upstream.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Turns the playlist into tracks: a master playlist's variants go through the track selector
 * (an adaptive track counts as one track of unknown size); a media playlist is one track.
 * Offering no track at all fails preparing.
 */
public final class HlsChunkSource {
    private final HlsPlaylist playlist;
    private final HlsTrackSelector trackSelector;
    private List<MediaFormat> tracks;

    public HlsChunkSource(boolean isMaster, DataSource dataSource, HlsPlaylist playlist, HlsTrackSelector trackSelector,
            BandwidthMeter bandwidthMeter, PtsTimestampAdjusterProvider timestampAdjusterProvider) {
        this.playlist = playlist;
        this.trackSelector = trackSelector;
    }

    synchronized void prepare() throws IOException {
        if (tracks != null) {
            return;
        }
        final List<MediaFormat> found = new ArrayList<>();
        if (playlist instanceof HlsMasterPlaylist) {
            trackSelector.selectTracks((HlsMasterPlaylist) playlist, new HlsTrackSelector.Output() {
                @Override public void adaptiveTrack(HlsMasterPlaylist playlist, Variant[] variants) {
                    found.add(new MediaFormat("video/mp2t", MediaFormat.NO_VALUE, MediaFormat.NO_VALUE, MediaFormat.NO_VALUE));
                }

                @Override public void fixedTrack(HlsMasterPlaylist playlist, Variant variant) {
                    found.add(new MediaFormat("video/mp2t", variant.bitrate, variant.width, variant.height));
                }
            });
        } else {
            found.add(new MediaFormat("video/mp2t", MediaFormat.NO_VALUE, MediaFormat.NO_VALUE, MediaFormat.NO_VALUE));
        }
        if (found.isEmpty()) {
            throw new IOException("No variant selected");
        }
        tracks = Collections.unmodifiableList(found);
    }

    int getTrackCount() {
        return tracks == null ? 0 : tracks.size();
    }

    MediaFormat getTrackFormat(int track) {
        return tracks.get(track);
    }
}
