package com.welbetia.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A subscription of the user to a store app, known by the app's id.
 */
public final class Subscription extends JsonRecord {
    public String appId = "";
    public boolean active;
    /**
     * When the subscription ends, in milliseconds since the epoch.
     */
    public long expiryTime;
    /**
     * Where it was bought, by the name SubscriptionPlatform.fromValue reads.
     */
    public String platform = "";

    public Subscription() {
    }

    public Subscription(String appId) {
        this.appId = appId;
    }

    @Override
    protected void readFields(JSONObject element) {
        appId = element.optString("appId", appId);
        active = element.optBoolean("active");
        expiryTime = element.optLong("expiryTime");
        platform = element.optString("platform");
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
