/*
 * RecyclerView adapter that shows each FeaturedSticker in categories as one row, picking a banner
 * holder or a pack holder from the row's isBanner flag. getItemViewType, onCreateViewHolder and
 * onBindViewHolder must agree on that flag: the view type picks the holder class, and binding
 * casts the holder back and hands it the row and its listener. Both listeners must be non-null
 * before the first holder of their type is created. markOwnedPacks changes pack objects in place
 * and calls no notify method.
 */
package com.welbetia.stickers.featured;

import kotlin.collections.EmptyList;
import kotlin.jvm.internal.Intrinsics;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.welbetia.store.dataobjects.WebStickerPack;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

public final class FeaturedStickerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Starts as the shared empty list, so getItemCount returns 0 until a real list is assigned.
     */
    List<FeaturedSticker> categories = (List) EmptyList.INSTANCE;
    FeaturedStickerItemView.FeaturedStickerItemListener bannerListener;
    FeaturedStickerItemView2.FeaturedStickerItemListener packListener;
    private final int stickerViewType = 1;
    /**
     * Never assigned in this class, so it stays 0: banner rows use type 0 and pack rows use type
     * 1.
     */
    private int bannerViewType;

    public final void markOwnedPacks(Set<String> ownedStickerPackIds) {
        Intrinsics.checkParameterIsNotNull(ownedStickerPackIds, "ownedStickerPackIds");
        // Collect the sticker packs of all categories
        Collection<WebStickerPack> stickerPacks = new ArrayList<>();
        // Flattens every row's packs into one list. A pack that appears in several rows is visited
        // each time and gets the same result.
        for (FeaturedSticker featuredSticker : categories) {
            kotlin.collections.CollectionsKt.addAll(stickerPacks, featuredSticker.stickerPacks);
        }
        for (WebStickerPack webStickerPack : stickerPacks) {
            // Owned is true exactly when the pack id is in the set. For example, with the set {a},
            // pack a becomes owned and pack b becomes not owned.
            webStickerPack.setOwned(ownedStickerPackIds.contains(webStickerPack.getPackId()));
        }
    }

    @Override
    public final int getItemCount() {
        return this.categories.size();
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        Intrinsics.checkParameterIsNotNull(parent, "parent");
        // Any viewType other than bannerViewType, not only 1, gets a pack holder.
        if (viewType == this.bannerViewType) {
            Context context = parent.getContext();
            Intrinsics.checkExpressionValueIsNotNull(context, "parent.context");
            FeaturedStickerItemView featuredStickerItemView = new FeaturedStickerItemView(context);
            FeaturedStickerItemView.FeaturedStickerItemListener featuredStickerItemListener = this.bannerListener;
            if (featuredStickerItemListener == null) {
                // A missing bannerListener throws here instead of producing a holder with no
                // listener.
                Intrinsics.throwNpe();
            }
            viewHolder = new FeaturedBannersViewHolder(featuredStickerItemView, featuredStickerItemListener);
        } else {
            Context context = parent.getContext();
            Intrinsics.checkExpressionValueIsNotNull(context, "parent.context");
            FeaturedStickerItemView2 featuredStickerItemView2 = new FeaturedStickerItemView2(context);
            FeaturedStickerItemView2.FeaturedStickerItemListener featuredStickerItemListener = this.packListener;
            if (featuredStickerItemListener == null) {
                Intrinsics.throwNpe();
            }
            viewHolder = new FeaturedStickerViewHolder(featuredStickerItemView2, featuredStickerItemListener);
        }
        return viewHolder;
    }

    @Override
    public final int getItemViewType(int position) {
        // Example: categories [banner row, pack row] gives types 0 and 1.
        return this.categories.get(position).isBanner ? this.bannerViewType : this.stickerViewType;
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Intrinsics.checkParameterIsNotNull(holder, "holder");
        FeaturedSticker featuredSticker = this.categories.get(position);
        // The cast below relies on onCreateViewHolder having built this holder from the same
        // isBanner value that getItemViewType reported.
        if (featuredSticker.isBanner) {
            FeaturedBannersViewHolder featuredBannersViewHolder = (FeaturedBannersViewHolder) holder;
            Intrinsics.checkParameterIsNotNull(featuredSticker, "featuredSticker");
            com.google.common.base.Preconditions.checkNotNull(featuredSticker);
            com.google.common.base.Preconditions.checkArgument(position >= 0);
            // A position of 0 or more marks the holder as bound, which is the condition under
            // which its category field is valid.
            featuredBannersViewHolder.position = position;
            featuredBannersViewHolder.category = featuredSticker;
            featuredBannersViewHolder.listener.setListener(featuredBannersViewHolder.itemViewListener);
            featuredBannersViewHolder.listener.setFeaturedBanners(featuredSticker);
            return;
        }
        FeaturedStickerViewHolder featuredStickerViewHolder = (FeaturedStickerViewHolder) holder;
        Intrinsics.checkParameterIsNotNull(featuredSticker, "featuredSticker");
        com.google.common.base.Preconditions.checkNotNull(featuredSticker);
        com.google.common.base.Preconditions.checkArgument(position >= 0);
        featuredStickerViewHolder.position = position;
        featuredStickerViewHolder.item = featuredSticker;
        featuredStickerViewHolder.featuredStickerItemView.setListener(featuredStickerViewHolder.itemViewListener);
        featuredStickerViewHolder.featuredStickerItemView.setStickerCategory(featuredSticker);
    }
}
