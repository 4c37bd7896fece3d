// Stand-in for ExoPlayer 1.x (com.google.android.exoplayer), which Maven Central does not serve:
// only the members the project calls, with plain behaviour.
package com.google.android.exoplayer;

public interface MediaCodecSelector {
    MediaCodecSelector DEFAULT = new MediaCodecSelector() {
    };
}
