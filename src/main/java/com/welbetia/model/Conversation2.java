package com.welbetia.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The state of a timed (ephemeral) message's content (list "ephemeralMetaData"), known by its id:
 * how long it may be viewed and whether it has been viewed or has expired.
 */
public final class Conversation2 extends JsonRecord {
    public String id = "";
    public int durationSeconds;
    public boolean read;
    public boolean expired;
    /**
     * Whether the sender is told when the receiver takes a screenshot.
     */
    public boolean screenshotAlert;

    public Conversation2() {
    }

    Conversation2(String id) {
        this.id = id;
    }

    @Override
    protected void readFields(JSONObject element) {
        id = element.optString("id", id);
        durationSeconds = element.optInt("durationSeconds");
        read = element.optBoolean("read");
        expired = element.optBoolean("expired");
        screenshotAlert = element.optBoolean("screenshotAlert");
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
