package com.welbetia.stickers.featured;

import kotlin.jvm.internal.Intrinsics;
import android.support.v7.widget.RecyclerView;

/**
 * View holder for the featured banners row.
 */
public final class FeaturedBannersViewHolder extends RecyclerView.ViewHolder {
    /*! RecyclerView position, -1 until the holder is bound. */
    int position;
    /*! Backing model for this viewholder, not valid unless position >=0 */
    FeaturedSticker category;
    /**
     * The item view itself. Each bind hands it itemViewListener and the banner row.
     */
    final FeaturedStickerItemView listener;
    final FeaturedStickerItemView.FeaturedStickerItemListener itemViewListener;

    public FeaturedBannersViewHolder(FeaturedStickerItemView mFeaturedStickerItemView, FeaturedStickerItemView.FeaturedStickerItemListener itemViewListener) {
        super(mFeaturedStickerItemView);
        Intrinsics.checkParameterIsNotNull(mFeaturedStickerItemView, "mFeaturedStickerItemView");
        Intrinsics.checkParameterIsNotNull(itemViewListener, "itemViewListener");
        this.listener = mFeaturedStickerItemView;
        this.itemViewListener = itemViewListener;
        this.position = -1;
    }
}
