package com.welbetia.core;

import com.welbetia.model.JsonRecord;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A blocked update from a user (list "userBlockedItem"): an invitation or a message from or to
 * someone the user blocked, known by the user's uri and the kind of update.
 */
public final class ContactUpdate extends JsonRecord {

    /**
     * What was blocked.
     */
    public enum UpdateType {
        ContactInvitation,
        IncomingMessage,
        OutgoingMessage,
        /** Updates of the user's feed that were blocked (the blocked updates screen). */
        SharedPhoto,
        RecentUpdatePersonalMessage,
        NowPlaying,
        RecentUpdateAvatar,
        RecentUpdateDisplayName,
        Unspecified;

        public static UpdateType parse(String name) {
            for (UpdateType type : values()) {
                if (type.name().equalsIgnoreCase(name)) {
                    return type;
                }
            }
            return Unspecified;
        }
    }

    /**
     * Where an unblock comes from.
     */
    public enum Source {
        ContactInvitation,
        IncomingMessage,
        OutgoingMessage
    }

    public String userUri = "";
    /**
     * The PIN or address the blocked user is known by.
     */
    public String identifier = "";
    public UpdateType type = UpdateType.Unspecified;

    public ContactUpdate() {
    }

    @Override
    protected void readFields(JSONObject element) {
        userUri = element.optString("userUri", userUri);
        identifier = element.optString("identifier", userUri);
        type = UpdateType.parse(element.optString("type"));
    }

    @Override
    public String getPrimaryKey() {
        return userUri + type;
    }

    @Override
    protected JSONObject keyElement() throws JSONException {
        return new JSONObject().put("userUri", userUri).put("type", type.name());
    }
}
