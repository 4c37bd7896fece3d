package com.welbetia.calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Where the picture of a group asset message stands: its caption, the small preview shown until
 * the full picture is downloaded, and the download's state. Read from the message's asset JSON,
 * or from its "asset" object when it has one.
 */
public final class AssetDownloadInfo {

    public enum DownloadState {
        NotDownloaded,
        InProgress,
        Success,
        Failed,
        Unspecified;

        static DownloadState parse(String name) {
            for (DownloadState value : values()) {
                if (value.name().equals(name)) {
                    return value;
                }
            }
            return Unspecified;
        }
    }

    public final DownloadState state;
    public final String caption;
    public final String previewPath;
    public final String fullPath;

    /**
     * @param json the asset's JSON text; an empty or malformed text throws
     */
    public AssetDownloadInfo(String json) throws JSONException {
        JSONObject element = new JSONObject(json);
        JSONObject asset = element.optJSONObject("asset");
        if (asset == null) {
            asset = element;
        }
        state = DownloadState.parse(asset.optString("state", asset.optString("status")));
        caption = asset.optString("caption", element.optString("caption"));
        previewPath = asset.optString("previewPath");
        fullPath = asset.optString("fullPath", asset.optString("path"));
    }
}
