package com.welbetia.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An entry of the featured posts list ("featuredPost"): which post of which channel is featured.
 * The post itself is read by its key (see DataStore.getPost).
 */
public final class FeedItem extends JsonRecord {
    public String channelUri = "";
    public String postId = "";

    public FeedItem() {
    }

    @Override
    protected void readFields(JSONObject element) {
        channelUri = element.optString("channelUri", channelUri);
        postId = element.optString("postId", postId);
    }

    /**
     * The key of the featured post in the store.
     */
    public String getPostKey() {
        return ChannelPost.postKey(channelUri, postId);
    }

    @Override
    public String getPrimaryKey() {
        return getPostKey();
    }

    @Override
    protected JSONObject keyElement() throws JSONException {
        return new JSONObject().put("channelUri", channelUri).put("postId", postId);
    }
}
