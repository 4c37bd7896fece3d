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
    public String userUri = "";
    /**
     * The same as userUri: the contact the address belongs to.
     */
    public String contactId = "";
    public String displayName = "";
    /**
     * The same as exists: MAYBE while the core is asked, YES when the address is known to it.
     */
    public TriState found = TriState.MAYBE;
    public TriState state = TriState.MAYBE;

    public InviteeRecord() {
    }

    InviteeRecord(String identifier) {
        this.identifier = identifier;
    }

    @Override
    protected void readFields(JSONObject element) {
        identifier = element.optString("id", identifier);
        userUri = element.optString("userUri");
        contactId = userUri;
        displayName = element.optString("displayName");
    }

    @Override
    public void notifyObservers() {
        found = exists;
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
