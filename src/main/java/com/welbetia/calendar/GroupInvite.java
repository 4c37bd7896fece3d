package com.welbetia.calendar;

import com.welbetia.model.JsonRecord;
import com.welbetia.model.data.InviteData;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An invitation to join a group (list "groupInvite"), known by its id, with where accepting it
 * stands and how many password attempts are left.
 */
public final class GroupInvite extends JsonRecord implements com.welbetia.model.data.InviteData {

    public enum InviteState {
        New,
        InvitationAcceptedWaitingForConfirmation,
        InvitationAcceptedWaitingForPasswordVerification,
        Unspecified;

        public static InviteState parse(String name) {
            for (InviteState value : values()) {
                if (value.name().equals(name)) {
                    return value;
                }
            }
            return Unspecified;
        }
    }

    /**
     * Why joining failed, or that it waits for the password to be checked; None when it has not
     * failed.
     */
    public enum JoinFailure {
        None,
        FailedToJoinBadPassword,
        FailedToJoinNoInvitation,
        FailedToJoinTooManyMembers,
        InvitationAcceptedWaitingForPasswordVerification;

        public static JoinFailure parse(String name) {
            for (JoinFailure value : values()) {
                if (value.name().equals(name)) {
                    return value;
                }
            }
            return None;
        }
    }

    public String inviteId = "";
    public String groupName = "";
    public String inviterName = "";
    public String securityQuestion = "";
    public long timestamp;
    public int attemptsRemaining;
    public int maxAttempts;
    public InviteState state = InviteState.Unspecified;
    public JoinFailure status = JoinFailure.None;
    /**
     * Whether the user has not opened the invitation yet.
     */
    public boolean unread;
    /**
     * The PIN of the member who sent the invitation; inviteeKey is the same PIN, the key of the
     * sender's invitee record.
     */
    public String inviterPin = "";
    public String inviteeKey = "";
    /**
     * Whether the invitation can no longer be accepted.
     */
    public boolean expired;

    public GroupInvite() {
    }

    GroupInvite(String inviteId) {
        this.inviteId = inviteId;
    }

    @Override
    protected void readFields(JSONObject element) {
        inviteId = element.optString("id", inviteId);
        groupName = element.optString("groupName");
        inviterName = element.optString("inviterName");
        securityQuestion = element.optString("securityQuestion");
        timestamp = element.optLong("timestamp");
        attemptsRemaining = element.optInt("attemptsRemaining");
        maxAttempts = element.optInt("maxAttempts");
        state = InviteState.parse(element.optString("state"));
        status = JoinFailure.parse(element.optString("status"));
        unread = !element.optBoolean("read");
        inviterPin = element.optString("inviterPin");
        inviteeKey = inviterPin;
        expired = element.optBoolean("expired");
    }

    @Override
    public String getPrimaryKey() {
        return inviteId;
    }

    @Override
    protected JSONObject keyElement() throws JSONException {
        return new JSONObject().put("id", inviteId);
    }
}
