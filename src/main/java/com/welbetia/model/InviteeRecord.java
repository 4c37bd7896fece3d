package com.welbetia.model;

import com.welbetia.util.TriState;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the core knows about an address an invitation names (list "invitee"), known by the address
 * (a PIN, an email address, a phone number): the user it belongs to, if any.
 */
public final class InviteeRecord extends JsonRecord {
    public String identifier = "";
    public String contactId = "";
    public String displayName = "";
    public TriState state = TriState.MAYBE;

    public InviteeRecord() {
    }

    InviteeRecord(String identifier) {
        this.identifier = identifier;
    }

    @Override
    protected void readFields(JSONObject element) {
        identifier = element.optString("id", identifier);
        contactId = element.optString("userUri");
        displayName = element.optString("displayName");
    }

    @Override
    public void notifyObservers() {
        state = exists;
        super.notifyObservers();
    }

    @Override
    public String getPrimaryKey() {
        return identifier;
    }

    @Override
    protected JSONObject keyElement() throws JSONException {
        return new JSONObject().put("id", identifier);
    }
}
