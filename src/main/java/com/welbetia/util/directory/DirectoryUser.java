package com.welbetia.util.directory;

import com.welbetia.model.AvatarContent;
import com.welbetia.model.Contact2;

import org.json.JSONObject;

/**
 * A person found in the enterprise (cloud) directory: the directory's registration id, name,
 * e-mail, a line of details (title, department), and the PIN once known. When the person is one
 * of the user's contacts, contact is that contact.
 */
public final class DirectoryUser {
    public final long regId;
    public final String displayName;
    public final String email;
    public final String info;
    public final String userUri;
    public String pin;
    public final Contact2 contact;

    public DirectoryUser(long regId, String displayName, String email, String info, String userUri, String pin,
            Contact2 contact) {
        this.regId = regId;
        this.displayName = displayName == null ? "" : displayName;
        this.email = email == null ? "" : email;
        this.info = info == null ? "" : info;
        this.userUri = userUri == null ? "" : userUri;
        this.pin = pin == null ? "" : pin;
        this.contact = contact;
    }

    /**
     * Reads one user of a directory answer; contact is the user's contact with that uri, or null.
     */
    public static DirectoryUser parse(JSONObject element, Contact2 contact) {
        return new DirectoryUser(element.optLong("regId", -1), element.optString("displayName"), element.optString("email"),
                element.optString("info"), element.optString("userUri"), element.optString("pin"), contact);
    }

    /**
     * The fields parse reads, so a selection can travel in an intent as text.
     */
    public JSONObject toJson() {
        JSONObject element = new JSONObject();
        try {
            element.put("regId", regId).put("displayName", displayName).put("email", email).put("info", info)
                    .put("userUri", userUri).put("pin", pin);
        } catch (org.json.JSONException e) {
            com.zennonix.app.AppLogger.logError(e);
        }
        return element;
    }

    /**
     * The directory has no pictures: no avatar content, so the avatar shows its default.
     */
    public AvatarContent getAvatarContent() {
        return null;
    }
}
