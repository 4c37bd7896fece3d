package com.welbetia.model;

import com.welbetia.util.TriState;

import org.json.JSONObject;

import java.util.List;

/**
 * A comment on a channel post as the store holds it (list "channelPostComment"), known by its key
 * (its id, CacheKeyBuilder.buildCommentKey), with what the reports screen shows of it: whether it is
 * reported, how often, its title and picture.
 */
public final class CommentInfo extends ChannelComment {
    /**
     * YES when the comment is reported (flagged to the channel's owner), else NO.
     */
    public TriState flagState = TriState.NO;
    /**
     * How often the comment was reported.
     */
    public long count;
    /**
     * When it was written, in milliseconds as text (the same as timestamp).
     */
    public String time = "";
    public String title = "";
    /**
     * Whether the comment carries a picture.
     */
    public boolean hasImage;
    /**
     * The uri of the user who wrote it (the same as userUri).
     */
    public String senderId = "";
    /**
     * The writer's avatar pictures (the same as avatars).
     */
    public List<JSONObject> images = new java.util.ArrayList<>();

    public CommentInfo() {
    }

    CommentInfo(String commentKey) {
        super(commentKey);
    }

    @Override
    protected void readFields(JSONObject element) {
        super.readFields(element);
        count = element.optLong("reportCount", element.optLong("count"));
        flagState = element.optBoolean("reported", count > 0) ? TriState.YES : TriState.NO;
        time = timestamp;
        title = element.optString("title");
        hasImage = element.optBoolean("hasImage", !element.optString("imageUrl").isEmpty());
        senderId = userUri;
        images = avatars;
    }
}
