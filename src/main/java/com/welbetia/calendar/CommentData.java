package com.welbetia.calendar;

import com.welbetia.model.JsonRecord;
import com.welbetia.util.TriState;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A comment on a group list, known by its id. state is NO once the comment was deleted;
 * timestamp is in seconds since the epoch.
 */
public final class CommentData extends JsonRecord {
    public String id = "";
    public String listUri = "";
    public String senderUri = "";
    public String message = "";
    public String text = "";
    public long timestamp;
    public TriState state = TriState.MAYBE;

    public CommentData() {
    }

    CommentData(String id) {
        this.id = id;
    }

    @Override
    protected void readFields(JSONObject element) {
        id = element.optString("id", id);
        listUri = element.optString("listUri");
        senderUri = element.optString("senderUri");
        message = element.optString("message");
        text = message;
        timestamp = element.optLong("timestamp");
        state = element.optBoolean("deleted") ? TriState.NO : TriState.YES;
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
