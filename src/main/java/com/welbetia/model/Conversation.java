package com.welbetia.model;

import com.welbetia.util.TriState;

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

    /**
     * The names the chat screens read the conversation's fields by; participantUris, participantIds,
     * memberIds and members are the participants, name and topic the subject, data and extras the
     * draft, lastTimestamp, lastActivity and lastMessageTime the timestamp.
     */
    public String id = "";
    public List<String> participantUris = participants;
    public List<String> participantIds = participants;
    public List<String> memberIds = participants;
    public List<String> members = participants;
    public String name = "";
    public String topic = "";
    public JSONObject data = draft;
    public JSONObject extras = draft;
    public long lastTimestamp;
    public long lastActivity;
    public long lastMessageTime;
    public long messageCount;
    /**
     * The id of the last message as a number: the messages of the conversation are numbered from
     * 1 to it.
     */
    public long lastMessageIndex;
    public boolean oneToOne;
    public boolean isConference;
    public boolean isGroupChat;
    public boolean isChannel;
    public String channelId = "";
    /**
     * The other user of a one-to-one conversation; empty for others.
     */
    public String recipientUri = "";
    public String summaryText = "";
    public String groupUri = "";
    public boolean isHidden;
    public boolean isReadOnly;
    public boolean isPrivate;
    public boolean isTeam;
    public boolean isArchived;
    public boolean lastMessageFromMe;
    public boolean shredEnabled;
    public boolean shredded;
    public boolean hideReceipts;
    public boolean protectedMode;
    public boolean enabled = true;
    public boolean canInvite = true;
    public boolean pending;
    public boolean groupAvatar;
    public boolean customAvatar;
    public boolean hasParticipantAvatar;
    public long muteUntil;
    public long timebomb;
    /**
     * When the conversation's mute ends; -1 when it never does, 0 when it is not muted.
     */
    public long expiryTime;
    /**
     * The state of a private chat request (see ConversationUtil.RequestInfo); the same object under
     * its three names.
     */
    public JSONObject privateChatData = new JSONObject();
    public JSONObject sessionInfo = privateChatData;
    public JSONObject requestData = privateChatData;
    public TriState availability = TriState.MAYBE;
    public TriState protectedState = TriState.MAYBE;
    public TriState restricted = TriState.MAYBE;
    public TriState realtimeLocationEnabled = TriState.MAYBE;
    public TriState active = TriState.MAYBE;
    public TriState hasUnread = TriState.MAYBE;
    public TriState isMultiParty = TriState.MAYBE;
    public TriState pictureState = TriState.MAYBE;

    @Override
    public void parse(JSONObject element) {
        super.parse(element);
        if (element == null) {
            return;
        }
        id = uri;
        participantUris = participants;
        participantIds = participants;
        memberIds = participants;
        members = participants;
        name = subject;
        topic = subject;
        data = draft;
        extras = draft;
        lastTimestamp = timestamp;
        lastActivity = timestamp;
        lastMessageTime = timestamp;
        messageCount = element.optLong("messageCount", numMessages);
        try {
            lastMessageIndex = Long.parseLong(lastMessageId);
        } catch (NumberFormatException e) {
            lastMessageIndex = 0;
        }
        oneToOne = !isMultiChat;
        isConference = isMultiChat;
        // a multi-person chat counts as a group chat (its header shows its subject and members)
        isGroupChat = isGroup || isMultiChat;
        isChannel = !channelUri.isEmpty();
        channelId = channelUri;
        recipientUri = oneToOne && !participants.isEmpty() ? participants.get(0) : "";
        summaryText = element.optString("summaryText");
        groupUri = element.optString("groupUri");
        isHidden = element.optBoolean("hidden");
        isReadOnly = element.optBoolean("readOnly");
        isPrivate = element.optBoolean("private");
        isTeam = element.optBoolean("team");
        isArchived = element.optBoolean("archived");
        lastMessageFromMe = element.optBoolean("lastMessageFromMe");
        shredEnabled = element.optBoolean("shredEnabled");
        shredded = element.optBoolean("shredded");
        hideReceipts = element.optBoolean("hideReceipts");
        protectedMode = element.optBoolean("protected");
        // the chat screen reads enabled as whether the chat is a multi-person one (its group
        // header, Leave, Invite more, message status); a one-to-one chat gets the contact's header
        enabled = isMultiChat;
        canInvite = element.optBoolean("canInvite", true);
        pending = element.optBoolean("pending");
        groupAvatar = element.optBoolean("groupAvatar");
        customAvatar = element.optBoolean("customAvatar");
        hasParticipantAvatar = element.optBoolean("hasParticipantAvatar");
        muteUntil = element.optLong("options");
        timebomb = element.optLong("timebomb");
        expiryTime = element.optLong("options");
        JSONObject privateChat = element.optJSONObject("privateChat");
        privateChatData = privateChat != null ? privateChat : new JSONObject();
        sessionInfo = privateChatData;
        requestData = privateChatData;
        availability = tri(element, "available", TriState.YES);
        protectedState = tri(element, "protected", TriState.NO);
        restricted = tri(element, "restricted", TriState.NO);
        realtimeLocationEnabled = tri(element, "realtimeLocationEnabled", TriState.NO);
        active = tri(element, "active", TriState.YES);
        hasUnread = unreadCount > 0 ? TriState.YES : TriState.NO;
        isMultiParty = isMultiChat ? TriState.YES : TriState.NO;
    }

    /**
     * A boolean field as a TriState; absent, the given value.
     */
    static TriState tri(JSONObject element, String name, TriState absent) {
        if (!element.has(name)) {
            return absent;
        }
        return element.optBoolean(name) ? TriState.YES : TriState.NO;
    }

    @Override
    public void notifyObservers() {
        pictureState = exists;
        super.notifyObservers();
    }
}
