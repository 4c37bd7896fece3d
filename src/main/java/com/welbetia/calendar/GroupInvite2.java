package com.welbetia.calendar;

import com.welbetia.model.JsonRecord;
import com.welbetia.model.data.InviteData;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An invitation to a group that the user (or another member) sent and that is not answered yet
 * (list "groupSentInvite"), known by its id; timestamp is in seconds since the epoch.
 */
public final class GroupInvite2 extends JsonRecord implements InviteData {
    public String inviteId = "";
    /**
     * The uri of the group the invitation is to.
     */
    public String groupId = "";
    public String groupName = "";
    /**
     * The uri of the member who sent the invitation.
     */
    public String inviterUri = "";
    /**
     * The pin or address the invitation went to, and the name shown for it.
     */
    public String invitee = "";
    public String inviteeName = "";
    public long timestamp;
    /**
     * The invitee's own PIN when it differs from the one invited.
     */
    public String customPin = "";
    /**
     * Whether the invitee declined, or the invitation could not be delivered.
     */
    public boolean declined;
    public boolean failed;

    public GroupInvite2() {
    }

    GroupInvite2(String id) {
        this.inviteId = id;
    }

    @Override
    protected void readFields(JSONObject element) {
        inviteId = element.optString("id", inviteId);
        groupId = element.optString("groupUri");
        groupName = element.optString("groupName");
        inviterUri = element.optString("inviterUri");
        invitee = element.optString("invitee");
        inviteeName = element.optString("inviteeName", inviteeName);
        timestamp = element.optLong("timestamp");
        customPin = element.optString("customPin");
        String status = element.optString("status");
        declined = "Declined".equals(status);
        failed = "Failed".equals(status);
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
