package com.welbetia.calendar;

import com.welbetia.model.JsonRecord;

import org.json.JSONException;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;

import java.util.ArrayList;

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
        if (element != null) {
            readAliases(element);
        }
    }

    @Override
    public void notifyObservers() {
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

    /**
     * The names the chat list, the widget and the group chat screens read the chat's fields by:
     * id and groupChatId are the last message's id, subject the title, groupId the group,
     * lastActivity, lastActivityTime, lastUpdated and latestTimestamp the time of the last
     * message, generalDiscussion, isDefault and isMainChat whether it is the group's default chat.
     */
    public String id = "";
    public String groupChatId = "";
    public String subject = "";
    public String groupId = "";
    public long lastActivity;
    public long lastActivityTime;
    public long lastUpdated;
    public long latestTimestamp;
    public boolean generalDiscussion;
    public boolean isDefault;
    public boolean isMainChat;
    public boolean isDeletable;
    public boolean isGroupChat = true;
    public boolean unread;
    public boolean hasUnread;
    public boolean hidden;
    public boolean enabled;
    public String ownerUri = "";
    public String lastSender = "";
    public String lastMessageText = "";
    public String statusText = "";
    /**
     * The text the user has not sent yet.
     */
    public String text = "";
    public List<String> memberUris = new ArrayList<String>();
    public int memberCount;
    /**
     * How many messages the chat holds; the same as count and numMessages.
     */
    public long messageCount;
    public long count;
    public long numMessages;
    public HistoryDuration historyDuration = HistoryDuration.Forever;
    /**
     * Whether the chat's history can be loaded: YES once the core has sent messages of it.
     */
    public com.welbetia.util.TriState historyState = com.welbetia.util.TriState.MAYBE;

    private void readAliases(JSONObject element) {
        id = lastMessageId;
        groupChatId = lastMessageId;
        subject = title;
        groupId = groupUri;
        lastActivity = timestamp;
        lastActivityTime = timestamp;
        lastUpdated = timestamp;
        latestTimestamp = timestamp;
        generalDiscussion = defaultChat;
        isDefault = defaultChat;
        isMainChat = defaultChat;
        isDeletable = !defaultChat;
        unread = unreadCount > 0;
        hasUnread = unread;
        hidden = element.optBoolean("hidden");
        enabled = status == com.welbetia.util.TriState.YES;
        ownerUri = element.optString("ownerUri");
        lastSender = element.optString("lastSender");
        lastMessageText = element.optString("lastMessageText");
        statusText = element.optString("statusText");
        JSONObject draft = element.optJSONObject("draft");
        text = draft != null ? draft.optString("message") : "";
        memberUris = new ArrayList<String>();
        JSONArray members = element.optJSONArray("members");
        if (members != null) {
            for (int i = 0; i < members.length(); i++) {
                memberUris.add(members.optString(i));
            }
        }
        memberCount = element.optInt("memberCount", memberUris.size());
        messageCount = element.optLong("messageCount");
        count = messageCount;
        numMessages = messageCount;
        String duration = element.optString("historyDuration");
        for (HistoryDuration value : HistoryDuration.values()) {
            if (value.name().equals(duration)) {
                historyDuration = value;
            }
        }
        historyState = messageCount > 0 ? com.welbetia.util.TriState.YES : com.welbetia.util.TriState.NO;
    }
}
