package com.welbetia.calendar.request.group;

import com.welbetia.nativeservice.ServiceMessage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adds a picture (a file, resized already) to a group's pictures (list "groupPicture"); the set...
 * methods add its caption, thumbnail, and the chat and text of the notice the members get.
 */
public final class GroupPictureAddRequest extends ServiceMessage {

    private final JSONObject element;

    public GroupPictureAddRequest(String groupUri, String picturePath) {
        this(new JSONObject());
        with("groupUri", groupUri);
        with("mediaPath", picturePath);
    }

    private GroupPictureAddRequest(JSONObject element) {
        super("requestListAdd", body(element));
        this.element = element;
    }

    private static JSONObject body(JSONObject element) {
        JSONObject body = new JSONObject();
        try {
            body.put("type", "groupPicture");
            body.put("elements", new JSONArray().put(element));
        } catch (JSONException e) {
            // fixed names never fail
        }
        return body;
    }

    private GroupPictureAddRequest with(String name, Object value) {
        try {
            element.put(name, value);
        } catch (JSONException e) {
            // a fixed name never fails
        }
        return this;
    }

    public GroupPictureAddRequest setCaption(String caption) {
        return with("caption", caption == null ? "" : caption);
    }

    public GroupPictureAddRequest setThumbnailPath(String thumbnailPath) {
        return with("thumbnailPath", thumbnailPath);
    }

    /**
     * The group chat that tells its members about the picture.
     */
    public GroupPictureAddRequest setConversationUri(String conversationUri) {
        return with("conversationUri", conversationUri);
    }

    public GroupPictureAddRequest setNotificationText(String text) {
        return with("notificationText", text);
    }
}
