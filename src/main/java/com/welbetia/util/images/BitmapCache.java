package com.welbetia.util.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

/**
 * Memory caches of decoded pictures by key, sized to an eighth of the memory the app may use.
 */
public final class BitmapCache {

    private BitmapCache() {
    }

    /** A new cache; its size counts the pictures' bytes (in KB). */
    public static LruCache<String, Bitmap> create(Context context) {
        final int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024L / 8L);
        return new LruCache<String, Bitmap>(maxKb) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return Math.max(1, bitmap.getByteCount() / 1024);
            }
        };
    }
}
