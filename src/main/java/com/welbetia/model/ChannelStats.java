package com.welbetia.model;

import com.welbetia.util.TriState;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * The statistics of a channel over a period (list "channelStats"), known by its id: the JSON text
 * {"channelUri", "timeRange"} (see ChannelActivityHelper.buildStatsRequest). Counts come as text.
 */
public final class ChannelStats extends JsonRecord {
    public String id = "";
    public String subscribers = "";
    public String visits = "";
    public String posts = "";
    /**
     * The engagement percentages, one object each ({"type", "percentage"}).
     */
    public List<JSONObject> percentages = new java.util.ArrayList<>();
    /**
     * How the subscribers joined, one object each ({"method", "count"}).
     */
    public List<JSONObject> joinMethods = new java.util.ArrayList<>();

    public ChannelStats() {
    }

    ChannelStats(String id) {
        this.id = id;
    }

    @Override
    public void parse(JSONObject element) {
        super.parse(element);
    }

    /**
     * The store also changes exists without a new element (the core holds no such stats): the
     * observers then see loadState in step with it.
     */
    @Override
    public void notifyObservers() {
        super.notifyObservers();
    }

    @Override
    protected void readFields(JSONObject element) {
        id = element.optString("id", id);
        subscribers = element.optString("subscribers", element.optString("subscriberCount"));
        visits = element.optString("visits");
        posts = element.optString("posts");
        percentages = ChannelPost.objects(element.optJSONArray("percentages"));
        joinMethods = ChannelPost.objects(element.optJSONArray("joinMethods"));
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
