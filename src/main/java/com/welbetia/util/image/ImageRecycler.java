package com.welbetia.util.image;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.welbetia.model.AvatarContent;
import com.welbetia.util.HttpFetcher;

/**
 * Lets image views give up the pictures they show, so the memory goes back to the thumbnail and
 * image caches, and names the hooks of ImageLoader. As a type it is a loader of pictures into
 * views (an {@link ImageLoader}), as the holders that are handed one name it.
 */
public abstract class ImageRecycler {

    /** Whether pictures fade in when they arrive. */
    public boolean fadeIn = true;
    /** Whether pictures are kept in the memory cache. */
    public boolean useMemoryCache = true;

    protected ImageRecycler() {
    }

    public abstract void setFetcher(HttpFetcher fetcher);

    public abstract void setPlaceholder(int drawableId);

    public abstract void setConfig(ThumbnailCache.ImageLoaderConfig config);

    public abstract void loadImage(String key, ImageView view);

    /** Told when ImageLoader has put a loaded picture into a view. */
    public interface LoadCallback {
        void onImageReady(ImageView imageView, AvatarContent content);
    }

    /** Puts a loaded picture into a view in place of ImageLoader's default. */
    public interface ImageBinder {
        void bind(ImageView imageView, AvatarContent imageContainer);
    }

    public static void clear(ImageView view) {
        if (view == null) {
            return;
        }
        final Drawable drawable = view.getDrawable();
        if (drawable != null) {
            drawable.setCallback(null);
        }
        view.setImageDrawable(null);
    }
}
