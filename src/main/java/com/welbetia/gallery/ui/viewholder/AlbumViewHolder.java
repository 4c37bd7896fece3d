/*
 * Shows one album row. bindItem casts the item to AlbumItem and fills in its name, its media
 * count, a formatted selected-count label and its thumbnail. A click on the root item passes the
 * holder's current item to the listener. The constructor hands the cache and listener to
 * GalleryViewHolder and then binds the views with ButterKnife, which must happen before bindItem
 * touches them.
 */
package com.welbetia.gallery.ui.viewholder;

import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.zennonix.app.Alaska;
import com.zennonix.app.R;
import com.welbetia.gallery.model.GalleryItem;
import com.welbetia.ui.SquaredImageView;
import com.welbetia.ui.adapters.MediaAdapter;
import com.welbetia.util.image.ThumbnailCache;

/**
 * View holder for a gallery album.
 */
public class AlbumViewHolder extends GalleryViewHolder {

    /**
     * Reference to the album's thumbnail.
     */
    @BindView(R.id.thumbnail)
    SquaredImageView thumbnail;

    /**
     * Display the number of selected items in the album.
     */
    @BindView(R.id.album_selected)
    TextView albumSelected;

    /**
     * Display the number of items in the album.
     */
    @BindView(R.id.album_counter)
    TextView albumCounter;

    /**
     * Name of the album.
     */
    @BindView(R.id.album_name)
    TextView albumName;

    @Override
    public final void bindItem(final GalleryItem item) {
        GalleryItem.AlbumItem albumItem = (GalleryItem.AlbumItem) item;
        albumName.setText(albumItem.name);
        albumCounter.setText(String.valueOf(albumItem.mediaItems.size()));
        albumSelected.setText(Alaska.getInstance().getString(R.string.select_pictures_in_album, albumItem.selectedCount));
        // The label is hidden when selectedCount is zero or negative: 0 gives GONE, while 3 gives
        // VISIBLE with the formatted string for 3.
        albumSelected.setVisibility(albumItem.selectedCount <= 0? View.GONE : View.VISIBLE);
        showThumbnail(albumItem, thumbnail);
    }

    @OnClick(R.id.gallery_root_item)
    public void onAlbumClick(View v) {
        // item is the value GalleryViewHolder.bind stored before calling bindItem; with no
        // listener set, the click is ignored.
        if (listener != null) {
            listener.onItemClick(item);
        }
    }

    public AlbumViewHolder(View itemView, MediaAdapter.ItemClickListener listener,
                           ThumbnailCache cache) {
        super(itemView, cache, listener);
        ButterKnife.bind(this, itemView);
    }

}
