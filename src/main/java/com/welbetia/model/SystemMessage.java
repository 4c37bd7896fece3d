/*
 * Reads a service notice from the core's JSON into public fields. Its id serves as both the
 * primary key and the key element.
 */
package com.welbetia.model;

import com.welbetia.util.TriState;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A notice the service sends the user (list "systemMessage"), known by its id.
 */
public final class SystemMessage extends JsonRecord {
    public String id = "";
    public String content = "";
    public String title = "";
    public long timestamp;
    public boolean read;
    public TriState visible = TriState.MAYBE;

    public SystemMessage() {
    }

    SystemMessage(String id) {
        this.id = id;
    }

    @Override
    protected void readFields(JSONObject element) {
        // The id falls back to the current one, so a record made with an id keeps it. Every other
        // field resets to empty, zero or false when absent.
        id = element.optString("id", id);
        content = element.optString("content");
        title = element.optString("title");
        timestamp = element.optLong("timestamp");
        read = element.optBoolean("read");
        // Unlike read, visible becomes YES when the element has no "visible" entry, so MAYBE lasts
        // only until the first read.
        visible = element.has("visible") ? (element.optBoolean("visible") ? TriState.YES : TriState.NO) : TriState.YES;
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
