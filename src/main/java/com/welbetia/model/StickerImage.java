package com.welbetia.model;

import com.welbetia.util.TriState;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One image of a sticker, in one size (list "stickerImage"), known by its id.
 */
public final class StickerImage extends JsonRecord {
    public String id = "";
    public String stickerId = "";
    public String imagePath = "";
    /**
     * The picture's size and its place among the sticker's pictures, as the core sends them:
     * numbers as text.
     */
    public String size = "0";
    public String order = "0";
    public String url = "";

    public StickerImage() {
    }

    StickerImage(String id) {
        this.id = id;
    }

    @Override
    public void parse(JSONObject element) {
        super.parse(element);
    }

    @Override
    public void notifyObservers() {
        super.notifyObservers();
    }

    @Override
    protected void readFields(JSONObject element) {
        id = element.optString("id", id);
        stickerId = element.optString("stickerId");
        url = element.optString("imageUrl");
        imagePath = element.optString("imagePath");
        size = element.optString("size", "0");
        order = element.optString("order", "0");
    }

    @Override
    public String getPrimaryKey() {
        return id;
    }

    @Override
    protected JSONObject keyElement() throws JSONException {
        return new JSONObject().put("id", id);
    }
}
