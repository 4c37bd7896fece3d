package com.welbetia.model;

import com.welbetia.util.TriState;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A like one user gave to a shared photo on the updates feed (list "feedLike"): who liked it,
 * which photo, when, and whether the like is still shown.
 */
public final class FeedLike extends JsonRecord {
    public String photoId = "";
    public String userId = "";
    public String userUri = "";
    public long timestamp;
    public TriState visible = TriState.MAYBE;

    public FeedLike() {
    }

    /**
     * A copy of another like's fields.
     */
    public FeedLike(FeedLike other) {
        exists = other.exists;
        json = other.json;
        photoId = other.photoId;
        userId = other.userId;
        userUri = other.userUri;
        timestamp = other.timestamp;
        visible = other.visible;
    }

    @Override
    protected void readFields(JSONObject element) {
        photoId = element.optString("photoId", photoId);
        userId = element.optString("userId", userId);
        userUri = element.optString("userUri", userUri);
        timestamp = element.optLong("timestamp");
        visible = element.has("visible") ? (element.optBoolean("visible") ? TriState.YES : TriState.NO) : TriState.MAYBE;
    }

    @Override
    public String getPrimaryKey() {
        return photoId + ":" + userId;
    }

    @Override
    protected JSONObject keyElement() throws JSONException {
        return new JSONObject().put("photoId", photoId).put("userId", userId);
    }
}
