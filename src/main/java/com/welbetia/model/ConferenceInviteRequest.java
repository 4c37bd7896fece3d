package com.welbetia.model;

import com.welbetia.model.JsonRecord;
import com.welbetia.util.TriState;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A request to invite a user into a group conversation, waiting for an answer (list "conferenceInviteRequest"), known by its id.
 */
public final class ConferenceInviteRequest extends JsonRecord {
    public String id = "";
    public String inviterId = "";
    public String inviteeId = "";

    public ConferenceInviteRequest() {
    }

    public ConferenceInviteRequest(String id) {
        this.id = id;
    }

    @Override
    protected void readFields(JSONObject element) {
        id = element.optString("id", id);
        inviterId = element.optString("inviterId");
        inviteeId = element.optString("inviteeId");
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
