package com.welbetia.store.dataobjects;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Everything the store's web service tells about one sticker pack: its stickers, artist, store SKU
 * and licence.
 */
public class WebStickerPackDetails extends WebStickerPack {

    @SerializedName("description")
    public String description = "";

    /**
     * In-app billing SKU of the pack.
     */
    @SerializedName("sku")
    public String sku = "";

    /**
     * Short licence code of the pack.
     */
    @SerializedName("license")
    public String license = "";

    @SerializedName("carrierProductId")
    public String carrierProductId = "";

    @SerializedName("backgroundImageUrl")
    public String backgroundImageUrl = "";

    @SerializedName("artist")
    public WebArtist artist;

    @SerializedName("stickers")
    public List<WebSticker> stickers = new ArrayList<>();

    /**
     * Apps (subscriptions) that give the pack.
     */
    @SerializedName("subscriptionAppIds")
    public List<String> subscriptionAppIds = new ArrayList<>();

    /**
     * True if the pack is only had through a subscription.
     */
    public boolean isSubscriptionOnly() {
        return "SUBSCRIPTION".equals(priceType);
    }
}
