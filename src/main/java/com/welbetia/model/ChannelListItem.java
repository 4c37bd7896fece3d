package com.welbetia.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An entry of the user's channel list ("channelList"): a channel the user owns or has joined, by
 * its uri. The channel itself is read with DataStore.getChannel.
 */
public final class ChannelListItem extends JsonRecord {
    public String uri = "";

    public ChannelListItem() {
    }

    ChannelListItem(String uri) {
        this.uri = uri;
    }

    @Override
    protected void readFields(JSONObject element) {
        uri = element.optString("uri", uri);
    }

    @Override
    public String getPrimaryKey() {
        return uri;
    }

    @Override
    protected JSONObject keyElement() throws JSONException {
        return new JSONObject().put("uri", uri);
    }
}
