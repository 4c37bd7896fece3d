/*
 * Shows a flat list of GalleryItems, choosing an album row or a media row from each item's runtime
 * class. setItems copies the given list into the adapter's own list and redraws every row; a null
 * list leaves it empty. Every holder gets the same click listener and thumbnail cache, and binding
 * passes it the item at its position.
 */
package com.welbetia.ui.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.zennonix.app.R;
import com.welbetia.gallery.model.GalleryItem;
import com.welbetia.gallery.ui.viewholder.AlbumViewHolder;
import com.welbetia.gallery.ui.viewholder.GalleryViewHolder;
import com.welbetia.gallery.ui.viewholder.MediaViewHolder;
import com.welbetia.util.image.ThumbnailCache;

import java.util.ArrayList;
import java.util.List;

/**
 * Gallery grid: albums (AlbumViewHolder) or the pictures and videos of one album
 * (MediaViewHolder), with their thumbnails from the shared cache.
 */
public class MediaAdapter extends RecyclerView.Adapter<GalleryViewHolder> {
    private static final int TYPE_ALBUM = 1;
    private static final int TYPE_MEDIA = 2;

    public interface ItemClickListener<T extends GalleryItem> {
        void onItemClick(T item);
    }

    /**
     * A raw type, so one listener receives clicks from both album and media rows.
     */
    private final ItemClickListener listener;
    private final ThumbnailCache cache;
    private final List<GalleryItem> items = new ArrayList<>();

    public MediaAdapter(ItemClickListener listener, ThumbnailCache cache) {
        this.listener = listener;
        this.cache = cache;
    }

    public final void setItems(List<? extends GalleryItem> newItems) {
        // The items are copied rather than kept, so later changes to the caller's list reach the
        // adapter only through another setItems call.
        items.clear();
        if (newItems != null) {
            items.addAll(newItems);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // Any item that is not an AlbumItem becomes a media row, whatever its subclass.
        return items.get(position) instanceof GalleryItem.AlbumItem ? TYPE_ALBUM : TYPE_MEDIA;
    }

    @Override
    public long getItemId(int position) {
        // Item ids come from each GalleryItem's id field.
        return items.get(position).id;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public GalleryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == TYPE_ALBUM) {
            return new AlbumViewHolder(inflater.inflate(R.layout.gallery_album_item, parent, false), listener, cache);
        }
        return new MediaViewHolder(inflater.inflate(R.layout.gallery_media_item, parent, false), listener, cache);
    }

    @Override
    public void onBindViewHolder(GalleryViewHolder holder, int position) {
        holder.bind(items.get(position));
    }
}
