package com.welbetia.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A notification of the channels the user follows or owns (list "channelNotification"), known by
 * its id: what happened (kind), how often (count), when, and a summary naming the channel and post.
 */
public final class ChannelNotification extends JsonRecord {

    /**
     * What the notification tells about.
     */
    public enum NotificationKind {
        FavoriteChannelPost,
        CommentOnPost,
        CommentOnComments
    }

    public String id = "";
    public NotificationKind kind;
    public long count;
    public long timestamp;
    /**
     * Holds "channelUri", "postId" and, for comments, "triggerCommentId".
     */
    public JSONObject summary = new JSONObject();

    public ChannelNotification() {
    }

    ChannelNotification(String id) {
        this.id = id;
    }

    @Override
    protected void readFields(JSONObject element) {
        id = element.optString("id", id);
        String kindName = element.optString("kind");
        kind = null;
        for (NotificationKind value : NotificationKind.values()) {
            if (value.name().equals(kindName)) {
                kind = value;
            }
        }
        count = element.optLong("count");
        timestamp = element.optLong("timestamp");
        JSONObject summaryObject = element.optJSONObject("summary");
        summary = summaryObject != null ? summaryObject : new JSONObject();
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
