package com.welbetia.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A chat (list "conversation"), known by its uri: its participants, subject and draft.
 */
public final class Conversation extends JsonRecord {
    public String uri = "";
    public List<String> participants = new ArrayList<String>();
    public String subject = "";
    public String lastMessageId = "";
    public long timestamp;
    public int numMessages;
    public int unreadCount;
    public boolean isMultiChat;
    public boolean isGroup;
    public boolean isBroadcast;
    public String channelUri = "";
    public JSONObject draft = new JSONObject();

    public Conversation() {
    }

    Conversation(String uri) {
        this.uri = uri;
    }

    @Override
    protected void readFields(JSONObject element) {
        uri = element.optString("conversationUri", element.optString("uri", uri));
        participants = new ArrayList<String>();
        JSONArray array = element.optJSONArray("participants");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                participants.add(array.optString(i));
            }
        }
        subject = element.optString("subject");
        lastMessageId = element.optString("lastMessage");
        timestamp = element.optLong("timestamp");
        numMessages = element.optInt("numMessages");
        unreadCount = element.optInt("unreadCount");
        isMultiChat = participants.size() > 1 || element.optBoolean("isMultiChat");
        isGroup = element.optBoolean("isGroup");
        isBroadcast = element.optBoolean("isBroadcast");
        channelUri = element.optString("channelUri");
        JSONObject draftObject = element.optJSONObject("draft");
        draft = draftObject != null ? draftObject : new JSONObject();
    }

    @Override
    public String getPrimaryKey() {
        return uri;
    }

    @Override
    protected JSONObject keyElement() throws JSONException {
        return new JSONObject().put("conversationUri", uri);
    }
}
