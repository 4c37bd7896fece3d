package com.welbetia.util.image;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.welbetia.model.AvatarContent;
import com.welbetia.ui.ObservingImageView;

/**
 * An {@link ImageLoader} under the name some callers give it, with the helpers that free the
 * picture of a view that goes out of use.
 */
public class ImageRecycler extends ImageLoader {

    /** Told when a loader showed a picture in a view. */
    public interface LoadCallback {
        void onImageReady(ImageView imageView, AvatarContent content);
    }

    public ImageRecycler(Context context, int size) {
        super(context, size);
    }

    /** Empties view: an observing view stops watching its picture, any other drops it. */
    public static void recycle(ImageView view) {
        if (view == null) {
            return;
        }
        if (view instanceof ObservingImageView) {
            ((ObservingImageView) view).clear();
        } else {
            Drawable drawable = view.getDrawable();
            view.setImageDrawable(null);
            if (drawable instanceof BitmapDrawable) {
                drawable.setCallback(null);
            }
        }
    }

    public static void clear(ImageView view) {
        recycle(view);
    }

    public static void release(ImageView view) {
        recycle(view);
    }

    public static void cancelLoad(ImageView view) {
        recycle(view);
    }
}
