/*
 * Holds one event of a group calendar as the core's JSON sends it, keyed and asked for by uri.
 * readFields takes several fields under either of two key names (id or uri, subject or title,
 * notes or description, start or startTime, end or endTime, allDayEvent or allDay), preferring the
 * first one named.
 */
package com.welbetia.calendar;

import com.welbetia.model.JsonRecord;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An event of a group calendar, known by its uri. Times are in seconds since the epoch; the
 * recurrence, when present, is the JSON object GroupCalendarManager turns into an RRULE.
 */
public final class Appointment extends JsonRecord {
    public enum AccessLevel {
        Public,
        Private
    }

    public String uri = "";
    public String title = "";
    public String description = "";
    public String location = "";
    public String timeZone = "";
    public String availability = "";
    public AccessLevel accessLevel = AccessLevel.Public;
    public long startTime;
    public long endTime;
    public boolean allDay;
    /**
     * Minutes before the start to remind, or -1 for no reminder.
     */
    public int reminderMinutes = -1;
    public JSONObject recurrence;
    public String originalSyncId;
    public String groupUri = "";

    public Appointment() {
    }

    Appointment(String uri) {
        this.uri = uri;
    }

    @Override
    protected void readFields(JSONObject element) {
        // The uri falls back to "id", then to the uri the record already holds, so an element
        // without either keeps the store's key.
        uri = element.optString("uri", element.optString("id", uri));
        groupUri = element.optString("groupUri", groupUri);
        title = element.optString("title", element.optString("subject"));
        description = element.optString("description", element.optString("notes"));
        location = element.optString("location");
        timeZone = element.optString("timeZone");
        availability = element.optString("availability");
        // Any other accessLevel, in any letter case, or a missing one, gives Public.
        accessLevel = "Private".equalsIgnoreCase(element.optString("accessLevel")) ? AccessLevel.Private : AccessLevel.Public;
        // With neither key present the time is 0.
        startTime = element.optLong("startTime", element.optLong("start"));
        endTime = element.optLong("endTime", element.optLong("end"));
        allDay = element.optBoolean("allDay", element.optBoolean("allDayEvent"));
        // A missing reminder resets to -1 on each read rather than keeping the earlier value.
        reminderMinutes = element.optInt("reminderMinutes", -1);
        recurrence = element.optJSONObject("recurrence");
        // Stays null unless the key is present; a present key gives its string, which can be
        // empty.
        originalSyncId = element.has("originalSyncId") ? element.optString("originalSyncId") : null;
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
