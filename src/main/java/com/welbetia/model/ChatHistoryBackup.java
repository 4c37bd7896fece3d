package com.welbetia.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A backup of the user's chat history the core holds (list "chatHistoryBackup"), known by its id.
 */
public final class ChatHistoryBackup extends JsonRecord {
    public String id = "";

    public ChatHistoryBackup() {
    }

    ChatHistoryBackup(String id) {
        this.id = id;
    }

    @Override
    protected void readFields(JSONObject element) {
        id = element.optString("id", id);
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
