package com.welbetia.model;

import com.welbetia.nativeservice.ServiceMessage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collection;

/**
 * A message to the core whose fields are set one by one before it is sent; the request classes of
 * Messages, Protocol and ProtocolMessages build on it.
 */
public class RequestMessage extends ServiceMessage {

    public RequestMessage(String type) {
        super(type, new JSONObject());
    }

    /**
     * Sets a field of the message's data; a null value removes it.
     */
    protected final void set(String name, Object value) {
        try {
            data.put(name, value);
        } catch (JSONException e) {
            // a non-null name never fails
        }
    }

    /**
     * A list request of this name on the core's list of this type, with these elements.
     */
    static RequestMessage list(String name, Collection<JSONObject> elements, String type) {
        RequestMessage message = new RequestMessage(name);
        message.set("type", type);
        message.set("elements", new JSONArray(elements));
        return message;
    }
}
