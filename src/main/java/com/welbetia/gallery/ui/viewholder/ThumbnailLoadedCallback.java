package com.welbetia.gallery.ui.viewholder;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.welbetia.gallery.model.GalleryItem;
import com.welbetia.gallery.ui.ThumbnailLoader;

/**
 * Thumbnail callback that monitors the items associated with the view holder,
 * this allows detecting if the thumbnail to be added to the view is not obsolete.
 */
final class ThumbnailLoadedCallback implements ThumbnailLoader.ThumbnailCallback {

    final GalleryViewHolder viewHolder;

    final ImageView imageView;

    final GalleryItem galleryItem;

    ThumbnailLoadedCallback(GalleryViewHolder viewHolder, ImageView imageView,
                            GalleryItem galleryItem) {
        this.viewHolder = viewHolder;
        this.imageView = imageView;
        this.galleryItem = galleryItem;
    }

    @Override
    public void onLoaded(Drawable thumbnail) {
        // Reference comparison with the tag set in showThumbnail; if the view has been rebound to
        // another path since, the stale thumbnail is dropped.
        if (imageView.getTag() == galleryItem.path) {
            imageView.setImageDrawable(thumbnail);
        }
    }
}
