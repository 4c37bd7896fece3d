package com.welbetia.util.cache;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

/**
 * Makes the in-memory cache of decoded pictures a screen keeps: an eighth of the memory the app
 * may use, counted in kilobytes of the pictures' pixels.
 */
public final class BitmapCacheFactory {

    private BitmapCacheFactory() {
    }

    public static LruCache<String, Bitmap> create(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        int memoryClassMb = activityManager != null ? activityManager.getMemoryClass() : 16;
        int maxKb = memoryClassMb * 1024 / 8;
        return new LruCache<String, Bitmap>(maxKb) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return Math.max(1, bitmap.getByteCount() / 1024);
            }
        };
    }
}
