package com.welbetia.model;

import com.welbetia.util.TriState;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An update a user shared with contacts (list "sharedPhoto"), known by its id: a photo, or a
 * change of avatar, name or status.
 */
public final class SharedPhoto extends JsonRecord {

    /**
     * What the update is.
     */
    public enum UpdateType {
        SharedPhoto,
        Avatar,
        Protected,
        PersonalMessage,
        NowPlayingMessage,
        NewContact,
        DisplayName,
        Unspecified;

        public static UpdateType parse(String name) {
            for (UpdateType value : values()) {
                if (value.name().equals(name)) {
                    return value;
                }
            }
            return Unspecified;
        }
    }

    /**
     * Whether the update was made on this device or came from a contact.
     */
    public enum Origin {
        Local,
        Remote
    }

    /**
     * Where the upload of a local photo stands (asset sharing uploads the Pending ones).
     */
    public enum Status {
        Pending,
        Unspecified
    }

    public String id = "";
    public Status status = Status.Unspecified;
    public UpdateType type = UpdateType.Unspecified;
    public Origin origin = Origin.Remote;
    public String contactUri = "";
    public String caption = "";
    public String label = "";
    public String name = "";
    public String path = "";
    public String imagePath = "";
    public String thumbnailUrl = "";
    public long timestamp;
    public int likeCount;
    public boolean liked;
    public TriState visible = TriState.MAYBE;

    public SharedPhoto() {
    }

    SharedPhoto(String id) {
        this.id = id;
    }

    @Override
    protected void readFields(JSONObject element) {
        id = element.optString("id", id);
        type = UpdateType.parse(element.optString("type"));
        origin = element.optBoolean("local") ? Origin.Local : Origin.Remote;
        contactUri = element.optString("contactUri");
        caption = element.optString("caption");
        label = element.optString("label");
        name = element.optString("name");
        path = element.optString("path");
        imagePath = element.optString("imagePath", path);
        thumbnailUrl = element.optString("thumbnailUrl");
        timestamp = element.optLong("timestamp");
        likeCount = element.optInt("likeCount");
        status = "Pending".equals(element.optString("status")) ? Status.Pending : Status.Unspecified;
        liked = element.optBoolean("liked");
        visible = element.has("visible") ? (element.optBoolean("visible") ? TriState.YES : TriState.NO) : TriState.YES;
    }

    @Override
    public String getPrimaryKey() {
        return id;
    }

    @Override
    protected JSONObject keyElement() throws JSONException {
        return new JSONObject().put("id", id);
    }
}
