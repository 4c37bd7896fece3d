package com.jalsafen.videoplayer.hls;

/**
 * Work that was started and may still be pending; cancel() asks that its result be dropped.
 */
public interface Cancelable {
    void cancel();
}
