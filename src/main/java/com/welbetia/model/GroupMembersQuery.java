package com.welbetia.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Which conversation's participants to read from the store (a chat, a multi-person chat or a
 * group conversation: all are conversations of the core).
 */
public final class GroupMembersQuery {
    private String conversationUri = "";

    public void setConversationUri(String conversationUri) {
        this.conversationUri = conversationUri == null ? "" : conversationUri;
    }

    public String getConversationUri() {
        return conversationUri;
    }

    public GroupMembersQuery forConversation(String conversationUri) {
        setConversationUri(conversationUri);
        return this;
    }

    public GroupMembersQuery forMpc(String mpcUri) {
        return forConversation(mpcUri);
    }

    /**
     * The values the participants must have.
     */
    JSONObject toCriteria() {
        JSONObject criteria = new JSONObject();
        try {
            criteria.put("conversationUri", conversationUri);
        } catch (JSONException e) {
            // a fixed name never fails
        }
        return criteria;
    }
}
