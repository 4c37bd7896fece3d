package com.welbetia.model.requests;

import com.welbetia.nativeservice.ServiceMessage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Requests of the private chat request screen.
 */
public final class ChannelKind {
    private ChannelKind() {
    }

    /**
     * Removes the conversation from the core's list.
     */
    public static final class RemoveConversation extends ServiceMessage {
        public RemoveConversation(String conversationUri) {
            super("requestListRemove", new JSONObject());
            try {
                data.put("type", "conversation");
                data.put("elements", new JSONArray().put(new JSONObject().put("conversationUri", conversationUri)));
            } catch (JSONException e) {
                // fixed names never fail
            }
        }
    }

    /**
     * An action on a private chat.
     */
    public static final class ChannelAction extends ServiceMessage {
        public enum Operation {
            Remove,
            Accept,
            Decline
        }

        public ChannelAction(Operation operation, String conversationUri) {
            super("chatAction", new JSONObject());
            try {
                data.put("action", operation.name());
                data.put("conversationUri", conversationUri);
            } catch (JSONException e) {
                // fixed names never fail
            }
        }
    }
}
