package com.welbetia.model;

import com.welbetia.util.TriState;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A user known to the core (list "user"), known by its uri.
 */
public final class Contact2 extends JsonRecord {
    public String uri = "";
    public String displayName = "";
    public String nickname = "";
    public String avatarHash = "";
    public long regId;
    public long userId;
    public List<String> pins = new ArrayList<String>();
    /**
     * The first of the PINs; empty when there is none.
     */
    public String pin = "";
    public String status = "";
    public String statusMessage = "";
    public String personalMessage = "";
    public boolean isContact;
    public TriState resolved = TriState.MAYBE;
    public TriState enterpriseState = TriState.MAYBE;

    public Contact2() {
    }

    Contact2(String uri) {
        this.uri = uri;
    }

    @Override
    protected void readFields(JSONObject element) {
        uri = element.optString("uri", uri);
        displayName = element.optString("displayName");
        nickname = element.optString("nickname");
        avatarHash = element.optString("avatarHash");
        regId = element.optLong("regId");
        userId = element.optLong("userId");
        pins = new ArrayList<String>();
        JSONArray pinArray = element.optJSONArray("pins");
        if (pinArray != null) {
            for (int i = 0; i < pinArray.length(); i++) {
                pins.add(pinArray.optString(i));
            }
        } else if (element.has("pin")) {
            pins.add(element.optString("pin"));
        }
        pin = pins.isEmpty() ? "" : pins.get(0);
        status = element.optString("status");
        statusMessage = element.optString("statusMessage");
        personalMessage = element.optString("personalMessage");
        isContact = element.optBoolean("isContact", true);
        resolved = element.has("resolved") ? (element.optBoolean("resolved") ? TriState.YES : TriState.NO) : TriState.YES;
        enterpriseState = element.has("enterprise") ? (element.optBoolean("enterprise") ? TriState.YES : TriState.NO) : TriState.NO;
    }

    @Override
    public String getPrimaryKey() {
        return uri;
    }

    @Override
    protected JSONObject keyElement() throws JSONException {
        return new JSONObject().put("uri", uri);
    }
}
