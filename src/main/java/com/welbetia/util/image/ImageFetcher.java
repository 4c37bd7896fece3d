package com.welbetia.util.image;

import android.app.Activity;
import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * An {@link ImageLoader} for a screen's pictures at their own size, sharing a memory cache the
 * screen hands it, with a default picture shown until a picture arrives.
 */
public class ImageFetcher extends ImageLoader {

    /** What a view that shows a picture of this fetcher shows (its tag). */
    public enum ImageKind {
        AD,
        UNSPECIFIED
    }

    /** Shown while a picture loads (or when there is none), when set. */
    public Bitmap defaultBitmap;

    public ImageFetcher(Activity activity) {
        super(activity, (ImageRecycler.LoadCallback) null);
    }

    public void setMemoryCache(ThumbnailCache memoryCache) {
        cache = memoryCache;
    }

    public ThumbnailCache getMemoryCache() {
        return cache;
    }

    /** Writes the memory cache's pending work out. */
    public void flush() {
        if (cache != null) {
            cache.evictAll();
        }
    }

    @Override
    public void loadImage(String key, ImageView view, int width, int height) {
        super.loadImage(key, view, width, height);
        if (view != null && view.getDrawable() == null && defaultBitmap != null) {
            view.setImageBitmap(defaultBitmap);
        }
    }
}
