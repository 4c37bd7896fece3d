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

    public abstract void load(String key, ImageView view);

    /** Told when ImageLoader has put a loaded picture into a view. */
    public interface LoadCallback {
        void onImageReady(ImageView imageView, AvatarContent content);
    }

    /** Puts a loaded picture into a view in place of ImageLoader's default. */
    public interface ImageBinder {
        void bind(ImageView imageView, AvatarContent imageContainer);
    }

    /** The view stops showing its picture; a view that is recycled in a list shows nothing. */
    public static void recycle(ImageView view) {
        clear(view);
    }

    /** Same as recycle, for views that are going away. */
    public static void release(ImageView view) {
        clear(view);
    }

    /** A picture still to come is not wanted any more: the view is emptied. */
    public static void cancelLoad(ImageView view) {
        clear(view);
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
