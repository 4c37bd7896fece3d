/*
 * Holds one logged call of the list "callEvent". readFields fills the fields from a JSON element.
 * The id alone serves as both the primary key and the key element, so two elements with the same
 * id describe the same record.
 */
package com.welbetia.data;

import com.welbetia.model.JsonRecord;
import com.welbetia.util.TriState;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A voice or video call logged in a chat (list "callEvent"), known by its id.
 */
public final class CallEventInfo extends JsonRecord {
    public enum CallState {
        Ended,
        Disconnected,
        Missed,
        Cancelled,
        Declined,
        Busy,
        Unavailable,
        ConnectionError,
        Unspecified;

        /**
         * Matches names exactly, case included. An absent state reads as the empty string and,
         * like any unknown name, gives Unspecified.
         */
        static CallState parse(String name) {
            for (CallState value : values()) {
                if (value.name().equals(name)) {
                    return value;
                }
            }
            return Unspecified;
        }
    }

    public String id = "";
    public CallState state = CallState.Unspecified;
    /**
     * How long the call lasted, in seconds.
     */
    public long duration;
    public String userUri = "";
    public boolean protectedCall;
    public boolean incoming;

    public CallEventInfo() {
    }

    public CallEventInfo(String id) {
        this.id = id;
    }

    @Override
    protected void readFields(JSONObject element) {
        // Only id falls back to its current value when the element lacks it. Every other field is
        // reset to the default of optString, optLong or optBoolean (empty string, 0 or false), so
        // a partial element clears them.
        id = element.optString("id", id);
        state = CallState.parse(element.optString("state"));
        duration = element.optLong("duration");
        userUri = element.optString("userUri");
        protectedCall = element.optBoolean("protected");
        incoming = element.optBoolean("incoming");
    }

    @Override
    public String getPrimaryKey() {
        return id;
    }

    @Override
    protected JSONObject keyElement() throws JSONException {
        return new JSONObject().put("id", id);
    }
}
