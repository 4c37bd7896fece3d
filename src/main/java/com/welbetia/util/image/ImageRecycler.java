package com.welbetia.util.image;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.welbetia.model.AvatarContent;

/**
 * Lets image views give up the pictures they show, so the memory goes back to the thumbnail and
 * image caches, and names the hooks of ImageLoader.
 */
public final class ImageRecycler {
    private ImageRecycler() {
    }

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
