/*
 * Checks that TrackSelectorWithFallback passes a delegate's choices through unchanged, and that it
 * offers the playlist's variants itself when the delegate offers nothing. Each test builds a
 * master playlist from the given variants and runs the wrapped selector against a recording
 * Output. It then compares the recorded calls in order.
 */
package com.jalsafen.videoplayer.hls;

import static org.junit.Assert.assertEquals;

import com.google.android.exoplayer.hls.HlsMasterPlaylist;
import com.google.android.exoplayer.hls.HlsTrackSelector;
import com.google.android.exoplayer.hls.Variant;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class TrackSelectorWithFallbackTest {
    private final Variant low = new Variant("low.m3u8", 400000, 640, 360);
    private final Variant high = new Variant("high.m3u8", 2000000, 1920, 1080);
    /**
     * Records each offer as "adaptive:<count>" or "fixed:<url>" in call order; each test instance
     * gets a fresh list.
     */
    private final List<String> offered = new ArrayList<>();

    private final HlsTrackSelector.Output output = new HlsTrackSelector.Output() {
        @Override public void adaptiveTrack(HlsMasterPlaylist playlist, Variant[] variants) {
            offered.add("adaptive:" + variants.length);
        }

        @Override public void fixedTrack(HlsMasterPlaylist playlist, Variant variant) {
            offered.add("fixed:" + variant.url);
        }
    };

    private List<String> select(HlsTrackSelector delegate, Variant... variants) throws Exception {
        // Returns the shared recorder itself, so repeated calls within one test would add to the
        // same list.
        TrackSelectorWithFallback.createFrom(delegate).selectTracks(new HlsMasterPlaylist("master.m3u8", Arrays.asList(variants)), output);
        return offered;
    }

    @Test
    public void delegateTracksPassThroughWithoutFallback() throws Exception {
        assertEquals(Arrays.asList("fixed:low.m3u8"), select((playlist, out) -> out.fixedTrack(playlist, low), low, high));
    }

    @Test
    public void emptySelectionFallsBackToEveryVariant() throws Exception {
        // With nothing selected and two variants, the result is one adaptive track holding both,
        // then one fixed track for each variant in playlist order.
        assertEquals(Arrays.asList("adaptive:2", "fixed:low.m3u8", "fixed:high.m3u8"), select((playlist, out) -> { }, low, high));
    }

    @Test
    public void singleVariantFallsBackToAFixedTrackOnly() throws Exception {
        // With a single variant no adaptive track is offered, only the fixed one.
        assertEquals(Arrays.asList("fixed:high.m3u8"), select((playlist, out) -> { }, high));
    }
}
