package com.welbetia.util.directory;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppLogger;
import com.welbetia.model.Contact2;
import com.welbetia.util.TriState;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads back the directory users a search screen returned as text (a JSON array of
 * DirectoryUser.toJson elements).
 */
public final class DirectoryUsers {
    private DirectoryUsers() {
    }

    /** The array the text holds; empty when the text is missing or not an array. */
    public static JSONArray parse(String json) {
        if (json == null || json.isEmpty()) {
            return new JSONArray();
        }
        try {
            return new JSONArray(json);
        } catch (JSONException e) {
            AppLogger.logError(e, "directory users not read");
            return new JSONArray();
        }
    }

    /**
     * The user's contact with this uri, or null when the uri is empty or not a known contact.
     */
    static Contact2 contactOf(String uri) {
        if (uri == null || uri.isEmpty()) {
            return null;
        }
        Contact2 found = Alaska.getMainModel().getContact(uri);
        return found.exists == TriState.YES ? found : null;
    }

    public static List<DirectoryUser> toList(JSONArray array) {
        List<DirectoryUser> users = new ArrayList<DirectoryUser>();
        for (int i = 0; i < array.length(); i++) {
            if (array.optJSONObject(i) != null) {
                users.add(DirectoryUser.parse(array.optJSONObject(i), contactOf(array.optJSONObject(i).optString("userUri"))));
            }
        }
        return users;
    }
}
