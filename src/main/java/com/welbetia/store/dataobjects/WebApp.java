package com.welbetia.store.dataobjects;

import android.net.Uri;
import android.text.TextUtils;

import com.zennonix.app.Alaska;
import com.welbetia.store.CookieStore;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A service (app, subscription, web page or collection) as the store lists it.
 */
public class WebApp {
    public String id = "";
    public String name = "";
    /**
     * A {@link ServiceType} name.
     */
    public String type = "";
    public String iconUrl = "";
    public String invocationUrl = "";
    public String authUrl = "";
    public String baseUrl = "";
    /**
     * Other addresses of the service; null when the list gives none.
     */
    public List<String> altUrls;
    public List<String> deepLinkUrls;
    /**
     * When the service's details last changed, as the list's text.
     */
    public String timeUpdated = "";
    /**
     * When the service was last listed as new content.
     */
    public long contentTs;
    /** "cookieKey": the name of the cookie the app reads (the app's id when absent). */
    public String cookieKey = "";
    /** "metadata": what the app's screen is handed. */
    public JSONObject metadata = new JSONObject();

    public String getId() {
        return id;
    }

    static WebApp parse(JSONObject json) {
        WebApp app = new WebApp();
        app.id = json.optString("id");
        app.name = json.optString("name");
        app.type = json.optString("type");
        app.iconUrl = json.optString("iconUrl");
        app.invocationUrl = json.optString("invocationUrl");
        app.authUrl = json.optString("authUrl");
        app.baseUrl = json.optString("baseUrl");
        app.altUrls = strings(json.optJSONArray("altUrls"));
        app.deepLinkUrls = strings(json.optJSONArray("deepLinkUrls"));
        app.timeUpdated = json.optString("timeUpdated");
        app.contentTs = json.optLong("contentTs", 0);
        app.cookieKey = json.optString("cookieKey", app.id);
        JSONObject metadata = json.optJSONObject("metadata");
        app.metadata = metadata != null ? metadata : new JSONObject();
        return app;
    }

    private static List<String> strings(JSONArray array) {
        if (array == null) {
            return null;
        }
        List<String> list = new ArrayList<>(array.length());
        for (int i = 0; i < array.length(); i++) {
            list.add(array.optString(i));
        }
        return list;
    }

    /** Whether the app is newer than the time kept under the preference key (the last visit). */
    public boolean isNewSince(String lastViewedKey) {
        return contentTs > Alaska.getPreferences().getLong(lastViewedKey, 0);
    }

    /** The user opened the app: it no longer shows as new. */
    public void markAsOpened() {
        CookieStore.removePending(Alaska.getPreferences(), id, "apps_to_splat");
    }

    /** Whether the app signs the user in (it has an address to sign in at), through a cookie. */
    public boolean needsCookie() {
        return !TextUtils.isEmpty(authUrl);
    }

    public String getCookieKey() {
        return TextUtils.isEmpty(cookieKey) ? id : cookieKey;
    }

    /** The host the app's cookie is for: its base address's. */
    public String getCookieDomain() {
        return Uri.parse(baseUrl).getHost();
    }

    public JSONObject getMetadata() {
        return metadata;
    }

    /**
     * The cookie that hands the app the client's parameters (those of the store's requests) and
     * the address it was invoked with; null without a key or address.
     */
    public static String generateCookie(String cookieKey, String url) {
        if (TextUtils.isEmpty(cookieKey) || TextUtils.isEmpty(url)) {
            return null;
        }
        Uri.Builder builder = Uri.parse(url).buildUpon();
        CookieStore.appendParameters(builder);
        return cookieKey + "=" + Uri.encode(builder.build().toString());
    }

    /** The app's address: path under baseUrl, naming the cookie the app reads. */
    public static String buildUrl(String baseUrl, String path, String cookieKey) {
        Uri.Builder builder = Uri.parse(baseUrl).buildUpon();
        if (!TextUtils.isEmpty(path)) {
            builder.appendEncodedPath(path);
        }
        if (!TextUtils.isEmpty(cookieKey)) {
            builder.appendQueryParameter("cookie", cookieKey);
        }
        return builder.build().toString();
    }

    @Override
    public String toString() {
        return "WebApp{id=" + id + ", name=" + name + ", type=" + type + "}";
    }
}
