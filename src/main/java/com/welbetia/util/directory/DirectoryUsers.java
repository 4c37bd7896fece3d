package com.welbetia.util.directory;

import com.zennonix.app.AppLogger;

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

    public static List<DirectoryUser> toList(JSONArray array) {
        List<DirectoryUser> users = new ArrayList<DirectoryUser>();
        for (int i = 0; i < array.length(); i++) {
            if (array.optJSONObject(i) != null) {
                users.add(DirectoryUser.parse(array.optJSONObject(i)));
            }
        }
        return users;
    }
}
