package com.welbetia.util.media;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The video a group chat message carries, as the message's JSON: the video and its thumbnail
 * (encoded file contents), its caption and its length in seconds.
 */
public final class VideoMessage {

    private VideoMessage() {
    }

    public static final class Builder {
        private final JSONObject video = new JSONObject();

        private Builder put(String name, Object value) {
            try {
                video.put(name, value);
            } catch (JSONException e) {
                // a fixed name never fails
            }
            return this;
        }

        public Builder setVideoData(String videoData) {
            return put("videoData", videoData);
        }

        public Builder setThumbnailData(String thumbnailData) {
            return put("thumbnailData", thumbnailData);
        }

        public Builder setCaption(String caption) {
            return put("caption", caption == null ? "" : caption);
        }

        public Builder setDuration(long durationSeconds) {
            return put("duration", durationSeconds);
        }

        public JSONObject build() {
            return video;
        }
    }
}
