package com.welbetia.model;

import com.welbetia.models.LargeMessageState;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collection;

/**
 * Messages of the chat screens to the core: messages sent into conversations, actions on a chat,
 * requests for message statistics, and that channel notifications were seen.
 */
public final class ProtocolMessages {
    private ProtocolMessages() {
    }

    /**
     * New outgoing messages: adds to the core's "message" list, one element per conversation (or
     * per user, into the chat with that user); the core gives each its id and sends it back as a
     * message of the conversation.
     */
    static class OutgoingMessages extends RequestMessage {
        final JSONArray elements = new JSONArray();

        OutgoingMessages(String text, Collection<String> conversationUris, String type) {
            this(text, "conversationUri", conversationUris, type);
        }

        OutgoingMessages(String text, String addressedBy, Collection<String> uris, String type) {
            super("requestListAdd");
            set("type", "message");
            set("elements", elements);
            for (String uri : uris) {
                JSONObject element = new JSONObject();
                try {
                    element.put(addressedBy, uri)
                            .put("type", type)
                            .put("content", text)
                            .put("incoming", false)
                            .put("state", "Sending");
                } catch (JSONException e) {
                    // fixed names never fail
                }
                elements.put(element);
            }
        }

        /**
         * Sets a field of every message of the request.
         */
        final void setField(String name, Object value) {
            for (int i = 0; i < elements.length(); i++) {
                try {
                    elements.getJSONObject(i).put(name, value);
                } catch (JSONException e) {
                    // each element is an object with a non-null name
                }
            }
        }
    }

    public static final class Requests {
        private Requests() {
        }

        /**
         * An action on a chat, such as ending it.
         */
        public static final class ChannelAction extends RequestMessage {
            public enum Action {
                Remove,
                Leave,
                Hide
            }

            public ChannelAction(Action action, String conversationUri) {
                super("chatAction");
                set("action", action.name());
                set("conversationUri", conversationUri);
            }
        }

        /**
         * A message of some type into a conversation (a quote, a reply in a context, a large
         * message).
         */
        public static final class MessageInfo extends OutgoingMessages {
            public enum Priority {
                None,
                High
            }

            public enum Type {
                Text,
                Quote,
                LargeMessage,
                Link,
                Image,
                SharedUrl,
                Unspecified;

                /**
                 * The type of this name; a name with no type here is Unspecified.
                 */
                public static Type fromString(String name) {
                    for (Type value : values()) {
                        if (value.name().equalsIgnoreCase(name)) {
                            return value;
                        }
                    }
                    return Unspecified;
                }
            }

            public MessageInfo(String text, String conversationUri, Type type) {
                super(text, java.util.Collections.singletonList(conversationUri), type == Type.Unspecified ? Type.Text.name() : type.name());
            }

            public MessageInfo setPriority(Priority priority) {
                setField("priority", priority == Priority.High ? "High" : "Normal");
                return this;
            }

            public MessageInfo setQuote(JSONObject quote) {
                setField("quote", quote);
                return this;
            }

            public MessageInfo setContextId(String contextId) {
                setField("contextId", contextId);
                return this;
            }

            /**
             * The message carries the state of its large text as its context data.
             */
            public MessageInfo setLargeMessage(LargeMessageState state) {
                setField("largeMessage", state.toJson());
                return this;
            }
        }

        /**
         * The same text into each of the conversations.
         */
        public static final class MessageRequest extends OutgoingMessages {
            public enum Priority {
                None,
                High
            }

            public MessageRequest(String text, Collection<String> conversationUris) {
                super(text, conversationUris, "Text");
            }

            MessageRequest(String text, String addressedBy, Collection<String> uris) {
                super(text, addressedBy, uris, "Text");
            }

            public MessageRequest setPriority(Priority priority) {
                setField("priority", priority == Priority.High ? "High" : "Normal");
                return this;
            }

            /**
             * Sets a field of every message of the request.
             */
            public MessageRequest put(String name, Object value) {
                setField(name, value);
                return this;
            }
        }
    }

    public static final class ChannelMessages {
        private ChannelMessages() {
        }

        /**
         * Tells the core the user has seen the channel notifications up to this time.
         */
        public static final class ChannelNotificationsSeen extends RequestMessage {
            public ChannelNotificationsSeen(long timestamp) {
                super("channelNotificationsSeen");
                set("timestamp", timestamp);
            }
        }
    }

    public static final class Outgoing {
        private Outgoing() {
        }

        /**
         * Asks the core for the statistics of the given elements of one of its lists.
         */
        public static final class CopyRequest extends RequestMessage {
            public CopyRequest(Collection<JSONObject> elements, String type) {
                super("requestMessageStats");
                set("type", type);
                set("elements", new JSONArray(elements));
            }

            public CopyRequest setConversationUri(String conversationUri) {
                set("conversationUri", conversationUri);
                return this;
            }
        }
    }
}
