package com.welbetia.store.dataobjects;

import com.google.gson.annotations.SerializedName;

/**
 * Details of an app or subscription from the store's web service.
 */
public class WebAppDetails extends ServiceDetails {
    @SerializedName("name")
    public String name = "";
    /**
     * Page of the sticker club, for the sticker club subscription.
     */
    @SerializedName("stickerClubUrl")
    public String stickerClubUrl = "";

    public String getStickerClubUrl() {
        return stickerClubUrl;
    }
}
