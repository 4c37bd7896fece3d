/*
 * Item holder for the horizontal group-pictures strip. createView builds a square
 * ObservingImageView sized from the activity's pictureSize with center-crop scaling. bind fills
 * that view with a GroupConversation's image through the activity's image loader and attaches a
 * click listener, and recycle clears the drawable. createView must run before bind, because bind
 * does nothing while picture is null.
 */
package com.welbetia.ui.activities;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.welbetia.async.TaskException;
import com.welbetia.calendar.GroupConversation;
import com.welbetia.ui.ObservingImageView;
import com.welbetia.ui.adapters.BindableItem;
import com.welbetia.util.image.ImageUtil;

final class PictureViewHolder implements BindableItem {
    public ObservingImageView picture;
    final ViewGroupProfileActivity.GroupPicturesAdapter adapter;

    PictureViewHolder(ViewGroupProfileActivity.GroupPicturesAdapter adapter) {
        this.adapter = adapter;
    }

    public final void bind(Object data, int position) throws TaskException {
        GroupConversation conversation = (GroupConversation) data;
        if (picture != null) {
            String imageData;
            // Prefers the local media file when it exists on disk and falls back to the thumbnail
            // URL. A null or empty result leaves the view unloaded and without a new click
            // listener.
            if (ImageUtil.fileExists(conversation.mediaPath)) {
                imageData = conversation.mediaPath;
            } else {
                imageData = conversation.thumbnailUrl;
            }
            if (imageData != null && !imageData.isEmpty()) {
                adapter.activity.imageFetcher.loadImage(imageData, picture);
                picture.setOnClickListener(new PictureClickListener(this, conversation));
            }
        }
    }

    public final View createView(LayoutInflater inflater, ViewGroup parent) {
        picture = new ObservingImageView(parent.getContext());
        // Width and height are both pictureSize, which gives the square tiles the strip's height
        // is computed from.
        picture.setLayoutParams(new LinearLayout.LayoutParams(adapter.activity.pictureSize, adapter.activity.pictureSize));
        picture.setScaleType(ImageView.ScaleType.CENTER_CROP);
        return picture;
    }

    public final void recycle() {
        picture.setImageDrawable(null);
    }
}
