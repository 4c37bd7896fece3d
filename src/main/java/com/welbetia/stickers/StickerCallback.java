package com.welbetia.stickers;

/**
 * Callback for sticker related calls.
 */
public interface StickerCallback {

    /**
     * Fired when a call is done
     */
    void onDone();
}
