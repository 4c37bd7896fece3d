// Stand-in for ExoPlayer 1.x (com.google.android.exoplayer), which Maven Central does not serve:
// only the members the project calls, with plain behaviour.
package com.google.android.exoplayer;

public class MediaCodecAudioTrackRenderer extends SampleSourceTrackRenderer {
    public static final int MSG_SET_VOLUME = 1;

    private float volume = 1f;

    public MediaCodecAudioTrackRenderer(SampleSource source, MediaCodecSelector mediaCodecSelector) {
        super(source);
    }

    @Override public void handleMessage(int messageType, Object message) throws ExoPlaybackException {
        if (messageType == MSG_SET_VOLUME) {
            volume = (Float) message;
        }
    }
}
