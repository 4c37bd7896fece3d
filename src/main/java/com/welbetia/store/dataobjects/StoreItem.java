package com.welbetia.store.dataobjects;

import com.google.gson.annotations.SerializedName;

/**
 * An item the store lists (a sticker pack, an app, a subscription), known by its id.
 */
public class StoreItem {

    @SerializedName("id")
    public String id = "";

    @SerializedName("name")
    public String name = "";

    @SerializedName("imageUrl")
    public String imageUrl = "";

    public String getId() {
        return id;
    }
}
