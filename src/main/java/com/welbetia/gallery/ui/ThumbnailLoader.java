package com.welbetia.gallery.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.provider.MediaStore;

import com.zennonix.app.AppLogger;
import com.welbetia.model.AvatarContent;
import com.welbetia.gallery.model.GalleryItem;
import com.welbetia.util.image.ImageUtil;
import com.welbetia.util.image.ThumbnailCache;

import java.util.ConcurrentModificationException;

/**
 * Asynchronously load the thumbnails
 */
public class ThumbnailLoader extends AsyncTask<Void, Integer, AvatarContent> {

    /**
     * Callback triggered when the thumbnail has been loaded.
     */
    public interface ThumbnailCallback {

        void onLoaded(Drawable thumbnail);

    }

    /**
     * Allows to modify the loaded bitmap before the view receives it
     */
    public interface BitmapTransformer {

        /**
         * Called to allow a modification to the bitmap before it is
         * displayed.
         *
         * @param bitmap The media item's bitmap
         * @return a resulting transformation of the provided bitmap
         */
        Bitmap transform(Bitmap bitmap);

    }

    /**
     * Current context.
     */
    private Context context;

    /**
     * Cache manager.
     */
    private ThumbnailCache cache;

    /**
     * Transformer that allows the bitmap to be modified before it is
     * passed to the calling component.
     */
    private BitmapTransformer transformer;

    /**
     * Element associated with the thumbnail to load.
     */
    private final GalleryItem item;

    /**
     * Callback triggered when the thumbnail is ready.
     */
    private ThumbnailCallback callback;

    /**
     * cache and transformer may be null and are checked before use; callback is not checked and
     * must be non-null whenever a drawable is delivered.
     */
    public ThumbnailLoader(GalleryItem item, Context context, ThumbnailCache cache, BitmapTransformer transformer, ThumbnailCallback callback) {
        this.item = item;
        this.context = context;
        this.transformer = transformer;
        this.callback = callback;
        this.cache = cache;
    }

    @Override
    protected AvatarContent doInBackground(Void[] params) {
        return loadThumbnail();
    }

    @Override
    protected void onPostExecute(final AvatarContent thumbnail) {
        // A result that arrives after cancel is dropped, even though it was already written to the
        // cache in the background.
        if (thumbnail != null && !isCancelled()) {
            BitmapDrawable drawable = thumbnail.getDrawable();
            if (drawable != null) {
                callback.onLoaded(drawable);
            }
        }
    }

    /**
     * Returns the cached thumbnail, or loads it from the media store and caches it.
     *
     * @return the thumbnail; null if none could be loaded
     */
    private AvatarContent loadThumbnail() {
        // Cancelled before starting: return null without reading or writing the cache.
        if (isCancelled()) {
            AppLogger.logInfo("GalleryThumbnailLoader: doInBackground: CANCELLED before started");
            return null;
        }

        AvatarContent loadedThumbnail = null;
        if (cache != null) {
            // The cache is keyed by path, not by media id.
            loadedThumbnail = cache.get(item.path);
            if (loadedThumbnail != null) {
                return loadedThumbnail;
            }
        }

        // Load the thumbnail from the MediaStore
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // A sample size of 2 decodes at half width and height, a quarter of the pixels; for
            // example 512x384 becomes 256x192.
            options.inSampleSize = 2;
            if (ImageUtil.isArgb4444Enabled()) {
                // This will allocate 2 bytes per pixel instead of 4, and set dithering on to compensate
                options.inPreferredConfig = Bitmap.Config.ARGB_4444;
                options.inDither = true;
            }

            // Cancelled after the cache miss: returns null and skips the cache write below.
            if (isCancelled()) {
                AppLogger.logWarning("GalleryThumbnailLoader: doInBackground: CANCELLED after start but before thumbnail processing");
                return loadedThumbnail;
            }

            try {
                Bitmap thumbnail = null;

                // Thumbnail requests to the MediaStore are serialized
                synchronized (ThumbnailLoader.class) {
                    // Any type other than image, including unknown ones, goes through the video
                    // thumbnail call.
                    if (item.mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE) {
                        thumbnail = MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), item.id, MediaStore.Images.Thumbnails.MINI_KIND, options);
                    } else {
                        thumbnail = MediaStore.Video.Thumbnails.getThumbnail(context.getContentResolver(), item.id, MediaStore.Video.Thumbnails.MINI_KIND, options);
                    }
                }

                // A null thumbnail leaves loadedThumbnail null, and that null still reaches
                // cache.put below.
                if (thumbnail != null) {
                    Bitmap transformedBitmap = thumbnail;
                    if (transformer != null) {
                        // The transformer runs on the background thread, outside the MediaStore
                        // lock.
                        transformedBitmap = transformer.transform(thumbnail);
                    }
                    loadedThumbnail = new AvatarContent(context.getResources(), transformedBitmap);
                } else {
                    AppLogger.logWarning("Picker could not get thumbnail");
                }
            } catch (NullPointerException ex) {
                // These failures are logged only; the result stays null.
                AppLogger.logWarning("MediaStore cannot create thumbnail");
            } catch (IllegalArgumentException ex) {
                AppLogger.logWarning("MediaStore cannot create thumbnail");
            } catch (ConcurrentModificationException ex) {
                AppLogger.logWarning("GalleryThumbnailLoader tried to access thumbnail while MediaStore was still creating it");
            }
        } catch (OutOfMemoryError error) {
            // OutOfMemoryError is caught so the task still completes; every failure path then
            // calls put with null, and what that does is up to ThumbnailCache.
            AppLogger.logError("run out of memory fetching thumbnail for " + item.id, new Object[0]);
        }
        AppLogger.logVerbose("GalleryThumbnailLoader: doInBackground: Done path : " + item.path);
        if (cache != null) {
            cache.put(item.path, loadedThumbnail);
        }

        return loadedThumbnail;
    }

}
