package com.welbetia.model;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A post of a channel (list "channelPost") as the store holds it, known by its id within its
 * channel: the feed's view of a post with the counts, reports and media the channel screens show.
 */
public final class ChannelPost2 extends PostInfo {
    /**
     * The same as body.
     */
    public String content = "";
    public String readCount = "";
    public long reportCount;
    public boolean reported;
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
     * The post's video, {"id", "url", "durationMs"}; null when it has none.
     */
    public JSONObject video;
    /**
     * The kind of the post ("normal", "repost", "promoted", ...).
     */
    public String postType = "";
    /**
     * The same as images.
     */
    public List<JSONObject> media = new ArrayList<>();
    /**
     * The same as callToAction.
     */
    public JSONObject cta;
    /**
     * The same as contentType.
     */
    public JSONObject previewData;

    public ChannelPost2() {
    }

    ChannelPost2(String channelUri, String id) {
        super(channelUri, id);
    }

    @Override
    protected void readFields(JSONObject element) {
        super.readFields(element);
        content = body;
        readCount = element.optString("readCount");
        reportCount = element.optLong("reportCount");
        reported = element.optBoolean("reported");
        reportDetails = element.optJSONObject("reportDetails");
        seen = element.optBoolean("seen");
        isComplete = element.optBoolean("isComplete", true);
        video = element.optJSONObject("video");
        if (contentType == null && video != null) {
            contentType = new JSONObject();
            try {
                contentType.put("video", video);
            } catch (org.json.JSONException e) {
                // a fixed name never fails
            }
        }
        postType = element.optString("postType");
        media = images;
        cta = callToAction;
        previewData = contentType;
    }
}
