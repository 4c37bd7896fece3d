package com.welbetia.store;

import android.content.SharedPreferences;
import android.support.v4.util.Pair;
import android.webkit.CookieManager;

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

    /**
     * Hands a service's cookie (first: the address it belongs to, second: the cookie) to the web
     * views.
     */
    public static void addCookie(Pair<String, String> urlAndCookie) {
        setCookies(urlAndCookie);
    }

    /**
     * Hands each cookie to the web views; pairs missing an address or a cookie are skipped.
     */
    @SafeVarargs
    public static void setCookies(Pair<String, String>... urlsAndCookies) {
        CookieManager cookies = CookieManager.getInstance();
        for (Pair<String, String> urlAndCookie : urlsAndCookies) {
            if (urlAndCookie != null && urlAndCookie.first != null && urlAndCookie.second != null) {
                cookies.setCookie(urlAndCookie.first, urlAndCookie.second);
            }
        }
        cookies.flush();
    }
}
