package com.welbetia.model;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A post of a channel as the post screens show it: the post with its like, comment, read and
 * report counts, its media, call to action and preview, and the previews of its pictures. Known,
 * like every post, by its channel and its id.
 */
public class PostInfo extends ChannelPost {
    public String hypeCount = "";
    public String commentCount = "";
    /**
     * The pictures' previews (the same as images).
     */
    public List<JSONObject> previews = new ArrayList<>();
    /**
     * What stands for the post where its text would (its title, else its channel's uri).
     */
    public String fallbackText = "";
    /**
     * The kind of the post's media ("image", "video", or blank for text).
     */
    public String mediaType = "";

    public String readCount = "";
    public long reportCount;
    public boolean reported;
    /**
     * YES when the post is reported (flagged to its owner), else NO.
     */
    public com.welbetia.util.TriState flagState = com.welbetia.util.TriState.NO;
    /**
     * When the post was made, in milliseconds as text (the same as timestamp).
     */
    public String time = "";
    /**
     * The reports made on the post, by reason.
     */
    public JSONObject reportDetails;
    /**
     * Whether the user has seen the post since it was added.
     */
    public boolean seen;
    /**
     * Whether the store holds the whole post (not only its summary).
     */
    public boolean isComplete;
    /**
     * What the post holds of a video, {"video": {"id", "url", "durationMs"}} (the contentType
     * object that ChannelUtils' video helpers read); null when it has none.
     */
    public JSONObject video;
    /**
     * The kind of the post ("normal", "repost", "promoted", ...).
     */
    public String postType = "";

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
        fallbackText = title.isEmpty() ? channelUri : title;
        mediaType = element.optString("mediaType", element.optJSONObject("video") != null ? "video" : images.isEmpty() ? "" : "image");
        readCount = element.optString("readCount");
        reportCount = element.optLong("reportCount");
        reported = element.optBoolean("reported");
        flagState = reported || reportCount > 0 ? com.welbetia.util.TriState.YES : com.welbetia.util.TriState.NO;
        time = timestamp;
        reportDetails = element.optJSONObject("reportDetails");
        seen = element.optBoolean("seen");
        isComplete = element.optBoolean("isComplete", true);
        video = previewData != null && previewData.optJSONObject("video") != null ? previewData : null;
        postType = element.optString("postType");
    }
}
