package com.welbetia.store.dataobjects;

import com.google.gson.annotations.SerializedName;

/**
 * Details of an app or subscription from the store's web service.
 */
public class WebAppDetails extends ServiceDetails {
    @SerializedName("name")
    public String name = "";
    @SerializedName("description")
    public String description = "";
    @SerializedName("iconUrl")
    public String iconUrl = "";
    /**
     * In-app billing SKU of a subscription.
     */
    @SerializedName("sku")
    public String sku = "";
    @SerializedName("price")
    public String price = "";

    /**
     * Page of the sticker club, for the sticker club subscription.
     */
    @SerializedName("stickerClubUrl")
    public String stickerClubUrl = "";

    public String getStickerClubUrl() {
        return stickerClubUrl;
    }
}
