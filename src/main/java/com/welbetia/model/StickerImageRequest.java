package com.welbetia.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Which sticker's images to read from the store.
 */
public final class StickerImageRequest {
    private String stickerId = "";

    public void setStickerId(String stickerId) {
        this.stickerId = stickerId == null ? "" : stickerId;
    }

    public String getStickerId() {
        return stickerId;
    }

    /**
     * The values the images must have.
     */
    JSONObject toCriteria() {
        JSONObject criteria = new JSONObject();
        try {
            criteria.put("stickerId", stickerId);
        } catch (JSONException e) {
            // a fixed name never fails
        }
        return criteria;
    }
}
