package com.welbetia.model;

import com.welbetia.util.TriState;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A channel (list "channel"), known by its uri.
 */
public final class Channel extends JsonRecord {
    public String uri = "";
    public String name = "";
    public String description = "";
    public String avatarUrl = "";
    public String category = "";
    public boolean isAdmin;
    public String id = "";
    public boolean owned;
    /**
     * The same as owned.
     */
    public boolean isOwner;
    public boolean subscribed;
    /**
     * The same as subscribed.
     */
    public boolean isSubscribed;
    public boolean joined;
    public boolean verified;
    public boolean commentsEnabled;
    public boolean commentingBlocked;
    public boolean favorite;
    public boolean isPrivate;

    /**
     * The same as exists; some screens read it under this name.
     */
    public TriState existence = TriState.MAYBE;

    public Channel() {
    }

    Channel(String uri) {
        this.uri = uri;
    }

    @Override
    public void parse(JSONObject element) {
        super.parse(element);
        existence = exists;
    }

    @Override
    protected void readFields(JSONObject element) {
        uri = element.optString("uri", uri);
        name = element.optString("name");
        description = element.optString("description");
        avatarUrl = element.optString("avatarUrl");
        category = element.optString("category");
        isAdmin = element.optBoolean("isAdmin");
        id = element.optString("id");
        owned = element.optBoolean("owned");
        isOwner = owned;
        subscribed = element.optBoolean("subscribed");
        isSubscribed = subscribed;
        joined = element.optBoolean("joined");
        verified = element.optBoolean("verified");
        commentsEnabled = element.optBoolean("commentsEnabled");
        commentingBlocked = element.optBoolean("commentingBlocked");
        favorite = element.optBoolean("favorite");
        isPrivate = element.optBoolean("isPrivate");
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
