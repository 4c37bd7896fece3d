package com.welbetia.util.directory;

import org.json.JSONObject;

/**
 * One entry of a user's directory profile: the directory's fields (name, attributes, e-mail).
 */
public final class ProfileFeedItem {
    private final JSONObject data;

    public ProfileFeedItem(JSONObject data) {
        this.data = data;
    }

    public JSONObject getData() {
        return data;
    }
}
