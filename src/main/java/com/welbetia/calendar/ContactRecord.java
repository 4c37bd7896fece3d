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
    public String conversationUri = "";
    public String name = "";
    /**
     * The same as exists; some screens read it under this name.
     */
    public com.welbetia.util.TriState state = com.welbetia.util.TriState.MAYBE;
    public String groupUri = "";
    public String title = "";
    public String lastMessageId = "";
    public long timestamp;
    public int unreadCount;
    public boolean defaultChat;
    /**
     * Whether the chat is active: NO once it has ended, MAYBE until the core has sent it.
     */
    public com.welbetia.util.TriState status = com.welbetia.util.TriState.MAYBE;
    /**
     * Whether the chat is synced from the core: the same as exists.
     */
    public com.welbetia.util.TriState isSynced = com.welbetia.util.TriState.MAYBE;
    /**
     * The picture file of the chat, when it has one of its own.
     */
    public String avatarUri = "";

    public ContactRecord() {
    }

    ContactRecord(String uri) {
        this.uri = uri;
    }

    @Override
    protected void readFields(JSONObject element) {
        uri = element.optString("uri", uri);
        groupUri = element.optString("groupUri");
        conversationUri = element.optString("conversationUri", uri);
        name = element.optString("name");
        title = element.optString("title");
        lastMessageId = element.optString("lastMessage");
        timestamp = element.optLong("timestamp");
        unreadCount = element.optInt("unreadCount");
        defaultChat = element.optBoolean("defaultChat");
        avatarUri = element.optString("avatarUri");
        status = element.optBoolean("active", true) ? com.welbetia.util.TriState.YES : com.welbetia.util.TriState.NO;
    }

    @Override
    public void parse(JSONObject element) {
        super.parse(element);
        state = exists;
        isSynced = exists;
    }

    @Override
    public void notifyObservers() {
        state = exists;
        isSynced = exists;
        super.notifyObservers();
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
