package com.welbetia.util.image;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * An {@link ImageLoader} of avatars (square pictures), with the cache helpers the avatar screens
 * use.
 */
public class AvatarLoader extends ImageLoader {

    /** Whether avatars are shown round, or with round corners. */
    public boolean circular;
    public boolean roundCorners;
    /** Whether avatars are animated when they arrive. */
    public boolean animate = true;
    /** The avatar shown when there is none. */
    public Bitmap defaultBitmap;

    private boolean paused;

    public AvatarLoader(Context context, int size) {
        super(context, size);
    }

    public AvatarLoader(Context context, int width, int height) {
        super(context, width, height);
    }

    public void loadAvatar(String url, ImageView view) {
        if (!paused) {
            loadImage(url, view);
        }
    }

    public void loadResizedAvatar(String url, ImageView view, int width, int height) {
        if (!paused) {
            loadImage(url, view, width, height);
        }
    }

    /** Uses cache (shared with other loaders) as the memory cache. */
    public void setMemoryCache(ThumbnailCache cache) {
        this.cache = cache;
    }

    public ThumbnailCache getCache() {
        return cache;
    }

    /** The cache avatars are shown from, as the picture views take it. */
    public ThumbnailCache getDisplayOptions() {
        return cache;
    }

    /** Stops starting new loads (while a list scrolls fast). */
    public void pauseWork() {
        paused = true;
    }

    public void clearCache(Activity activity) {
        clear();
    }

    public void flushCache() {
        if (cache != null) {
            cache.evictAll();
        }
    }

    public void closeCache() {
        if (cache != null) {
            cache.close(context);
        }
    }

    /**
     * The avatar in bytes, read scaled to cover width x height (as decodeBitmap(bytes, width,
     * height); the cache and flags of the loader's decoding do not apply to bytes at hand).
     */
    public static Bitmap decodeBitmap(byte[] bytes, int width, int height, ThumbnailCache cache, boolean shouldCache,
                                      boolean unused) throws java.io.IOException {
        return decodeBytes(bytes, width, height);
    }
}
