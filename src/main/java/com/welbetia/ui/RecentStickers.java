package com.welbetia.ui;

import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;

/**
 * The stickers the user sent last, most recent first, kept in the preferences as their ids each
 * followed by "###" (the pager writes them after each pick).
 */
public final class RecentStickers {
    public final SharedPreferences preferences;

    public RecentStickers(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public ArrayList<String> getRecentStickerIds() {
        ArrayList<String> ids = new ArrayList<>();
        String stored = preferences.getString("recently_used_sticker", "");
        for (String id : stored.split("###")) {
            if (!TextUtils.isEmpty(id)) {
                ids.add(id);
            }
        }
        return ids;
    }
}
