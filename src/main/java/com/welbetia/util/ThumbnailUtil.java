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

    /**
     * The thumbnails of a picked file as {url, width, height} entries: each thumbnail is keyed by
     * its size ("640x480"); the file's icon, when there is one, comes first with no size.
     */
    public static JSONArray buildThumbnailArray(android.net.Uri icon, java.util.Map<String, android.net.Uri> thumbnails) {
        JSONArray array = new JSONArray();
        try {
            if (icon != null) {
                array.put(new JSONObject().put("url", icon.toString()).put("width", 0).put("height", 0));
            }
            if (thumbnails != null) {
                for (java.util.Map.Entry<String, android.net.Uri> entry : thumbnails.entrySet()) {
                    if (entry.getValue() == null) {
                        continue;
                    }
                    String[] size = entry.getKey().split("x");
                    int width = 0;
                    int height = 0;
                    if (size.length == 2) {
                        try {
                            width = Integer.parseInt(size[0].trim());
                            height = Integer.parseInt(size[1].trim());
                        } catch (NumberFormatException e) {
                            // a key that is no size keeps 0 x 0
                        }
                    }
                    array.put(new JSONObject().put("url", entry.getValue().toString())
                            .put("width", width).put("height", height));
                }
            }
        } catch (org.json.JSONException e) {
            // fixed names never fail
        }
        return array;
    }
}
