package com.welbetia.calendar;

import com.welbetia.model.JsonRecord;
import com.welbetia.util.TriState;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A member of a group (list "groupMember"), known by the user's uri within the group.
 */
public final class GroupMemberInfo extends JsonRecord {
    public String groupUri = "";
    public String userUri = "";
    public boolean isAdmin;
    /**
     * Whether the member is still in the group: NO once they left.
     */
    public TriState active = TriState.MAYBE;

    public GroupMemberInfo() {
    }

    /**
     * A copy of a member as it is now, for a list the screen keeps.
     */
    public GroupMemberInfo(GroupMemberInfo other) {
        groupUri = other.groupUri;
        userUri = other.userUri;
        isAdmin = other.isAdmin;
        active = other.active;
        json = other.json;
        exists = other.exists;
    }

    @Override
    protected void readFields(JSONObject element) {
        groupUri = element.optString("groupUri", groupUri);
        userUri = element.optString("userUri", userUri);
        isAdmin = element.optBoolean("isAdmin");
        active = element.optBoolean("left") ? TriState.NO : TriState.YES;
    }

    @Override
    public String getPrimaryKey() {
        return groupUri + "|" + userUri;
    }

    @Override
    protected JSONObject keyElement() throws JSONException {
        return new JSONObject().put("groupUri", groupUri).put("userUri", userUri);
    }
}
