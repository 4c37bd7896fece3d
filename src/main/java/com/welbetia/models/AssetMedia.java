package com.welbetia.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A picture shared through the asset sharing service, as a message carries it: the file, its
 * thumbnail, its caption, and how far its download has come. The core sends it as the "assetImage"
 * element of the message's context.
 */
public final class AssetMedia {

    /** How far the picture's download has come (the core's "status"). */
    public enum Status {
        NotDownloaded,
        InProgress,
        Available,
        Failed
    }

    public final String path;
    public final String thumbnailPath;
    /** The thumbnail's path under the name the message's payload gives it. */
    public final String thumbnail;
    public final String caption;
    /** The file's extension, without the dot ("" when it has none). */
    public final String extension;
    public final Status status;

    /** A picture of this device about to be shared: it is available here already. */
    public AssetMedia(String path, String thumbnailPath, String caption) {
        this.path = path;
        this.thumbnailPath = thumbnailPath;
        this.thumbnail = thumbnailPath;
        this.caption = caption;
        this.extension = extensionOf(path);
        this.status = Status.Available;
    }

    /**
     * The picture a message context holds: its "assetImage" element (or the context itself),
     * which must have a "path"; a missing or unknown "status" reads as NotDownloaded.
     */
    public AssetMedia(JSONObject context) throws JSONException {
        JSONObject element = context.has("assetImage") ? context.getJSONObject("assetImage") : context;
        this.path = element.getString("path");
        this.thumbnailPath = element.optString("thumbnail", element.optString("thumbnailPath", ""));
        this.thumbnail = thumbnailPath;
        this.caption = element.optString("caption", context.optString("caption", ""));
        this.extension = element.optString("extension", extensionOf(path));
        Status read = Status.NotDownloaded;
        for (Status s : Status.values()) {
            if (s.name().equals(element.optString("status"))) {
                read = s;
            }
        }
        this.status = read;
    }

    private static String extensionOf(String path) {
        if (path == null) {
            return "";
        }
        int dot = path.lastIndexOf('.');
        int slash = path.lastIndexOf('/');
        return dot > slash && dot >= 0 ? path.substring(dot + 1) : "";
    }
}
