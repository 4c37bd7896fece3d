package com.welbetia.calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Where the file of a group message (a video) stands: read from the message's "video" object
 * (its "transferState", "path", ...), or from the JSON given when it has none.
 */
public final class TransferState {

    public enum Result {
        NotDownloaded,
        InProgress,
        Success,
        Failed,
        Unspecified;

        static Result parse(String name) {
            for (Result value : values()) {
                if (value.name().equals(name)) {
                    return value;
                }
            }
            return Unspecified;
        }
    }

    public final Result status;
    public final String path;
    public final String thumbnailPath;
    public final String caption;
    /**
     * The length of the video, in seconds.
     */
    public final long duration;

    /**
     * @param json the message's JSON text; an empty or malformed text throws
     */
    public TransferState(String json) throws JSONException {
        this(new JSONObject(json));
    }

    public TransferState(JSONObject json) throws JSONException {
        if (json == null) {
            throw new JSONException("no transfer data");
        }
        JSONObject transfer = json.optJSONObject("video");
        if (transfer == null) {
            transfer = json;
        }
        status = Result.parse(transfer.optString("transferState", transfer.optString("status")));
        path = transfer.optString("path");
        thumbnailPath = transfer.optString("thumbnailPath");
        caption = transfer.optString("caption", json.optString("caption"));
        duration = transfer.optLong("duration");
    }
}
