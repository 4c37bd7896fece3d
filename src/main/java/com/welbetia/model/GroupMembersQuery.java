package com.welbetia.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Which conversation's participants to read from the store (a chat, a multi-person chat or a
 * group conversation: all are conversations of the core).
 */
public final class GroupMembersQuery {
    private String conversationUri = "";
    private ListStore.ListResult<GroupMember> participants;

    public GroupMembersQuery() {
    }

    /**
     * A query over participants already asked of the store (see DataStore.getParticipantList).
     */
    public GroupMembersQuery(DataStore store, ListStore.ListResult<GroupMember> participants) {
        this.participants = participants;
    }

    /**
     * The participants this query was made with; empty while the store is still asking the core.
     */
    public List<GroupMember> getMembers() {
        return participants == null ? new ArrayList<GroupMember>() : participants.get();
    }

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
