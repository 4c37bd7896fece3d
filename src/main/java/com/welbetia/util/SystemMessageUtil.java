package com.welbetia.util;

import android.graphics.BitmapFactory;
import android.text.Html;
import android.widget.ImageView;

import com.welbetia.model.SystemMessage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the system messages the service sends (their content is a JSON object with "title",
 * "icon" and, for a group's message, "groupId").
 */
public final class SystemMessageUtil {

    private SystemMessageUtil() {
    }

    private static JSONObject content(SystemMessage message) {
        if (message == null || message.content == null || message.content.isEmpty()) {
            return new JSONObject();
        }
        try {
            return new JSONObject(message.content);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /** The title; with plain, its markup removed. */
    @SuppressWarnings("deprecation")
    public static String getTitle(SystemMessage message, boolean plain) {
        String title = content(message).optString("title", "");
        return plain ? Html.fromHtml(title).toString().trim() : title;
    }

    public static boolean hasGroupId(SystemMessage message) {
        return !getGroupId(message).isEmpty();
    }

    /** The id of the group the message is about, "" when none. */
    public static String getGroupId(SystemMessage message) {
        return content(message).optString("groupId", "");
    }

    /** Shows the message's icon (a local file) in view; throws when there is none, so the caller shows its default. */
    public static void loadIcon(SystemMessage message, ImageView view) {
        String icon = FileUtils2.resolvePath(content(message).optString("icon", ""));
        if (icon == null || icon.isEmpty() || !FileUtils.isExistingFile(icon)) {
            throw new IllegalStateException("No icon for system message " + (message == null ? null : message.id));
        }
        view.setImageBitmap(BitmapFactory.decodeFile(icon));
    }
}
