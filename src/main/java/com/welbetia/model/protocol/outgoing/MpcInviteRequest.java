package com.welbetia.model.protocol.outgoing;

import com.welbetia.nativeservice.ServiceMessage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collection;

/**
 * Invites users (by uri or PIN) into a multi-person conversation.
 */
public final class MpcInviteRequest extends ServiceMessage {

    public MpcInviteRequest(String conversationUri, Collection<JSONObject> invitees) {
        super("mpcInvite", new JSONObject());
        try {
            data.put("conversationUri", conversationUri);
            data.put("invitees", new JSONArray(invitees));
        } catch (JSONException e) {
            // fixed names never fail
        }
    }
}
