package com.welbetia.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A category a new channel can be filed under (list "channelCategory"), known by its id.
 */
public final class ChannelCategory extends JsonRecord {
    public int id;
    public String name = "";

    public ChannelCategory() {
    }

    ChannelCategory(int id) {
        this.id = id;
    }

    @Override
    protected void readFields(JSONObject element) {
        id = element.optInt("id", id);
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
