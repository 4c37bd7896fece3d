/*
 * Decodes an image path in the background through the base task, then caches the result under key
 * and publishes it to target instead of the base callback. The holder links the task to its view:
 * its task reference supplies the out-of-memory flag and its view gets the scale type.
 */
package com.welbetia.ads;

import android.content.Context;
import android.widget.ImageView;

import com.zennonix.app.AppLogger;
import com.welbetia.ui.ObservingImageView;
import com.welbetia.util.ObservableValue;
import com.welbetia.util.image.ThumbnailCache;
import com.welbetia.model.AvatarContent;

public final class ImageHolderLoadTask extends ImageLoadTask {
    final ThumbnailCache cache;
    final ObservableValue<AvatarContent> target;
    final ImageHolder holder;
    final String key;

    @Override
    protected final void onCancelled(Object o) {
        // A cancelled decode is still cached under key so a later load can reuse it, but it is
        // never published to target.
        AvatarContent outBitmap = (AvatarContent)o;
        if (cache != null && outBitmap != null) {
            cache.put(key, outBitmap);
        }
    }

    @Override
    protected final void onPostExecute(Object o) {
        deliverResult((AvatarContent)o);
    }

    @Override
    protected final void deliverResult(final AvatarContent avatar) {
        // An out-of-memory error occurred while decoding, clear the cache
        if (holder.loadTask != null && holder.loadTask.get() != null && holder.loadTask.get().oomOccurred && cache != null) {
            AppLogger.logInfo(ImageHolder.LOG_TAG + "Hit OOM error");
            // The flag comes from the task the holder currently refers to, which need not be this
            // one; on this path the decoded image is neither cached nor shown.
            cache.evictAll();
        } else {
            // A null result from a failed decode is dropped, leaving the cache and target
            // untouched.
            if (avatar != null) {
                if (cache != null) {
                    cache.put(key, avatar);
                }
                target.set(avatar);

                // set scale type
                if (holder.imageView != null && holder.imageView.get() != null) {
                    holder.imageView.get().setScaleType(ImageView.ScaleType.FIT_CENTER);
                }
            }
        }
    }

    public ImageHolderLoadTask(ImageHolder holder, Context context, ObservableValue<AvatarContent> callbackValue,
    ThumbnailCache cache, String key, ObservableValue<AvatarContent> target) {
        super(context, callbackValue);
        this.holder = holder;
        this.cache = cache;
        this.key = key;
        this.target = target;
    }
}
