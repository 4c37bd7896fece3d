package com.welbetia.util.assets;

/**
 * Uploads an asset (a picture, a video) shared in a chat.
 */
public final class AssetUploader {

    /** Told how an upload went. */
    public interface Callback {
        /** The asset is uploaded: the three values name it for the message that shares it. */
        void onPrepared(String first, String second, String third);

        void onError(Exception error);
    }

    private AssetUploader() {
    }
}
