package com.welbetia.util.image;

/**
 * A {@link ThumbnailCache} under the name some callers give it.
 */
public class ImageCache extends ThumbnailCache {

    public ImageCache(int maxSizeKb) {
        super(maxSizeKb);
    }

    /** {@link ThumbnailCache.Params} under the name some callers give it. */
    public static class CacheParams extends Params {
    }
}
