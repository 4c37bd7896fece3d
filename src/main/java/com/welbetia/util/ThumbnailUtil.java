package com.welbetia.util;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Picks among the thumbnails of a shared item (a JSON array of {"url", "width", "height"}).
 */
public final class ThumbnailUtil {

    private ThumbnailUtil() {
    }

    /**
     * The url of the smallest thumbnail that covers width x height, or of the largest one when none
     * does; null when there are none.
     */
    public static String selectThumbnail(JSONArray thumbnails, int width, int height) {
        if (thumbnails == null) {
            return null;
        }
        String best = null;
        long bestArea = Long.MAX_VALUE;
        String largest = null;
        long largestArea = -1L;
        for (int i = 0; i < thumbnails.length(); i++) {
            JSONObject thumbnail = thumbnails.optJSONObject(i);
            if (thumbnail == null || thumbnail.optString("url", "").isEmpty()) {
                continue;
            }
            int w = thumbnail.optInt("width", 0);
            int h = thumbnail.optInt("height", 0);
            long area = (long) w * h;
            if (w >= width && h >= height && area < bestArea) {
                best = thumbnail.optString("url");
                bestArea = area;
            }
            if (area > largestArea) {
                largest = thumbnail.optString("url");
                largestArea = area;
            }
        }
        return best != null ? best : largest;
    }

    public static String selectThumbnailUrl(JSONArray thumbnails, int width, int height) {
        return selectThumbnail(thumbnails, width, height);
    }
}
