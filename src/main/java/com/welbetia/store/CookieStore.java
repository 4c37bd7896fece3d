package com.welbetia.store;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.webkit.CookieManager;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppLogger;
import com.welbetia.model.StoreApp;
import com.welbetia.model.Subscription;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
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

    /** The user's subscription to the app, as the core holds it. */
    public static Subscription getSubscription(String appId) {
        return Alaska.getMainModel().getSubscription(appId);
    }

    /** The store app of this id the user holds, or null; the apps must have arrived. */
    public static StoreApp findApp(String appId) {
        for (StoreApp app : Alaska.getMainModel().getApps().get()) {
            if (TextUtils.equals(app.appId, appId)) {
                return app;
            }
        }
        return null;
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
     * Keeps the store's new content (ids such as "stickerpacks") as the set shown as new under
     * "collections_to_splat". The set is replaced only when the content is newer than the one kept,
     * so what the user has already opened does not show as new again.
     */
    public static void setNewContent(Set<String> ids, long contentTs) {
        SharedPreferences prefs = Alaska.getPreferences();
        if (ids == null || contentTs <= prefs.getLong("collections_content_time", 0)) {
            return;
        }
        prefs.edit()
                .putStringSet("collections_to_splat", new HashSet<String>(ids))
                .putLong("collections_content_time", contentTs)
                .apply();
    }

    public static void saveNewContent(JSONArray ids, long contentTs) {
        if (ids == null) {
            return;
        }
        Set<String> set = new HashSet<>();
        for (int i = 0; i < ids.length(); i++) {
            set.add(ids.optString(i));
        }
        setNewContent(set, contentTs);
    }

    /**
     * Adds the client's parameters to a store address: its platform, version and language.
     */
    public static void appendParameters(android.net.Uri.Builder builder) {
        builder.appendQueryParameter("platform", "android");
        builder.appendQueryParameter("version", Alaska.getInstance().getVersionName());
        builder.appendQueryParameter("locale", java.util.Locale.getDefault().toString());
    }

    /**
     * Opens the sticker store from a screen (from names it for the store's analytics), for a result
     * under requestCode: a purchase answers with the pack's id ("purchasedStickerPackId").
     */
    public static void openStore(Activity activity, int requestCode, String from) {
        Intent intent = com.welbetia.ui.activities.StickerPackListActivity.Companion.createIntent(activity, from);
        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            AppLogger.logError(e, "Failed to open the sticker store from " + from);
        }
    }

    /** The services (web apps) of the services list last saved (its path kept in the settings). */
    private static java.util.List<com.welbetia.store.dataobjects.WebApp> savedServices(com.zennonix.app.AppSettings settings) {
        String path = settings == null ? null : settings.getServicesPath();
        JSONObject json = TextUtils.isEmpty(path) ? null : com.welbetia.util.FileUtils.readJson(path);
        if (json == null) {
            return java.util.Collections.emptyList();
        }
        return new com.welbetia.store.dataobjects.ServiceList().parse(json).getServices();
    }

    private static void openService(Context context, com.welbetia.store.dataobjects.WebApp app, String url) {
        String cookie = null;
        String cookieDomain = null;
        if (app.needsCookie()) {
            cookie = com.welbetia.store.dataobjects.WebApp.generateCookie(app.getCookieKey(), url);
            cookieDomain = cookie == null ? null : app.getCookieDomain();
        }
        openWebApp(context, url, app.name, app.getMetadata(), false, true, cookieDomain, cookie, true);
    }

    /**
     * A service's web view handles the address when it is one of a saved service's addresses
     * (its base, alternative or deep link addresses): it is opened as that service and true is
     * returned.
     */
    public static boolean handlesUrl(String url, Context context, com.zennonix.app.AppSettings settings) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        for (com.welbetia.store.dataobjects.WebApp app : savedServices(settings)) {
            java.util.List<String> addresses = new java.util.ArrayList<String>();
            addresses.add(app.baseUrl);
            if (app.altUrls != null) {
                addresses.addAll(app.altUrls);
            }
            if (app.deepLinkUrls != null) {
                addresses.addAll(app.deepLinkUrls);
            }
            for (String address : addresses) {
                if (!TextUtils.isEmpty(address) && url.startsWith(address)) {
                    openService(context, app, url);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Opens the saved service that nameAndPath starts with (its name, then the path under its base
     * address) and returns the address opened; null when no service has that name.
     */
    public static String launch(String nameAndPath, Context context, com.zennonix.app.AppSettings settings) {
        if (TextUtils.isEmpty(nameAndPath)) {
            return null;
        }
        for (com.welbetia.store.dataobjects.WebApp app : savedServices(settings)) {
            if (!TextUtils.isEmpty(app.name) && nameAndPath.startsWith(app.name)) {
                String path = nameAndPath.substring(app.name.length());
                String url = app.baseUrl + path;
                openService(context, app, url);
                return url;
            }
        }
        return null;
    }
}
