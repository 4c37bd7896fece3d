package com.welbetia.model;

import com.welbetia.util.TriState;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Where the reports on a post of a channel the user owns stand (list "postStatus"), known by the
 * post's key: whether it is reported, how often, and whether the owner flagged or ignored it.
 */
public final class PostStatus extends JsonRecord {
    public String channelUri = "";
    public String postId = "";
    public String title = "";
    public String content = "";
    public TriState reported = TriState.MAYBE;
    public long count;
    /**
     * When the post was last reported, milliseconds as text.
     */
    public String time = "";
    /**
     * "Flagged", "Ignored" or blank.
     */
    public String flagState = "";

    public PostStatus() {
    }

    PostStatus(String channelUri, String postId) {
        this.channelUri = channelUri;
        this.postId = postId;
    }

    @Override
    protected void readFields(JSONObject element) {
        channelUri = element.optString("channelUri", channelUri);
        postId = element.optString("postId", postId);
        title = element.optString("title");
        content = element.optString("content");
        count = element.optLong("count");
        reported = element.optBoolean("reported", count > 0) ? TriState.YES : TriState.NO;
        time = element.optString("time");
        flagState = element.optString("flagState");
    }

    @Override
    public String getPrimaryKey() {
        return ChannelPost.postKey(channelUri, postId);
    }

    @Override
    protected JSONObject keyElement() throws JSONException {
        return new JSONObject().put("channelUri", channelUri).put("postId", postId);
    }
}
