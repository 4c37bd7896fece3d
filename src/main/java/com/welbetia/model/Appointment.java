package com.welbetia.model;

import com.welbetia.util.TriState;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A calendar appointment shared in a chat (list "appointment"), known by its uri. Times are in
 * seconds since the epoch.
 */
public final class Appointment extends JsonRecord {
    public String uri = "";
    public String name = "";
    public String path = "";
    public String fileName = "";
    public String suggestedFilename = "";
    public String mimeType = "";
    public String timeZone = "";
    /**
     * Whether the file is on the device: YES once the core gave its path.
     */
    public TriState availability = TriState.MAYBE;
    public long startTime;
    public long endTime;
    public boolean allDay;
    /**
     * Minutes before the start to remind, or -1 for no reminder.
     */
    public int reminderMinutes = -1;

    public Appointment() {
    }

    Appointment(String uri) {
        this.uri = uri;
    }

    @Override
    protected void readFields(JSONObject element) {
        uri = element.optString("uri", uri);
        name = element.optString("name");
        path = element.optString("path");
        fileName = element.optString("fileName");
        suggestedFilename = element.optString("suggestedFilename");
        mimeType = element.optString("mimeType");
        timeZone = element.optString("timeZone");
        startTime = element.optLong("startTime");
        endTime = element.optLong("endTime");
        allDay = element.optBoolean("allDay");
        reminderMinutes = element.optInt("reminderMinutes", -1);
    }

    @Override
    public String getPrimaryKey() {
        return uri;
    }

    @Override
    protected JSONObject keyElement() throws JSONException {
        return new JSONObject().put("uri", uri);
    }

    /**
     * The names the rows read the shared appointment file by: id is the uri, transferId the file
     * transfer that carries it, filePath the path.
     */
    public String id = "";
    public String transferId = "";
    public String organizerId = "";
    public String filePath = "";
    public long size;
    public TriState available = TriState.MAYBE;
    public TriState accepted = TriState.MAYBE;

    @Override
    public void parse(JSONObject element) {
        super.parse(element);
        if (element == null) {
            return;
        }
        id = uri;
        transferId = element.optString("transferId");
        organizerId = element.optString("organizerId");
        filePath = path;
        size = element.optLong("size");
        available = path.isEmpty() ? TriState.NO : TriState.YES;
        availability = available;
        accepted = Conversation.tri(element, "accepted", TriState.NO);
    }

    @Override
    public void notifyObservers() {
        super.notifyObservers();
    }
}
