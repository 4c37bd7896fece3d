package com.welbetia.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A video a message carries: the file, its thumbnail, caption and length, and how far its
 * download has come. The core sends it as the "video" element of the message's context.
 */
public final class MediaItemModel {

    /** How far the video's download has come (the core's "status"). */
    public enum Availability {
        NotDownloaded,
        InProgress,
        Available,
        Failed,
        Unspecified;

        /** The availability, Unspecified for none. */
        public static Availability from(Availability availability) {
            return availability != null ? availability : Unspecified;
        }

        static Availability parse(String name) {
            for (Availability a : values()) {
                if (a.name().equals(name)) {
                    return a;
                }
            }
            return Unspecified;
        }
    }

    public final String path;
    public final String thumbnailPath;
    public final String caption;
    /** The video's length in seconds. */
    public final long duration;
    public final Availability availability;

    /**
     * The video a message context holds: its "video" element (or the context itself), which must
     * have a "path".
     */
    public MediaItemModel(JSONObject context) throws JSONException {
        JSONObject element = context.has("video") ? context.getJSONObject("video") : context;
        path = element.getString("path");
        thumbnailPath = element.optString("thumbnail", element.optString("thumbnailPath", ""));
        caption = element.optString("caption", context.optString("caption", ""));
        duration = element.optLong("duration", 0L);
        availability = Availability.parse(element.optString("status"));
    }
}
