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
    /**
     * The same as exists (whether the post is known to exist).
     */
    public com.welbetia.util.TriState status = com.welbetia.util.TriState.MAYBE;
    /**
     * The same as body.
     */
    public String text = "";
    /**
     * What stands for the post where its text would (its title, else its channel's uri).
     */
    public String fallbackText = "";
    /**
     * The same as images.
     */
    public List<JSONObject> mediaUrls = new ArrayList<>();
    /**
     * The kind of the post's media ("image", "video", or blank for text).
     */
    public String mediaType = "";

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
        status = com.welbetia.util.TriState.YES;
        text = body;
        fallbackText = title.isEmpty() ? channelUri : title;
        mediaUrls = images;
        mediaType = element.optString("mediaType", element.optJSONObject("video") != null ? "video" : images.isEmpty() ? "" : "image");
    }
}
