package com.welbetia.util.share;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds the payload of a shared video message: its caption, the paths of the video and its
 * thumbnail, its place in the batch shared, and any further fields.
 */
public class ShareBuilder {

    /** The payload's fields; callers may add their own. */
    public final Map<String, Object> fields = new LinkedHashMap<String, Object>();

    public ShareBuilder withCaption(String caption) {
        fields.put("caption", caption);
        return this;
    }

    public ShareBuilder withVideoPath(String videoPath) {
        fields.put("videoPath", videoPath);
        return this;
    }

    public ShareBuilder withThumbnailPath(String thumbnailPath) {
        fields.put("thumbnailPath", thumbnailPath);
        return this;
    }

    public ShareBuilder withPosition(int position) {
        fields.put("position", position);
        return this;
    }

    public JSONObject build() throws JSONException {
        JSONObject payload = new JSONObject();
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            payload.put(field.getKey(), field.getValue());
        }
        return payload;
    }
}
