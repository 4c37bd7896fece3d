package com.welbetia.store.dataobjects;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * One sticker of a pack.
 */
public class WebSticker {
    @SerializedName("id")
    public String id = "";
    @SerializedName("imageUrl")
    public String imageUrl = "";
    @SerializedName("thumbnailUrl")
    public String thumbnailUrl = "";
    @SerializedName("hidden")
    public boolean hidden;
    /**
     * Larger images of the sticker; the first one may carry a promotion link.
     */
    @SerializedName("images")
    public List<WebImage> images = new ArrayList<>();
}
