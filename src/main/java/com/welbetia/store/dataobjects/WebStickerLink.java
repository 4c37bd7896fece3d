package com.welbetia.store.dataobjects;

import com.google.gson.annotations.SerializedName;

/**
 * A promotion link shown with a sticker: its text and its target.
 */
public class WebStickerLink {
    @SerializedName("text")
    public String text = "";
    @SerializedName("url")
    public String url = "";
}
