package com.welbetia.data;

import com.welbetia.model.JsonRecord;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A channel the channel search found (list "searchedChannel", by search query): which channel, in
 * the order the server ranks them. The channel itself is read with DataStore.getChannel.
 */
public final class SearchResultItem extends JsonRecord {
    public String channelUri = "";

    public SearchResultItem() {
    }

    @Override
    protected void readFields(JSONObject element) {
        channelUri = element.optString("channelUri", element.optString("uri", channelUri));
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
