/*
 * Rotates a loaded thumbnail bitmap. The rotation comes from the EXIF orientation read at the
 * item's path, and the target size from the holder's itemView width and height at the moment
 * transform runs. ThumbnailLoader calls it in the background task before wrapping the result for
 * display.
 */
package com.welbetia.gallery.ui.viewholder;

import android.graphics.Bitmap;
import android.graphics.Point;

import com.welbetia.gallery.model.GalleryItem;
import com.welbetia.gallery.ui.ThumbnailLoader;
import com.welbetia.util.image.ImageUtil;

/**
 * Applies a transformation to the provided bitmap.
 */
final class ThumbnailTransformer implements ThumbnailLoader.BitmapTransformer {

    final GalleryViewHolder viewHolder;

    final GalleryItem galleryItem;

    ThumbnailTransformer(GalleryViewHolder viewHolder, GalleryItem galleryItem) {
        this.viewHolder = viewHolder;
        this.galleryItem = galleryItem;
    }

    @Override
    public Bitmap transform(Bitmap bitmap) {
        final Point size = new Point();
        size.x = viewHolder.itemView.getWidth();
        size.y = viewHolder.itemView.getHeight();
        return ImageUtil.rotateImage(bitmap, size, ImageUtil.getExifOrientation(galleryItem.path));
    }

}
