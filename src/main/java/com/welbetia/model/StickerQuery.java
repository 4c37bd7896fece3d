/*
 * Holds one collection id and turns it into criteria that select that collection's sticker packs.
 * The setter returns this, so calls can chain.
 */
package com.welbetia.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A query of the sticker packs of one collection.
 */
public final class StickerQuery {
    private String collectionId = "";

    public StickerQuery setCollectionId(String collectionId) {
        this.collectionId = collectionId;
        return this;
    }

    JSONObject toCriteria() {
        try {
            // The name is fixed, so put does not throw here.
            return new JSONObject().put("collectionId", collectionId);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }
}
