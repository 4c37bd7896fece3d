/*
 * Declares two asynchronous creation paths, one for a full player and one for just the video and
 * audio renderers. Each reports through a success callback or an ErrorHandler, and returns a
 * Cancelable.
 */
package com.jalsafen.videoplayer.hls;

import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.jalsafen.videoplayer.PlayerWrapper;

public interface PlayerFactory {
    Cancelable createAsync(OnPlayerCreated cb, ErrorHandler handler);

    Cancelable createRenderersAsync(OnRendererCreated cb, ErrorHandler handler);

    interface OnPlayerCreated{
        void onPlayerCreated(PlayerWrapper wrapper);
    }

    interface OnRendererCreated {
        void onRenderers(MediaCodecVideoTrackRenderer videoRenderer,
                         MediaCodecAudioTrackRenderer audioRenderer);
    }

    interface ErrorHandler {
        void onError(Throwable e);
    }

}
