package com.welbetia.calendar;

import com.welbetia.model.JsonRecord;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Something that happened in a group, shown in the updates feed (list "groupUpdates"), known by
 * its id within its group; timestamp is in milliseconds since the epoch.
 */
public final class GroupUpdate extends JsonRecord {

    public enum Type {
        MemberJoined,
        MemberLeft,
        PicturePost,
        PictureCommentPost,
        ListItemNew,
        ListCommentPost,
        CalendarEventNew,
        Unspecified;

        public static Type parse(String name) {
            for (Type value : values()) {
                if (value.name().equals(name)) {
                    return value;
                }
            }
            return Unspecified;
        }
    }

    public String id = "";
    public String groupUri = "";
    public Type type = Type.Unspecified;
    /**
     * The member the update is about (who joined, posted or commented).
     */
    public String contactUri = "";
    public String pictureId = "";
    /**
     * The uri of what a comment was made on.
     */
    public String parentUri = "";
    public String listId = "";
    public String eventId = "";
    public long timestamp;

    public GroupUpdate() {
    }

    GroupUpdate(String id, String groupUri) {
        this.id = id;
        this.groupUri = groupUri;
    }

    @Override
    protected void readFields(JSONObject element) {
        id = element.optString("id", id);
        groupUri = element.optString("groupUri", groupUri);
        type = Type.parse(element.optString("type"));
        contactUri = element.optString("contactUri");
        pictureId = element.optString("pictureId");
        parentUri = element.optString("parentUri");
        listId = element.optString("listId");
        eventId = element.optString("eventId");
        timestamp = element.optLong("timestamp");
    }

    @Override
    public String getPrimaryKey() {
        return groupUri + "|" + id;
    }

    @Override
    protected JSONObject keyElement() throws JSONException {
        return new JSONObject().put("id", id).put("groupUri", groupUri);
    }
}
