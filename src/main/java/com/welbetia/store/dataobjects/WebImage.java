package com.welbetia.store.dataobjects;

import com.google.gson.annotations.SerializedName;

/**
 * An image with an optional link.
 */
public class WebImage {
    @SerializedName("url")
    public String url = "";
    @SerializedName("link")
    public WebStickerLink link;
}
