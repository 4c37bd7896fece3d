/*
 * A horizontal row of banner images built from a FeaturedSticker. setFeaturedBanners rebuilds one
 * ImageView per banner, loads each image with Glide and reports taps to the listener given to
 * setListener.
 */
package com.welbetia.stickers.featured;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;

/**
 * The banner row of the featured list: one image per banner, side by side. Tapping a banner tells
 * the listener.
 */
public final class FeaturedStickerItemView extends LinearLayout {

    private FeaturedStickerItemListener listener;

    public FeaturedStickerItemView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
    }

    public void setListener(FeaturedStickerItemListener listener) {
        this.listener = listener;
    }

    /**
     * Each call replaces the shown banners with those of the row.
     */
    public void setFeaturedBanners(FeaturedSticker featuredSticker) {
        // Removes the previous banners so a reused row shows only the new ones.
        removeAllViews();
        for (final Banner banner : featuredSticker.banners) {
            ImageView imageView = new ImageView(getContext());
            imageView.setAdjustViewBounds(true);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setContentDescription(banner.title);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is read at tap time, so one set after the banners are built
                    // still receives taps; with none set, taps are ignored.
                    if (listener != null) {
                        listener.onBannerClicked(banner);
                    }
                }
            });
            // Width 0 with weight 1 splits the row's width equally; for example, three banners
            // each take a third.
            addView(imageView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
            Glide.with(getContext()).load(banner.imageUrl).into(imageView);
        }
    }

    public interface FeaturedStickerItemListener {
        void onBannerClicked(Banner banner);
    }
}
