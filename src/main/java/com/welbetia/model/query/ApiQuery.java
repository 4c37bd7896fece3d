package com.welbetia.model.query;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A query of one of the core's lists: its type, and optionally the key the elements are looked up
 * by (a conversation, a post, a search text). Two queries of the same type and key are equal.
 */
public final class ApiQuery {
    public final String type;
    public final String key;

    public ApiQuery(String type) {
        this(type, null);
    }

    public ApiQuery(String type, String key) {
        this.type = type;
        this.key = key;
    }

    /**
     * The values the elements must have: {"key": key}, or none (the whole list) without a key.
     */
    public JSONObject criteria() {
        if (key == null) {
            return null;
        }
        try {
            return new JSONObject().put("key", key);
        } catch (JSONException e) {
            return null;
        }
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof ApiQuery)) {
            return false;
        }
        ApiQuery query = (ApiQuery) other;
        return type.equals(query.type) && (key == null ? query.key == null : key.equals(query.key));
    }

    @Override
    public int hashCode() {
        return type.hashCode() * 31 + (key == null ? 0 : key.hashCode());
    }

    @Override
    public String toString() {
        return key == null ? type : type + ":" + key;
    }
}
