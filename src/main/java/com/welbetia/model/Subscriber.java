package com.welbetia.model;

import com.welbetia.util.TriState;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A subscriber of a channel found by a search of its subscribers, known by its user id.
 */
public final class Subscriber extends JsonRecord {
    public String userId = "";
    public String displayName = "";
    /**
     * The parts of the subscriber's avatar the core sent; empty when it has none.
     */
    public List<JSONObject> avatarData = new ArrayList<JSONObject>();
    /**
     * Whether the subscriber is a user the core knows (a contact's record can be read).
     */
    public TriState isKnown = TriState.MAYBE;

    public Subscriber() {
    }

    @Override
    protected void readFields(JSONObject element) {
        userId = element.optString("userId", userId);
        displayName = element.optString("displayName");
        avatarData = new ArrayList<JSONObject>();
        JSONArray avatar = element.optJSONArray("avatarData");
        if (avatar != null) {
            for (int i = 0; i < avatar.length(); i++) {
                JSONObject part = avatar.optJSONObject(i);
                if (part != null) {
                    avatarData.add(part);
                }
            }
        }
        isKnown = element.optBoolean("known") ? TriState.YES : TriState.NO;
    }

    @Override
    public String getPrimaryKey() {
        return userId;
    }

    @Override
    protected JSONObject keyElement() throws JSONException {
        return new JSONObject().put("userId", userId);
    }
}
