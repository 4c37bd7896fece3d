package com.welbetia.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One of the user's statuses (list "status"), known by its id: its text, and whether the user
 * shows as busy while it is set.
 */
public final class StatusItem extends JsonRecord {
    public long id;
    public String status = "";
    public boolean showBusy;

    public StatusItem() {
    }

    @Override
    protected void readFields(JSONObject element) {
        id = element.optLong("id", id);
        status = element.optString("status");
        showBusy = element.optBoolean("showBusy");
    }

    @Override
    public String getPrimaryKey() {
        return String.valueOf(id);
    }

    @Override
    protected JSONObject keyElement() throws JSONException {
        return new JSONObject().put("id", id);
    }
}
