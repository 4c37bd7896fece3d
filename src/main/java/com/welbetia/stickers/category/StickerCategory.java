package com.welbetia.stickers.category;

import com.google.gson.annotations.SerializedName;

/**
 * A category of the sticker store, known by its slug.
 */
public final class StickerCategory {
    @SerializedName("slug")
    public String slug = "";
    @SerializedName("name")
    public String name = "";
}
