package com.welbetia.model;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The newest comment on the posts of a channel the owner's lobby shows: who wrote it (a user, or
 * the channel), its text and time (milliseconds as text).
 */
public class ChannelComment extends JsonRecord {
    public String commentKey = "";
    public String userUri = "";
    public String userName = "";
    public List<JSONObject> avatars = new ArrayList<>();
    public boolean byChannel;
    public String content = "";
    public String timestamp = "0";

    public ChannelComment() {
    }

    ChannelComment(String commentKey) {
        this.commentKey = commentKey;
    }

    @Override
    protected void readFields(JSONObject element) {
        commentKey = element.optString("commentKey", commentKey);
        userUri = element.optString("userUri");
        userName = element.optString("userName");
        avatars = ChannelPost.objects(element.optJSONArray("avatars"));
        byChannel = element.optBoolean("byChannel");
        content = element.optString("content", element.optString("text"));
        timestamp = element.optString("timestamp", "0");
    }

    @Override
    public String getPrimaryKey() {
        return commentKey;
    }

    @Override
    protected JSONObject keyElement() throws JSONException {
        return new JSONObject().put("commentKey", commentKey);
    }
}
