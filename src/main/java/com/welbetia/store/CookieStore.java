package com.welbetia.store;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.webkit.CookieManager;

import com.zennonix.app.AppLogger;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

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

    /** What a subscription app gives, told by its app id. */
    public enum ProductType {
        UNKNOWN,
        /** "vanity_pin": a custom PIN. */
        VANITY_PIN,
        /** "no_ads": no ads shown. */
        NO_ADS,
        /** "sticker_club": the sticker club's packs. */
        STICKER_CLUB;

        public static ProductType fromAppId(String appId) {
            if ("vanity_pin".equalsIgnoreCase(appId)) {
                return VANITY_PIN;
            }
            if ("no_ads".equalsIgnoreCase(appId)) {
                return NO_ADS;
            }
            if ("sticker_club".equalsIgnoreCase(appId)) {
                return STICKER_CLUB;
            }
            return UNKNOWN;
        }
    }

    /**
     * Opens a web app in the in-app browser: its cookie (when it has one) is handed to the web
     * views for cookieDomain first.
     */
    public static void openWebApp(Context context, String url, String name, JSONObject metadata,
            boolean internalStoreLinking, boolean keepInternalBrowser, String cookieDomain, String cookie,
            boolean newTask) {
        if (!TextUtils.isEmpty(cookieDomain) && !TextUtils.isEmpty(cookie)) {
            addCookie(new Pair<String, String>(cookieDomain, cookie));
        }
        Intent intent = new Intent();
        intent.setClassName(context, "com.welbetia.ui.activities.BrowserActivity");
        intent.putExtra("browser_url", url);
        intent.putExtra("internalStoreLinking", internalStoreLinking);
        intent.putExtra("keepInternalBrowser", keepInternalBrowser);
        if (newTask || !(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            AppLogger.logError(e, "Failed to open web app " + name);
        }
    }

    /** Opens the sticker club's page (its packs) in the in-app browser. */
    public static void openStickerClub(Activity activity, String appName, String url) {
        openWebApp(activity, url, appName, null, true, true, null, null, false);
    }

    /**
     * Adds the client's parameters to a store address: its platform and language.
     */
    public static void appendParameters(android.net.Uri.Builder builder) {
        builder.appendQueryParameter("platform", "android");
        builder.appendQueryParameter("locale", java.util.Locale.getDefault().toString());
    }
}
