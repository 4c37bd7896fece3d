package com.welbetia.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A post of a channel as the updates feed and the notifications read it, known by its channel and
 * its id. Counts and times come as the core sends them (text); a comment on a post carries its
 * author as well.
 */
public class ChannelPost extends JsonRecord {
    public String channelUri = "";
    public String id = "";
    public String channelId = "";
    public String title = "";
    public String body = "";
    /**
     * Milliseconds since the epoch, as text.
     */
    public String timestamp = "";
    /**
     * When the post was last asked of the server, milliseconds as text; blank when never.
     */
    public String lastRefreshed = "";
    /**
     * The key of the post's first picture; blank when it has none.
     */
    public String image = "";
    /**
     * The pictures of the post, one object each ({"url", "width", "height", ...}).
     */
    public List<JSONObject> images = new ArrayList<>();
    /**
     * What the post holds besides text, e.g. {"video": {...}}: the "contentType" object the core
     * sends, else the post itself (whose "video" names its video).
     */
    public JSONObject previewData;
    /**
     * The post's button, {"label", "link"}; null when it has none.
     */
    public JSONObject cta;
    /**
     * The post's link (what a shared post points at).
     */
    public String url = "";
    public String likes = "";
    public String comments = "";
    public boolean liked;
    public boolean read;
    public String authorName = "";
    public String authorPin = "";
    public boolean isFromChannelOwner;
    public List<JSONObject> avatarImages = new ArrayList<>();

    public ChannelPost() {
    }

    ChannelPost(String channelUri, String id) {
        this.channelUri = channelUri;
        this.id = id;
    }

    @Override
    protected void readFields(JSONObject element) {
        channelUri = element.optString("channelUri", channelUri);
        id = element.optString("id", element.optString("postId", id));
        channelId = element.optString("channelId", channelUri);
        title = element.optString("title");
        body = element.optString("body");
        timestamp = element.optString("timestamp");
        lastRefreshed = element.optString("lastRefreshed");
        images = objects(element.optJSONArray("images"));
        image = element.optString("image", images.isEmpty() ? "" : images.get(0).optString("url"));
        previewData = element.has("contentType") ? element.optJSONObject("contentType") : element;
        cta = element.optJSONObject("callToAction");
        url = element.optString("url");
        likes = element.optString("likes", element.optString("hypeCount"));
        comments = element.optString("comments", element.optString("commentCount"));
        liked = element.optBoolean("liked");
        read = element.optBoolean("read");
        authorName = element.optString("authorName");
        authorPin = element.optString("authorPin");
        isFromChannelOwner = element.optBoolean("isFromChannelOwner");
        avatarImages = objects(element.optJSONArray("avatarImages"));
    }

    /**
     * The id of the post's channel (its uri when the core sends no other).
     */
    public String getChannelId() {
        return channelId;
    }

    static List<JSONObject> objects(JSONArray array) {
        List<JSONObject> list = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.optJSONObject(i);
                if (object != null) {
                    list.add(object);
                }
            }
        }
        return list;
    }

    /**
     * The key of a post in the store: its channel's uri and its id, separated by a space.
     */
    public static String postKey(String channelUri, String postId) {
        return channelUri + " " + postId;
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
