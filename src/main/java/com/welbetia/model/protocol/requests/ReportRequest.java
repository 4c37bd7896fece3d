package com.welbetia.model.protocol.requests;

import com.welbetia.nativeservice.ServiceMessage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collection;

/**
 * Asks the core for the details of reported posts ("post": list channelPost) or comments
 * ("comment": list channelPostComment), each element naming one by its key ({"id": key}). The id
 * set on it comes back with the answer (see ResultCallback).
 */
public final class ReportRequest extends ServiceMessage {

    public ReportRequest(Collection<JSONObject> keys, String kind) {
        super("requestListElements", new JSONObject());
        try {
            data.put("type", "comment".equals(kind) ? "channelPostComment" : "channelPost");
            data.put("elements", new JSONArray(keys));
        } catch (JSONException e) {
            // fixed names never fail
        }
    }

    /** Names the answer to this request. */
    public ReportRequest setId(String requestId) {
        try {
            data.put("cookie", requestId);
        } catch (JSONException e) {
            // a fixed name never fails
        }
        return this;
    }
}
