package com.welbetia.bbid;

import com.welbetia.calendar.ContactStore;
import com.welbetia.nativeservice.AdApiClient;

/**
 * The store of the core's groups channel as the app reads it.
 */
public class BbidModel extends ContactStore {

    public BbidModel(AdApiClient client) {
        super(client);
    }

    /**
     * The bbid the core holds for a conversation (list "bbid": {"id": conversation, "bbid"}).
     */
    public void setBbid(String conversationId, String bbid) {
        java.util.List<org.json.JSONObject> elements = new java.util.ArrayList<org.json.JSONObject>();
        try {
            elements.add(new org.json.JSONObject().put("id", conversationId).put("bbid", bbid));
        } catch (org.json.JSONException e) {
            // fixed names never fail
        }
        send(com.welbetia.model.DataStore.Requests.listChange(elements, "bbid"));
    }

    /**
     * Whether the core holds a bbid for the conversation; false while it has not answered.
     */
    public boolean isBbidKnown(String conversationId) {
        return lookup("bbid", conversationId).exists == com.welbetia.util.TriState.YES;
    }

    public String getBbid(String conversationId) {
        return lookup("bbid", conversationId).json.optString("bbid");
    }
}
