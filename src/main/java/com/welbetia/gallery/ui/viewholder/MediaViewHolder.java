package com.welbetia.gallery.ui.viewholder;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.zennonix.app.R;
import com.welbetia.gallery.model.GalleryItem;
import com.welbetia.ui.SquaredImageView;
import com.welbetia.ui.adapters.MediaAdapter;
import com.welbetia.util.image.ThumbnailCache;

/**
 * View holder for a gallery media item.
 */
public class MediaViewHolder extends GalleryViewHolder {

    /**
     * Reference to the item's thumbnail.
     */
    @BindView(R.id.thumbnail)
    SquaredImageView thumbnail;

    /**
     * Reference to an icon displayed to identify per-item the type of content
     * (ex: image vs video).
     */
    @BindView(R.id.image_video_type)
    ImageView iconVideoType;

    /**
     * Reference to the overlay.
     */
    @BindView(R.id.image_entry_overlay)
    View overlay;

    /**
     * Reference to a checkbox that indicates if the item is selected or not.
     */
    @BindView(R.id.image_checkbox)
    CheckBox checkBox;

    @Override
    public final void bindItem(final GalleryItem galleryItem) {
        // Assumes this holder only receives MediaItem; any other subtype throws
        // ClassCastException.
        GalleryItem.MediaItem item = (GalleryItem.MediaItem) galleryItem;
        checkBox.setChecked(item.selected);
        // The overlay follows the same selected flag as the checkbox.
        overlay.setVisibility(item.selected ? View.VISIBLE : View.GONE);
        // The type icon is shown only for videos.
        iconVideoType.setVisibility(item.isVideo() ? View.VISIBLE : View.GONE);
        showThumbnail(item, thumbnail);
    }

    public MediaViewHolder(View itemView, MediaAdapter.ItemClickListener listener,
                           ThumbnailCache cache) {
        super(itemView, cache, listener);
        // The bound views are null until this call, so bindItem must not run before construction
        // finishes.
        ButterKnife.bind(this, itemView);
    }

    @OnClick(R.id.gallery_root_item)
    public void onMediaClick(View v) {
        if (listener != null) {
            // Passes the item from the last bind call, not anything taken from the clicked view.
            listener.onItemClick(item);
        }
    }

}
