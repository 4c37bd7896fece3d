package com.welbetia.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An entry of the featured channels list ("featuredChannel"), in the order the server ranks them.
 */
public final class ChannelMember extends JsonRecord {
    public String channelUri = "";
    /**
     * The channel's key in the store (its uri unless the core names another).
     */
    public String channelId = "";
    /**
     * Whether the channel has posts with video (such channels are featured first).
     */
    public boolean hasVideo;

    public ChannelMember() {
    }

    ChannelMember(String channelUri) {
        this.channelUri = channelUri;
        this.channelId = channelUri;
    }

    @Override
    protected void readFields(JSONObject element) {
        channelUri = element.optString("channelUri", channelUri);
        channelId = element.optString("channelId", channelUri);
        hasVideo = element.optBoolean("hasVideo");
    }

    @Override
    public String getPrimaryKey() {
        return channelUri;
    }

    @Override
    protected JSONObject keyElement() throws JSONException {
        return new JSONObject().put("channelUri", channelUri);
    }
}
