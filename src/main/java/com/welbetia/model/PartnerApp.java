package com.welbetia.model;

import com.welbetia.util.TriState;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An app of a partner that works with the messenger (list "partnerApp"), known by its id.
 */
public final class PartnerApp extends JsonRecord {
    public String appId = "";
    public String uri = "";
    public String name = "";
    public String iconPath = "";
    public String imageId = "";
    /**
     * Where the app can be installed from.
     */
    public String installUrl = "";
    /**
     * The app's icon and the address that opens it from a chat; whether it needs a partner token.
     */
    public String iconUrl = "";
    public String invokeUrl = "";
    public boolean requiresToken;
    public String storeUrl = "";
    /**
     * Whether the app is registered with the user's account.
     */
    public TriState registered = TriState.MAYBE;
    public TriState enabled = TriState.MAYBE;
    /**
     * Whether the app can be used on this device.
     */
    public boolean isAvailable;

    public PartnerApp() {
    }

    PartnerApp(String appId) {
        this.appId = appId;
    }

    @Override
    public void parse(JSONObject element) {
        super.parse(element);
    }

    @Override
    public void notifyObservers() {
        if (exists == TriState.NO) {
            // an app the core doesn't know is not registered
            registered = TriState.NO;
        }
        super.notifyObservers();
    }

    private static TriState flag(JSONObject element, String name) {
        return element.has(name) ? (element.optBoolean(name) ? TriState.YES : TriState.NO) : TriState.NO;
    }

    @Override
    protected void readFields(JSONObject element) {
        appId = element.optString("id", appId);
        uri = element.optString("uri");
        name = element.optString("name");
        iconPath = element.optString("iconPath");
        imageId = element.optString("imageId");
        installUrl = element.optString("installUrl");
        iconUrl = element.optString("iconUrl");
        invokeUrl = element.optString("invokeUrl");
        requiresToken = element.optBoolean("requiresToken");
        storeUrl = element.optString("storeUrl");
        registered = flag(element, "registered");
        enabled = flag(element, "enabled");
        isAvailable = element.optBoolean("available");
    }

    @Override
    public String getPrimaryKey() {
        return appId;
    }

    @Override
    protected JSONObject keyElement() throws JSONException {
        return new JSONObject().put("id", appId);
    }
}
