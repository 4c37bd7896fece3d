package com.welbetia.calendar;

import com.welbetia.model.JsonRecord;
import com.welbetia.util.TriState;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An event of a group's calendar as the group screens show it, known by its uri. Times are in
 * seconds since the epoch; dateStatus stays MAYBE until the event's dates are known.
 */
public final class CalendarEvent extends JsonRecord {
    public String uri = "";
    public String subject = "";
    public String location = "";
    public String ownerUri = "";
    public long startSeconds;
    public long endSeconds;
    public boolean allDay;
    public TriState dateStatus = TriState.MAYBE;

    public CalendarEvent() {
    }

    CalendarEvent(String uri) {
        this.uri = uri;
    }

    @Override
    protected void readFields(JSONObject element) {
        uri = element.optString("uri", uri);
        subject = element.optString("subject", element.optString("title"));
        location = element.optString("location");
        ownerUri = element.optString("ownerUri");
        allDay = element.optBoolean("allDay", element.optBoolean("allDayEvent"));
        dateStatus = element.has("startTime") || element.has("start") ? TriState.YES : TriState.MAYBE;
        startSeconds = element.optLong("startTime", element.optLong("start"));
        endSeconds = element.optLong("endTime", element.optLong("end"));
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
