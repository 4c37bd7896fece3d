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
    public enum MessageType {
        SharedPhoto,
        Avatar,
        Protected,
        PersonalMessage,
        NowPlayingMessage,
        NewContact,
        DisplayName,
        Unspecified;

        public static MessageType parse(String name) {
            for (MessageType value : values()) {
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
    public MessageType type = MessageType.Unspecified;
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
    /**
     * The text of a text update (a personal message, a display name), and the one it replaced.
     */
    public String text = "";
    public String previousText = "";
    /**
     * The ids of the picture of the update, and of its protected copy.
     */
    public String imageId = "";
    public String protectedId = "";
    public SendState sendState = SendState.Sent;
    /**
     * The protected content of an update of a protected contact.
     */
    public JSONObject protectedData = new JSONObject();
    /**
     * Whether the picture is on the device: YES once the core gave its path.
     */
    public TriState available = TriState.MAYBE;

    /**
     * Where sharing a picture of the user's own stands.
     */
    public enum SendState {
        Pending,
        Sent,
        Failed;

        public static SendState parse(String name) {
            for (SendState value : values()) {
                if (value.name().equals(name)) {
                    return value;
                }
            }
            return Sent;
        }
    }

    public SharedPhoto() {
    }

    SharedPhoto(String id) {
        this.id = id;
    }

    @Override
    protected void readFields(JSONObject element) {
        id = element.optString("id", id);
        type = MessageType.parse(element.optString("type"));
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
        text = element.optString("text");
        previousText = element.optString("previousText");
        imageId = element.optString("imageId");
        protectedId = element.optString("protectedId");
        sendState = SendState.parse(element.optString("sendState"));
        JSONObject protectedObject = element.optJSONObject("protectedData");
        protectedData = protectedObject != null ? protectedObject : new JSONObject();
        available = path.isEmpty() ? TriState.NO : TriState.YES;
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

    @Override
    public void notifyObservers() {
        super.notifyObservers();
    }
}
