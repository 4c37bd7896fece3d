package com.welbetia.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A picture the user shared in the feeds (core list "sharedPhoto"), known by its id. A Pending one
 * of the user's own still has to be uploaded to the asset server from its local path.
 */
public final class SharedPhoto extends JsonRecord {
    public String id = "";
    public String path = "";
    public String senderUri = "";
    public Type type;
    public Status status;

    public enum Type {
        SharedPhoto,
        Avatar
    }

    public enum Status {
        Pending
    }

    @Override
    protected void readFields(JSONObject element) {
        id = element.optString("id", id);
        path = element.optString("path");
        senderUri = element.optString("senderUri");
        type = parse(Type.class, element.optString("type"));
        status = parse(Status.class, element.optString("status"));
    }

    private static <E extends Enum<E>> E parse(Class<E> kind, String name) {
        for (E value : kind.getEnumConstants()) {
            if (value.name().equals(name)) {
                return value;
            }
        }
        return null;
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
