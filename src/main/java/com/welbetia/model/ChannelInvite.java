package com.welbetia.model;

import com.welbetia.util.TriState;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An invite to a channel sent in a chat (list "channelInvite"), known by its id (Message2.inviteId).
 */
public final class ChannelInvite extends JsonRecord {

    /**
     * Where the invite stands.
     */
    public enum InviteState {
        Pending,
        Accepted,
        Declined,
        Error;

        static InviteState parse(String name) {
            for (InviteState value : values()) {
                if (value.name().equals(name)) {
                    return value;
                }
            }
            return Pending;
        }
    }

    public String id = "";
    /**
     * The uri of the channel the invite is to.
     */
    public String channelId = "";
    /**
     * The text sent with the invite.
     */
    public String body = "";
    /**
     * Whether the invite is still open (neither accepted, declined nor failed).
     */
    public boolean pending;
    public InviteState state = InviteState.Pending;
    /**
     * Whether the invite may be shown: YES when it exists and is not hidden, MAYBE while the
     * store has not answered.
     */
    public TriState visible = TriState.MAYBE;
    private boolean hidden;

    public ChannelInvite() {
    }

    ChannelInvite(String id) {
        this.id = id;
    }

    @Override
    public void parse(JSONObject element) {
        super.parse(element);
        visible = exists == TriState.YES ? (hidden ? TriState.NO : TriState.YES) : exists;
    }

    @Override
    protected void readFields(JSONObject element) {
        id = element.optString("id", id);
        channelId = element.optString("channelUri", element.optString("channelId"));
        body = element.optString("body");
        state = InviteState.parse(element.optString("state"));
        pending = element.optBoolean("pending", state == InviteState.Pending);
        hidden = element.optBoolean("hidden");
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
