package com.welbetia.model;

import com.welbetia.util.TriState;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An invitation between the user and another user that is not answered yet (list
 * "pendingContact"), known by its id.
 */
public final class GroupMember2 extends JsonRecord implements com.welbetia.model.data.InviteData {

    /**
     * How the invitation was sent.
     */
    public enum InviteType {
        Pin,
        Email,
        Barcode,
        Unspecified;

        public static InviteType parse(String name) {
            return DataStore.byName(InviteType.class, name, Unspecified);
        }
    }

    /**
     * What the invited user answered.
     */
    public enum ResponseStatus {
        Accepted,
        Rejected,
        BadPassword,
        Unspecified;

        public static ResponseStatus parse(String name) {
            return DataStore.byName(ResponseStatus.class, name, Unspecified);
        }
    }

    public String id = "";
    /**
     * The uri of the other user.
     */
    public String userId = "";
    public String senderUri = "";
    public String message = "";
    public String securityQuestion = "";
    /**
     * When it was sent, in seconds since the epoch.
     */
    public long timestamp;
    public boolean read;
    public InviteType type = InviteType.Unspecified;
    public ResponseStatus status = ResponseStatus.Unspecified;

    public GroupMember2() {
    }

    GroupMember2(String id) {
        this.id = id;
    }

    /**
     * Who passed the invitation on; empty when the inviter sent it directly.
     */
    public String referrer = "";
    public TriState isAccepted = TriState.MAYBE;

    @Override
    protected void readFields(JSONObject element) {
        id = element.optString("id", id);
        userId = element.optString("userUri");
        senderUri = element.optString("senderUri", userId);
        message = element.optString("message");
        securityQuestion = element.optString("securityQuestion");
        timestamp = element.optLong("timestamp");
        read = element.optBoolean("read");
        type = InviteType.parse(element.optString("type"));
        status = ResponseStatus.parse(element.optString("responseStatus"));
        referrer = element.optString("referrer");
        isAccepted = Conversation.tri(element, "accepted", TriState.NO);
    }

    @Override
    public String getPrimaryKey() {
        return id;
    }

    @Override
    protected JSONObject keyElement() throws JSONException {
        return new JSONObject().put("id", id);
    }

    // ---- the names the invite screens read ----

    /** The other user's uri, as the invite screens name it. */
    public String userUri = "";
    public String contactId = "";
    public String contactUri = "";
    /** The invitation's own id, as the pending invite screens name it. */
    public String pendingContactId = "";
    /** Whether the other user sent it; an invitation the user sent says "incoming": false. */
    public boolean incoming = true;
    public boolean removed;
    public ResponseStatus responseStatus = ResponseStatus.Unspecified;
    /** The chat with the other user, once the invitation was accepted. */
    public String conversationUri = "";

    @Override
    public void parse(JSONObject element) {
        super.parse(element);
        if (element != null) {
            userUri = userId;
            contactId = userId;
            contactUri = userId;
            pendingContactId = id;
            incoming = element.optBoolean("incoming", true);
            removed = element.optBoolean("removed");
            responseStatus = status;
            conversationUri = element.optString("conversationUri");
        }
    }
}
