package com.welbetia.store.dataobjects;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The services of the discover page, with the times their content last changed.
 */
public class ServiceList {
    public String id = "";
    /**
     * When services were last added.
     */
    public long newContentTs;
    /**
     * When services' details were last changed.
     */
    public long updatedContentTs;
    private final List<WebApp> services = new ArrayList<>();

    /**
     * Reads the list from its JSON ("virtualGoods" holds the services) and returns this list.
     */
    public ServiceList parse(JSONObject json) {
        id = json.optString("id");
        newContentTs = json.optLong("newContentTs", 0);
        updatedContentTs = json.optLong("updatedContentTs", 0);
        services.clear();
        JSONArray goods = json.optJSONArray("virtualGoods");
        if (goods != null) {
            for (int i = 0; i < goods.length(); i++) {
                JSONObject item = goods.optJSONObject(i);
                if (item != null) {
                    services.add(WebApp.parse(item));
                }
            }
        }
        return this;
    }

    public List<WebApp> getServices() {
        return services;
    }
}
