package com.welbetia.util.image;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.util.LruCache;

import com.welbetia.model.AvatarContent;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * In-memory cache of decoded thumbnails, keyed by path or id, sized as a fraction of the app's
 * memory class. Bitmaps that drop out of it are offered for reuse to ImageUtil.reuseBitmap.
 */
public class ThumbnailCache {
    public final Set<WeakReference<Bitmap>> reusableBitmaps =
            Collections.synchronizedSet(new HashSet<WeakReference<Bitmap>>());

    private final LruCache<String, AvatarContent> entries;

    public ThumbnailCache(int maxSizeKb) {
        entries = new LruCache<String, AvatarContent>(Math.max(1, maxSizeKb)) {
            @Override
            protected int sizeOf(String key, AvatarContent value) {
                final Bitmap bitmap = bitmapOf(value);
                return bitmap == null ? 1 : Math.max(1, bitmap.getByteCount() / 1024);
            }

            @Override
            protected void entryRemoved(boolean evicted, String key, AvatarContent oldValue, AvatarContent newValue) {
                final Bitmap bitmap = bitmapOf(oldValue);
                if (bitmap != null && bitmap.isMutable()) {
                    reusableBitmaps.add(new WeakReference<>(bitmap));
                }
            }
        };
    }

    public AvatarContent get(String key) {
        return entries.get(key);
    }

    /**
     * Keeps the thumbnail under the key. A loader that could make no thumbnail puts null: nothing
     * is kept then, and the next load tries again.
     */
    public AvatarContent put(String key, AvatarContent value) {
        return value == null ? null : entries.put(key, value);
    }

    public void evictAll() {
        entries.evictAll();
    }

    /** A cache taking config's fraction of the memory the system grants the app. */
    public static ThumbnailCache create(ImageLoaderConfig config, Context context) {
        int memoryClassMb = 16;
        if (context != null) {
            final ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (manager != null) {
                memoryClassMb = manager.getMemoryClass();
            }
        }
        if (config.maxSize > 0) {
            return new ThumbnailCache(config.maxSize);
        }
        if (config instanceof Params && ((Params) config).memoryCacheSize > 0) {
            return new ThumbnailCache(((Params) config).memoryCacheSize);
        }
        return new ThumbnailCache(Math.round(config.memoryFraction * memoryClassMb * 1024));
    }

    private static Bitmap bitmapOf(AvatarContent content) {
        final BitmapDrawable drawable = content == null ? null : content.getDrawable();
        return drawable == null ? null : drawable.getBitmap();
    }

    /** Drops every entry and forgets the reusable bitmaps. */
    public void close(Context context) {
        evictAll();
        reusableBitmaps.clear();
    }

    /** The share of the app's memory a cache may take (0.1 = a tenth). */
    public static class ImageLoaderConfig {
        /** The size of the cache in kilobytes; 0 takes the memory share instead. */
        public int maxSize;

        float memoryFraction = 0.1f;

        public void setMemoryFraction(float fraction) {
            this.memoryFraction = fraction;
        }
    }

    /** A config that may also give the cache's size outright, in kilobytes. */
    public static class Params extends ImageLoaderConfig {
        /** The size of the cache in kilobytes; 0 takes the memory share instead. */
        public int memoryCacheSize;
    }
}
