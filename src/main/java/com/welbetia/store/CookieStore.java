package com.welbetia.store;

import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * The store's markers kept in preferences: sets of item ids, each set under its own key, for the
 * items still to update or still shown as new ("splat").
 */
public final class CookieStore {

    private CookieStore() {
    }

    /**
     * True if the id is in the set stored under the key.
     */
    public static boolean isPending(SharedPreferences prefs, String id, String key) {
        return prefs.getStringSet(key, new HashSet<String>()).contains(id);
    }

    /**
     * Takes the id out of the set stored under the key.
     */
    public static void removePending(SharedPreferences prefs, String id, String key) {
        Set<String> ids = new HashSet<>(prefs.getStringSet(key, new HashSet<String>()));
        if (ids.remove(id)) {
            prefs.edit().putStringSet(key, ids).apply();
        }
    }

    /**
     * True while the item is still marked as new under the key.
     */
    public static boolean hasNewContent(SharedPreferences prefs, String id, String key) {
        return isPending(prefs, id, key);
    }

    /**
     * The user opened the item: it is no longer shown as new.
     */
    public static void clearSplat(SharedPreferences prefs, String id, String key) {
        removePending(prefs, id, key);
    }
}
