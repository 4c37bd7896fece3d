package com.welbetia.gallery.ui.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.welbetia.gallery.model.GalleryItem;
import com.welbetia.gallery.ui.ThumbnailLoader;
import com.welbetia.ui.adapters.MediaAdapter;
import com.welbetia.util.image.ThumbnailCache;

/**
 * View holder for the Android Gallery grid.
 */
public abstract class GalleryViewHolder<T extends GalleryItem> extends RecyclerView.ViewHolder {

    /**
     * Reference to the loader that retrieves the thumbnail image bitmap.
     */
    private ThumbnailLoader loader;

    /**
     * Cache manager.
     */
    private ThumbnailCache cache;

    /**
     * Click listener: manager for UI interactions.
     */
    protected MediaAdapter.ItemClickListener<T> listener;

    /**
     * Reference to the item associated with the view holder.
     */
    protected T item;

    public GalleryViewHolder(View itemView, ThumbnailCache cache, MediaAdapter.ItemClickListener<T> listener) {
        super(itemView);
        this.listener = listener;
        this.cache = cache;
    }

    /**
     * The item is stored before bindItem, so clicks and bindItem see the same item.
     */
    public final void bind(final T item) {
        this.item = item;
        bindItem(item);
    }

    /**
     * Binds the view holder to the model element (gallery item).
     *
     * @param item media picture
     */
    protected abstract void bindItem(final T item);

    /**
     * Loads the media thumbnail in a ImageView asynchronously.
     *
     * @param galleryItem media event an AlbumItem or MediaItem.
     * @param view        ImageView which will receive the thumbnail.
     */
    protected final void showThumbnail(final T galleryItem, final ImageView view) {
        // This compares references, not equals; an equal path held in a different String instance
        // counts as changed and reloads.
        if (view.getTag() != galleryItem.path) {
            // Clearing first keeps a recycled view from showing the previous item's thumbnail
            // while the new one loads.
            view.setImageDrawable(null);
            view.setTag(galleryItem.path);

            if (loader != null) {
                // A late result from the old task is also dropped by its isCancelled check and by
                // the tag check in the callback.
                loader.cancel(true);
            }

            loader = new ThumbnailLoader(
                    galleryItem,
                    itemView.getContext(),
                    cache,
                    new ThumbnailTransformer(this, galleryItem),
                    new ThumbnailLoadedCallback(this, view, galleryItem)
            );
            // An AsyncTask runs only once, so a new loader is built for each load; execute must be
            // called on the main thread.
            loader.execute();
        }
    }

}
