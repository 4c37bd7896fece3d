package com.welbetia.calendar;

import com.welbetia.model.JsonRecord;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A chat of a group (list "groupConversation"), known by its uri.
 */
public final class ContactRecord extends JsonRecord {

    /**
     * How long a group chat keeps its history.
     */
    public enum HistoryDuration {
        _1Day,
        _2Days,
        _3Days,
        _1Week,
        _2Weeks,
        _3Weeks,
        _1Month,
        Forever
    }

    public String uri = "";
    public String groupUri = "";
    public String title = "";
    public String lastMessageId = "";
    public long timestamp;
    public int unreadCount;
    public boolean defaultChat;

    public ContactRecord() {
    }

    ContactRecord(String uri) {
        this.uri = uri;
    }

    @Override
    protected void readFields(JSONObject element) {
        uri = element.optString("uri", uri);
        groupUri = element.optString("groupUri");
        title = element.optString("title");
        lastMessageId = element.optString("lastMessage");
        timestamp = element.optLong("timestamp");
        unreadCount = element.optInt("unreadCount");
        defaultChat = element.optBoolean("defaultChat");
    }

    @Override
    public String getPrimaryKey() {
        return uri;
    }

    @Override
    protected JSONObject keyElement() throws JSONException {
        return new JSONObject().put("uri", uri);
    }
}
