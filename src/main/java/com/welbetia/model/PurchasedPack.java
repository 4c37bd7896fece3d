package com.welbetia.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A sticker pack the user has bought (list "purchasedPack"), known by its pack id.
 */
public final class PurchasedPack extends JsonRecord {
    public String packId = "";

    public PurchasedPack() {
    }

    PurchasedPack(String packId) {
        this.packId = packId;
    }

    @Override
    protected void readFields(JSONObject element) {
        packId = element.optString("packId", packId);
    }

    @Override
    public String getPrimaryKey() {
        return packId;
    }

    @Override
    protected JSONObject keyElement() throws JSONException {
        return new JSONObject().put("packId", packId);
    }
}
