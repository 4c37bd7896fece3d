package com.welbetia.model;

import com.welbetia.util.TriState;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Where the reports on a comment of a channel the user owns stand (list "commentStatus"), known by
 * the comment's key (its post's key and its id): whether it is reported, how often, and whether
 * the owner flagged or ignored it.
 */
public final class ChannelSyncState extends JsonRecord {
    public String commentKey = "";
    public String channelUri = "";
    public String postId = "";
    public String commentId = "";
    public String content = "";
    public TriState reportState = TriState.MAYBE;
    public long count;
    /**
     * "Flagged", "Ignored" or blank.
     */
    public String flagState = "";

    public ChannelSyncState() {
    }

    ChannelSyncState(String commentKey) {
        this.commentKey = commentKey;
    }

    @Override
    protected void readFields(JSONObject element) {
        channelUri = element.optString("channelUri");
        postId = element.optString("postId");
        commentId = element.optString("commentId");
        commentKey = element.optString("commentKey", commentKey.isEmpty()
                ? ChannelPost.postKey(channelUri, postId) + " " + commentId : commentKey);
        content = element.optString("content");
        count = element.optLong("count");
        reportState = element.optBoolean("reported", count > 0) ? TriState.YES : TriState.NO;
        flagState = element.optString("flagState");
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
