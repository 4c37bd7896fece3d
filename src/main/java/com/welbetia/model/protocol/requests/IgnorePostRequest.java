package com.welbetia.model.protocol.requests;

import com.welbetia.nativeservice.ServiceMessage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The owner of a channel dismisses the reports on one of its posts: the post stays, and is no
 * longer listed as reported (a change of the post's "reported" in list channelPost).
 */
public final class IgnorePostRequest extends ServiceMessage {

    public IgnorePostRequest(String channelUri, String postId) {
        super("requestListChange", new JSONObject());
        try {
            JSONObject element = new JSONObject()
                    .put("channelUri", channelUri)
                    .put("id", postId)
                    .put("reported", false)
                    .put("reportCount", 0)
                    .put("flagState", "Ignored");
            data.put("type", "channelPost");
            data.put("elements", new JSONArray().put(element));
        } catch (JSONException e) {
            // fixed names never fail
        }
    }
}
