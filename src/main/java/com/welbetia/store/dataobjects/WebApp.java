package com.welbetia.store.dataobjects;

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

    @Override
    public String toString() {
        return "WebApp{id=" + id + ", name=" + name + ", type=" + type + "}";
    }
}
