/*
 * Holds the per-row references for a RecyclerView list of featured stickers: the item view passed
 * to the base class, that view's listener, and the bound item and position.
 */
package com.welbetia.stickers.featured;

import android.support.v7.widget.RecyclerView;
import kotlin.jvm.internal.Intrinsics;

public final class FeaturedStickerViewHolder extends RecyclerView.ViewHolder {
    FeaturedSticker item;
    final FeaturedStickerItemView2 featuredStickerItemView;
    final FeaturedStickerItemView2.FeaturedStickerItemListener itemViewListener;
    /**
     * Starts at -1, so a holder that was never assigned a position carries no valid index. item
     * likewise stays null until assigned.
     */
    int position;

    public FeaturedStickerViewHolder(FeaturedStickerItemView2 featuredStickerItemView2, FeaturedStickerItemView2.FeaturedStickerItemListener featuredStickerItemListener) {
        super(featuredStickerItemView2);
        Intrinsics.checkParameterIsNotNull(featuredStickerItemView2, "mFeaturedStickerItemView");
        Intrinsics.checkParameterIsNotNull(featuredStickerItemListener, "itemViewListener");
        this.featuredStickerItemView = featuredStickerItemView2;
        this.itemViewListener = featuredStickerItemListener;
        this.position = -1;
    }
}
