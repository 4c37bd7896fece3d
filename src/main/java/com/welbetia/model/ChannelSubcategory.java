/*
 * Holds one subcategory read from JSON: a numeric id, the id of its category and a name. The id
 * serves both as the store key, written as decimal text, and as the key element.
 */
package com.welbetia.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A subcategory of a channel category (list "channelSubcategory"), known by its id.
 */
public final class ChannelSubcategory extends JsonRecord {
    public int id;
    public int categoryId;
    public String name = "";

    public ChannelSubcategory() {
    }

    ChannelSubcategory(int id) {
        this.id = id;
    }

    @Override
    protected void readFields(JSONObject element) {
        // A missing id keeps the one given at construction, while a missing categoryId reads as 0
        // and a missing name as blank.
        id = element.optInt("id", id);
        categoryId = element.optInt("categoryId");
        name = element.optString("name");
    }

    @Override
    public String getPrimaryKey() {
        return String.valueOf(id);
    }

    @Override
    protected JSONObject keyElement() throws JSONException {
        return new JSONObject().put("id", id);
    }
}
