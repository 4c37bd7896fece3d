package com.welbetia.calendar;

import com.welbetia.model.JsonRecord;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A comment on a group picture, known by its id. A like is a comment with isLike set and no text
 * to show; timestamp is in seconds since the epoch.
 */
public final class GroupComment extends JsonRecord {
    public String id = "";
    public String pictureUri = "";
    public String contactUri = "";
    public String message = "";
    public String text = "";
    public boolean isLike;
    public long timestamp;

    public GroupComment() {
    }

    GroupComment(String id) {
        this.id = id;
    }

    @Override
    protected void readFields(JSONObject element) {
        id = element.optString("id", id);
        pictureUri = element.optString("pictureUri");
        contactUri = element.optString("contactUri");
        message = element.optString("message");
        text = message;
        isLike = element.optBoolean("isLike");
        timestamp = element.optLong("timestamp");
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
