package com.welbetia.model.protocol.requests;

import com.welbetia.nativeservice.ServiceMessage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the core for a partner app's token; the core answers with a
 * "generatePartnerTokenResponse" that carries the same cookie.
 */
public final class PartnerTokenRequest extends ServiceMessage {

    public PartnerTokenRequest(String appId) {
        super("generatePartnerToken", new JSONObject());
        try {
            data.put("appId", appId);
        } catch (JSONException e) {
            // a fixed name never fails
        }
    }

    public PartnerTokenRequest cookie(String cookie) {
        try {
            data.put("cookie", cookie);
        } catch (JSONException e) {
            // a fixed name never fails
        }
        return this;
    }
}
