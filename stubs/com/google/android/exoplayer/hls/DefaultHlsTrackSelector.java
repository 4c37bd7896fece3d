// Stand-in for ExoPlayer 1.x (com.google.android.exoplayer), which Maven Central does not serve:
// only the members the project calls, with plain behaviour.
package com.google.android.exoplayer.hls;

import android.content.Context;
import android.util.DisplayMetrics;

import java.util.ArrayList;
import java.util.List;

/**
 * Offers the variants that fit the display (a variant of unknown size fits): an adaptive track
 * when there are two or more, then each as a fixed track. When none fits it offers nothing.
 */
public final class DefaultHlsTrackSelector implements HlsTrackSelector {
    private final int maxPixels;

    private DefaultHlsTrackSelector(int maxPixels) {
        this.maxPixels = maxPixels;
    }

    public static DefaultHlsTrackSelector newDefaultInstance(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new DefaultHlsTrackSelector(metrics.widthPixels * metrics.heightPixels);
    }

    @Override public void selectTracks(HlsMasterPlaylist playlist, Output output) {
        List<Variant> fitting = new ArrayList<>();
        for (Variant variant : playlist.variants) {
            if (variant.width <= 0 || variant.height <= 0 || variant.width * variant.height <= maxPixels) {
                fitting.add(variant);
            }
        }
        if (fitting.size() > 1) {
            output.adaptiveTrack(playlist, fitting.toArray(new Variant[fitting.size()]));
        }
        for (Variant variant : fitting) {
            output.fixedTrack(playlist, variant);
        }
    }
}
