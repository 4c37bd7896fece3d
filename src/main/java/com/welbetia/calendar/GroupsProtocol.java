package com.welbetia.calendar;

import com.welbetia.nativeservice.ServiceMessage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Requests of a group chat sent on the groups channel: its messages, stickers, and telling the
 * core the chat is open.
 */
public final class GroupsProtocol {

    private GroupsProtocol() {
    }

    public static final class Requests {

        private Requests() {
        }

        static JSONObject put(JSONObject data, String name, Object value) {
            try {
                data.put(name, value);
            } catch (JSONException e) {
                // a fixed name never fails
            }
            return data;
        }

        /**
         * A new message of the user in a group chat (an element of list "groupChat"); the
         * with... methods set what kind of message it is and what it carries.
         */
        public static final class GroupMessage extends ServiceMessage {

            public enum MessageType {
                Text,
                System,
                Photo,
                Quote,
                Video,
                Sticker,
                Asset
            }

            private final JSONObject element;

            public GroupMessage(String groupConversationUri, String text) {
                this(new JSONObject());
                put(element, "conversationUri", groupConversationUri);
                put(element, "type", MessageType.Text.name());
                put(element, "content", text);
                put(element, "incoming", false);
            }

            private GroupMessage(JSONObject element) {
                super("requestListAdd", put(put(new JSONObject(), "type", "groupChat"), "elements", new JSONArray().put(element)));
                this.element = element;
            }

            public GroupMessage withType(MessageType type) {
                put(element, "type", type.name());
                return this;
            }

            /**
             * What a system, picture or other non-text message carries.
             */
            public GroupMessage withPayload(JSONObject payload) {
                put(element, "data", payload);
                return this;
            }

            /**
             * The message this one quotes ({text, senderName}): the quoted text and its writer's
             * name travel as the message's quoteContext (text, source), where its bubble reads them.
             */
            public GroupMessage withQuote(JSONObject quote) {
                put(element, "quoteContext", put(put(new JSONObject(), "source", quote.optString("senderName")), "text", quote.optString("text")));
                return this;
            }

            /**
             * The video this message carries (its file, thumbnail, size and length).
             */
            public GroupMessage withVideoData(JSONObject video) {
                put(element, "video", video);
                return this;
            }
        }

        /**
         * The sticker picked (its id) sent in a group chat; altText is the text shown where the
         * sticker can't be.
         */
        public static final class SendSticker extends ServiceMessage {
            public SendSticker(String altText, String groupConversationUri, String stickerId) {
                super("requestListAdd", put(put(new JSONObject(), "type", "groupChat"), "elements", new JSONArray().put(
                        put(put(put(put(put(new JSONObject(), "conversationUri", groupConversationUri), "type", GroupMessage.MessageType.Sticker.name()),
                                "content", altText), "stickerId", stickerId), "incoming", false))));
            }
        }

        /**
         * The user's comment on a group list (an element of list "groupListComment").
         */
        public static final class PostCommentRequest extends ServiceMessage {
            public PostCommentRequest(String listUri, String text) {
                super("requestListAdd", put(put(new JSONObject(), "type", "groupListComment"), "elements", new JSONArray().put(
                        put(put(new JSONObject(), "listUri", listUri), "message", text))));
            }
        }

        /**
         * Tells the core the user has the group chat open, so it can mark what arrives as read.
         */
        public static final class OpenGroup extends ServiceMessage {
            public OpenGroup(String groupConversationUri) {
                super("groupConversationOpened", put(new JSONObject(), "conversationUri", groupConversationUri));
            }
        }
    }
}
