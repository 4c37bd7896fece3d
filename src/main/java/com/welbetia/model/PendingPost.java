package com.welbetia.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A post of the user to a channel the core has not published yet (list "pendingPost"), known by its
 * id.
 */
public final class PendingPost extends JsonRecord {

    /**
     * Where publishing the post stands; Unspecified once it is neither waiting nor failed.
     */
    public enum PostState {
        Pending,
        Failed,
        Unspecified;

        static PostState parse(String name) {
            for (PostState value : values()) {
                if (value.name().equals(name)) {
                    return value;
                }
            }
            return Unspecified;
        }
    }

    public String id = "";
    public String channelUri = "";
    public String title = "";
    public String content = "";
    public String imagePath = "";
    public String imageHash = "";
    public PostState state = PostState.Unspecified;

    public PendingPost() {
    }

    @Override
    protected void readFields(JSONObject element) {
        id = element.optString("id", id);
        channelUri = element.optString("channelUri");
        title = element.optString("title");
        content = element.optString("content");
        imagePath = element.optString("imagePath");
        imageHash = element.optString("imageHash");
        state = PostState.parse(element.optString("state"));
    }

    @Override
    public String getPrimaryKey() {
        return id;
    }

    @Override
    protected JSONObject keyElement() throws JSONException {
        return new JSONObject().put("id", id);
    }
}
