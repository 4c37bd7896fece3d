package com.welbetia.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A post of a channel (list "channelPost"), known by its id within its channel.
 */
public final class ChannelPost2 extends JsonRecord {
    public String channelUri = "";
    public String id = "";
    /**
     * The same as id.
     */
    public String postId = "";
    public String title = "";
    public String body = "";
    /**
     * The same as body.
     */
    public String content = "";
    public long timestamp;
    public boolean liked;
    public boolean reported;
    public int hypeCount;
    public int commentCount;
    public int readCount;
    public int reportCount;

    public ChannelPost2() {
    }

    ChannelPost2(String channelUri, String id) {
        this.channelUri = channelUri;
        this.id = id;
        this.postId = id;
    }

    @Override
    protected void readFields(JSONObject element) {
        channelUri = element.optString("channelUri", channelUri);
        id = element.optString("id", id);
        postId = id;
        title = element.optString("title");
        body = element.optString("body");
        content = body;
        timestamp = element.optLong("timestamp");
        liked = element.optBoolean("liked");
        reported = element.optBoolean("reported");
        hypeCount = element.optInt("hypeCount");
        commentCount = element.optInt("commentCount");
        readCount = element.optInt("readCount");
        reportCount = element.optInt("reportCount");
    }

    /**
     * The key of a post in the store: its channel and its id.
     */
    public static String postKey(String channelUri, String postId) {
        return channelUri + "|" + postId;
    }

    @Override
    public String getPrimaryKey() {
        return postKey(channelUri, id);
    }

    @Override
    protected JSONObject keyElement() throws JSONException {
        return new JSONObject().put("channelUri", channelUri).put("id", id);
    }
}
