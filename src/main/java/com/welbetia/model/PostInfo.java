package com.welbetia.model;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A post of a channel as the featured posts show it: the post with its like and comment counts
 * and the previews of its pictures. Known, like every post, by its channel and its id.
 */
public class PostInfo extends ChannelPost {
    public String hypeCount = "";
    public String commentCount = "";
    /**
     * The pictures' previews (the same as images).
     */
    public List<JSONObject> previews = new ArrayList<>();

    public PostInfo() {
    }

    PostInfo(String channelUri, String id) {
        super(channelUri, id);
    }

    @Override
    protected void readFields(JSONObject element) {
        super.readFields(element);
        hypeCount = element.optString("hypeCount", likes);
        commentCount = element.optString("commentCount", comments);
        previews = images;
    }
}
