package com.welbetia.model.protocol.outbound;

import com.welbetia.nativeservice.ServiceMessage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Accepts an unanswered invitation: a change of the core's "pendingContact" element to accepted,
 * with what else the answer carries (such as the answer to the inviter's security question).
 */
public final class PendingContactAccept extends ServiceMessage {
    private final JSONObject element = new JSONObject();

    public PendingContactAccept(String pendingContactId) {
        super("requestListChange", new JSONObject());
        put("id", pendingContactId);
        put("accepted", true);
        try {
            data.put("type", "pendingContact");
            data.put("elements", new JSONArray().put(element));
        } catch (JSONException e) {
            // fixed names never fail
        }
    }

    public PendingContactAccept put(String name, Object value) {
        try {
            element.put(name, value);
        } catch (JSONException e) {
            // a non-null name never fails
        }
        return this;
    }
}
