package com.welbetia.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An app of the store the user holds (list "app"), known by its app id.
 */
public final class StoreApp extends JsonRecord {
    public String appId = "";
    /**
     * Whether the user holds a running subscription to the app.
     */
    public boolean subscribed;

    public StoreApp() {
    }

    StoreApp(String appId) {
        this.appId = appId;
    }

    @Override
    protected void readFields(JSONObject element) {
        appId = element.optString("appId", appId);
        subscribed = element.optBoolean("subscribed");
    }

    @Override
    public String getPrimaryKey() {
        return appId;
    }

    @Override
    protected JSONObject keyElement() throws JSONException {
        return new JSONObject().put("appId", appId);
    }
}
