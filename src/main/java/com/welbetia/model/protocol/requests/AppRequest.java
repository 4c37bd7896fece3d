package com.welbetia.model.protocol.requests;

import com.welbetia.nativeservice.ServiceMessage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collection;

/**
 * A request on one of the core's lists whose answer carries the transaction id set on it, so the
 * screen that asked can tell its answer apart.
 */
public final class AppRequest extends ServiceMessage {

    public AppRequest(String name, Collection<JSONObject> elements, String type) {
        super(name, new JSONObject());
        try {
            data.put("type", type);
            data.put("elements", new JSONArray(elements));
        } catch (JSONException e) {
            // fixed names never fail
        }
    }

    public AppRequest setTransactionId(String transactionId) {
        try {
            data.put("cookie", transactionId);
        } catch (JSONException e) {
            // a fixed name never fails
        }
        return this;
    }
}
