package com.welbetia.model;

import com.welbetia.util.TriState;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A participant of a conversation (list "participant"), known by the conversation's uri and the
 * participant's user uri. Callers name the user's uri userUri, contactUri, uri or contactId: they
 * all hold the same value.
 */
public final class GroupMember extends JsonRecord {

    /**
     * Where the participant stands in the conversation.
     */
    public enum ParticipantState {
        Active,
        Restricted,
        KeyExchange,
        Left;

        public static ParticipantState parse(String name) {
            return DataStore.byName(ParticipantState.class, name, Left);
        }
    }

    public String conversationUri = "";
    public String userUri = "";
    public String contactUri = "";
    public String uri = "";
    public String contactId = "";
    public ParticipantState state = ParticipantState.Left;
    /**
     * Whether the participant takes part: YES when active, MAYBE while keys are still being
     * exchanged, NO when restricted or gone.
     */
    public TriState status = TriState.MAYBE;

    public GroupMember() {
    }

    GroupMember(String conversationUri, String userUri) {
        this.conversationUri = conversationUri;
        setUserUri(userUri);
    }

    private void setUserUri(String userUri) {
        this.userUri = userUri;
        this.contactUri = userUri;
        this.uri = userUri;
        this.contactId = userUri;
    }

    @Override
    protected void readFields(JSONObject element) {
        conversationUri = element.optString("conversationUri", conversationUri);
        setUserUri(element.optString("userUri", userUri));
        state = ParticipantState.parse(element.optString("state"));
        switch (state) {
            case Active:
                status = TriState.YES;
                break;
            case KeyExchange:
                status = TriState.MAYBE;
                break;
            default:
                status = TriState.NO;
                break;
        }
    }

    @Override
    public String getPrimaryKey() {
        return conversationUri + "|" + userUri;
    }

    @Override
    protected JSONObject keyElement() throws JSONException {
        return new JSONObject().put("conversationUri", conversationUri).put("userUri", userUri);
    }
}
