package com.welbetia.util;

import org.json.JSONObject;

import java.util.List;

/**
 * Makes the {@link CachedImage} of a channel post from its media list (JSON objects with "id",
 * "url", "mimeType", "width" and "height"): the first picture of the list.
 */
public final class CachedImageFactory {

    private CachedImageFactory() {
    }

    private static JSONObject firstPicture(List<JSONObject> media) {
        if (media == null) {
            return null;
        }
        for (JSONObject item : media) {
            if (item != null && !item.optString("url", "").isEmpty()
                    && item.optString("mimeType", "image/").startsWith("image/")) {
                return item;
            }
        }
        return null;
    }

    /** The post's picture, or null when its media list has none. */
    public static CachedImage create(List<JSONObject> media, String channelId, String postId) {
        JSONObject picture = firstPicture(media);
        if (picture == null) {
            return null;
        }
        return new CachedImage(picture.optString("id", ""), postId, channelId + " " + postId, picture.optString("url"),
                picture.optString("mimeType", "image/jpeg"), picture.optInt("width", 0), picture.optInt("height", 0));
    }

    /** The url of the post's picture, "" when there is none. */
    public static String getMediaUri(List<JSONObject> media) {
        JSONObject picture = firstPicture(media);
        return picture == null ? "" : picture.optString("url");
    }
}
