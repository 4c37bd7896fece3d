package com.welbetia.ads;

/**
 * Results of AdImageFetcher. These are called from onPostExecute or onCancelled, or directly on
 * the caller's thread when fetchImage answers from its cache or rejects the size.
 */
public interface ImageFetchListener {
    /**
     * imagePath is the kept file path, the requested path on a cache hit in fetchImage, or null
     * when no file was kept.
     */
    void onImageLoaded(final String imagePath);

    /**
     * status is the HTTP status when one was read. It is 0 on cancellation, -1 for a rejected
     * size, and -1 when unknown.
     */
    void onImageError(final String imagePath, final FetchError errorType, final int status);

    /**
     * Error type which prevent the image load actions
     */
    enum FetchError {
        /** The server answered with an HTTP status other than 200 */
        SERVER,
        /** The image could not be downloaded, e.g. on an IO exception or a malformed URL */
        NO_CONNECTION,
        /** For IO exception while reading or decoding a local or temporary file */
        IO,
        /** For exception while saving to the disk*/
        WRITE,
        /**
         * For OUT OFF MEMORY error during image loading or decode.
         */
        OUT_OFF_MEMORY,
        /**
         * Download canceled
         */
        CANCELED,
        /**
         * Exception appears probably from invalid HTTP headers.
         * {@link java.lang.IllegalStateException}
         */
        CLIENT,
        /**
         * Server TIMEOUT
         */
        TIMEOUT,
        /**
         * General error type if the error does not match the previous categories
         */
        UNKNOWN
    }
    ;
}
