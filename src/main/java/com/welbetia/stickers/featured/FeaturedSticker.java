/*
 * Value object for one row of the featured list, holding a category slug, a display name, sticker
 * packs, banners, a new-pack flag and an isBanner flag that the adapter uses to pick the row's
 * view. Equality, hashing and the string form cover all six fields, so two rows with equal lists
 * and strings compare equal. Callers use the public bitmask constructor or the no-argument one,
 * and both route into the private constructor that rejects nulls.
 */
package com.welbetia.stickers.featured;

import kotlin.collections.EmptyList;
import kotlin.jvm.internal.Intrinsics;
import com.welbetia.store.dataobjects.WebStickerPack;

import java.util.List;

public final class FeaturedSticker {

    final boolean isBanner;
    final boolean isNewStickerPack;
    final String name;
    final String categorySlug;
    final List<Banner> banners;
    final List<WebStickerPack> stickerPacks;

    private FeaturedSticker(List<? extends WebStickerPack> stickerPacks, String categorySlug, boolean isNewStickerPack, boolean isBanner, List<Banner> banners, String name) {
        Intrinsics.checkParameterIsNotNull(stickerPacks, "stickerPacks");
        Intrinsics.checkParameterIsNotNull(categorySlug, "categorySlug");
        Intrinsics.checkParameterIsNotNull(banners, "banners");
        Intrinsics.checkParameterIsNotNull(name, "name");
        // Unchecked cast that keeps the caller's list as passed, without a copy, so later changes
        // to that list show up here.
        this.stickerPacks = (List<WebStickerPack>) stickerPacks;
        this.categorySlug = categorySlug;
        this.isNewStickerPack = isNewStickerPack;
        this.isBanner = isBanner;
        this.banners = banners;
        this.name = name;
    }

    // Each set bit of defaults replaces the matching argument with its default value
    public FeaturedSticker(List stickerPacks, String categorySlug, boolean isNewStickerPack, boolean isBanner, List banners, String name, int defaults) {
        // Bits follow parameter order: 1 stickerPacks, 2 categorySlug, 4 isNewStickerPack, 8
        // isBanner, 16 banners, 32 name. For example, defaults = 17 (1 + 16) replaces both lists
        // with the empty list and keeps the other four arguments. A null argument whose bit is
        // clear reaches the null checks and throws.
        this((defaults & 1) != 0 ? (List) EmptyList.INSTANCE : stickerPacks, (defaults & 2) != 0 ? "" : categorySlug, (defaults & 4) != 0 ? false : isNewStickerPack, (defaults & 8) != 0 ? false : isBanner, (defaults & 16) != 0 ? (List) EmptyList.INSTANCE : banners, (defaults & 32) != 0 ? "" : name);
    }

    public FeaturedSticker() {
        // 63 sets all six bits, so none of the null arguments is used and the row gets empty
        // lists, empty strings and both flags false.
        this(null, null, false, false, null, null, 63);
    }

    @Override
    public final boolean equals(Object obj) {
        if (this != obj) {
            if (!(obj instanceof FeaturedSticker)) {
                return false;
            }
            FeaturedSticker featuredSticker = (FeaturedSticker) obj;
            if (!Intrinsics.areEqual(this.stickerPacks, featuredSticker.stickerPacks) || !Intrinsics.areEqual(this.categorySlug, featuredSticker.categorySlug) || this.isNewStickerPack != featuredSticker.isNewStickerPack || this.isBanner != featuredSticker.isBanner || !Intrinsics.areEqual(this.banners, featuredSticker.banners) || !Intrinsics.areEqual(this.name, featuredSticker.name)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public final int hashCode() {
        List<WebStickerPack> stickerPacks = this.stickerPacks;
        int result = stickerPacks != null ? stickerPacks.hashCode() : 0;
        String categorySlug = this.categorySlug;
        result = result * 31 + (categorySlug != null ? categorySlug.hashCode() : 0);
        result = result * 31 + (this.isNewStickerPack ? 1 : 0);
        result = result * 31 + (this.isBanner ? 1 : 0);
        List<Banner> banners = this.banners;
        result = result * 31 + (banners != null ? banners.hashCode() : 0);
        String name = this.name;
        return result * 31 + (name != null ? name.hashCode() : 0);
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("FeaturedSticker(stickerPacks=");
        sb.append(this.stickerPacks);
        sb.append(", categorySlug=");
        sb.append(this.categorySlug);
        sb.append(", isNewStickerPack=");
        sb.append(this.isNewStickerPack);
        sb.append(", isBanner=");
        sb.append(this.isBanner);
        sb.append(", banners=");
        sb.append(this.banners);
        sb.append(", name=");
        sb.append(this.name);
        sb.append(")");
        return sb.toString();
    }
}
