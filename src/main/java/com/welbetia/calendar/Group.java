package com.welbetia.calendar;

import com.welbetia.model.JsonRecord;
import com.welbetia.util.TriState;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A group of the groups channel (list "group"), known by its uri.
 */
public final class Group extends JsonRecord {
    public String uri = "";
    public String name = "";
    public String description = "";
    public String customIcon = "";
    /**
     * Whether the user blocked the group's updates from the feed ("ignoreUpdatesForThisGroup").
     */
    public boolean hasBlockedUpdates;
    public long icon;
    /**
     * Whether the group was deleted (it stays known, marked deleted).
     */
    public boolean deleted;
    public String avatarPath = "";
    public boolean isAdmin;
    public boolean canInvite;
    public boolean isTopic;
    public TriState activeState = TriState.MAYBE;
    /**
     * Whether the user may manage the group (change it, invite into it): an admin may.
     */
    public boolean canManage;
    /**
     * Whether members who are not admins may invite others.
     */
    public boolean allowNonAdminToInvite;
    /**
     * Whether the group's chats show in the app's chat list.
     */
    public boolean showInMessageApp;
    public boolean hasAdminPassword;
    public String passphrase = "";
    public boolean isAutoPassphrase;
    /**
     * Whether pictures may be shared in the group: MAYBE until the core has sent the group.
     */
    public TriState shareState = TriState.MAYBE;
    /**
     * Whether the group is among the user's groups: YES once the core has sent it and it is not
     * deleted.
     */
    public TriState isListed = TriState.MAYBE;
    /**
     * Whether the user is a member: the same as exists.
     */
    public TriState membership = TriState.MAYBE;
    /**
     * Whether the group is protected by a passphrase, and whether that passphrase was made by the
     * app rather than typed by the admin.
     */
    public boolean protectedGroup;
    public boolean autoPassphrase;

    public Group() {
    }

    Group(String uri) {
        this.uri = uri;
    }

    /**
     * A copy of another group's record as it stands now.
     */
    public Group(Group other) {
        uri = other.uri;
        exists = other.exists;
        membership = exists;
        if (other.exists == TriState.YES) {
            parse(other.json);
        }
    }

    @Override
    protected void readFields(JSONObject element) {
        uri = element.optString("uri", element.optString("id", uri));
        name = element.optString("name");
        description = element.optString("description");
        customIcon = element.optString("customIcon");
        hasBlockedUpdates = element.optBoolean("ignoreUpdatesForThisGroup");
        icon = element.optLong("icon", 0);
        deleted = element.optBoolean("deleted");
        isListed = deleted ? TriState.NO : TriState.YES;
        avatarPath = element.optString("avatarPath");
        isAdmin = element.optBoolean("isAdmin");
        canInvite = element.optBoolean("canInvite");
        isTopic = element.optBoolean("isTopic");
        canManage = isAdmin;
        allowNonAdminToInvite = element.optBoolean("allowNonAdminToInvite", element.optBoolean("membersCanInvite"));
        showInMessageApp = element.optBoolean("showThisGroupsChatMessagesInTheMessageApp");
        hasAdminPassword = element.optBoolean("hasAdminPassword");
        passphrase = element.optString("passphrase");
        isAutoPassphrase = element.optBoolean("isAutoPassphrase");
        protectedGroup = element.optBoolean("protected");
        autoPassphrase = isAutoPassphrase;
        shareState = element.has("canSharePictures") ? (element.optBoolean("canSharePictures") ? TriState.YES : TriState.NO) : TriState.YES;
        activeState = element.has("active") ? (element.optBoolean("active") ? TriState.YES : TriState.NO) : TriState.YES;
    }

    @Override
    public void parse(JSONObject element) {
        super.parse(element);
        membership = exists;
    }

    @Override
    public void notifyObservers() {
        membership = exists;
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
