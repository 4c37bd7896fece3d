package com.welbetia.model.messages.outgoing;

import com.welbetia.nativeservice.ServiceMessage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A request to the core about one element of its "channel" list (add, change or remove), whose
 * fields the callers set one by one; a cookie names its answer.
 */
public class ChannelListRequest extends ServiceMessage {
    protected final JSONObject element = new JSONObject();

    protected ChannelListRequest(String name) {
        super(name, new JSONObject());
        try {
            data.put("type", "channel");
            data.put("elements", new JSONArray().put(element));
        } catch (JSONException e) {
            // fixed names never fail
        }
    }

    protected final void set(String name, Object value) {
        try {
            element.put(name, value);
        } catch (JSONException e) {
            // a non-null name never fails
        }
    }

    /**
     * Names the answer to this request (the core sends the cookie back).
     */
    public final void setCookie(String cookie) {
        try {
            data.put("cookie", cookie);
        } catch (JSONException e) {
            // a non-null name never fails
        }
    }
}
