package com.welbetia.calendar;

import com.welbetia.model.JsonRecord;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An event of a group as the group's profile card lists it, known by its uri. Times are in seconds
 * since the epoch.
 */
public final class GroupEvent extends JsonRecord {
    public String uri = "";
    public String title = "";
    public long startTime;
    public long endTime;

    public GroupEvent() {
    }

    GroupEvent(String uri) {
        this.uri = uri;
    }

    @Override
    protected void readFields(JSONObject element) {
        uri = element.optString("uri", uri);
        title = element.optString("title", element.optString("subject"));
        startTime = element.optLong("startTime", element.optLong("start"));
        endTime = element.optLong("endTime", element.optLong("end"));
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
