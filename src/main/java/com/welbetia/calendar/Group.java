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
    public long icon;
    public String avatarPath = "";
    public boolean isAdmin;
    public boolean canInvite;
    public boolean isTopic;
    public TriState activeState = TriState.MAYBE;

    public Group() {
    }

    Group(String uri) {
        this.uri = uri;
    }

    @Override
    protected void readFields(JSONObject element) {
        uri = element.optString("uri", uri);
        name = element.optString("name");
        description = element.optString("description");
        customIcon = element.optString("customIcon");
        icon = element.optLong("icon", 0);
        avatarPath = element.optString("avatarPath");
        isAdmin = element.optBoolean("isAdmin");
        canInvite = element.optBoolean("canInvite");
        isTopic = element.optBoolean("isTopic");
        activeState = element.has("active") ? (element.optBoolean("active") ? TriState.YES : TriState.NO) : TriState.YES;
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
