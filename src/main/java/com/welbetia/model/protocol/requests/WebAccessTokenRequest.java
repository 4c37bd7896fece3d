package com.welbetia.model.protocol.requests;

import com.welbetia.nativeservice.ServiceMessage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the core for a web access token; the core answers with a "webAccessTokenResponse" that
 * carries the same cookie, so the asker can tell its own answer apart.
 */
public final class WebAccessTokenRequest extends ServiceMessage {

    public WebAccessTokenRequest() {
        super("webAccessToken", new JSONObject());
    }

    public WebAccessTokenRequest cookie(String cookie) {
        try {
            data.put("cookie", cookie);
        } catch (JSONException e) {
            // a fixed name never fails
        }
        return this;
    }
}
