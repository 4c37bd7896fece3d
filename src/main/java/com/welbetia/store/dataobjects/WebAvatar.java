package com.welbetia.store.dataobjects;

import com.google.gson.annotations.SerializedName;

/**
 * One image standing for a sticker pack, as the store's web service lists it, at one size.
 */
public class WebAvatar {

    /**
     * The size of the image.
     */
    public enum Size {
        @SerializedName("small")
        SMALL,
        @SerializedName("middle")
        MIDDLE,
        @SerializedName("large")
        LARGE
    }

    @SerializedName("size")
    public Size size;

    @SerializedName("url")
    public String url = "";
}
