package com.welbetia.model;

import com.welbetia.nativeservice.ServiceMessage;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Collection;

/**
 * Requests of the core's main channel: reads of settings, adding a contact by a scanned uri,
 * invitations through partner apps, pings, chat actions.
 */
public final class Protocol {
    private Protocol() {
    }

    public static final class Requests {
        private Requests() {
        }

        /**
         * Asks the core for the named settings (elements {"name": ...} of its list "global").
         */
        public static final class GlobalsRequest extends RequestMessage {
            public GlobalsRequest(Collection<JSONObject> elements, String type) {
                super("requestListElements");
                set("type", type);
                set("elements", new JSONArray(elements));
            }
        }

        /**
         * Adds the user a scanned or tapped uri names.
         */
        public static final class AddUri extends RequestMessage {
            /**
             * Where the uri came from.
             */
            public enum Loc {
                Nfc,
                Barcode,
                Link
            }

            public AddUri(boolean add, String uri, Loc loc) {
                super("addUri");
                set("add", add);
                set("uri", uri);
                set("loc", loc.name());
            }
        }

        /**
         * A message from a partner app sent into a chat.
         */
        public static final class SendAppMessage {
            private SendAppMessage() {
            }

            /**
             * Why the app message is sent.
             */
            public enum Reason {
                None,
                Invite,
                Share
            }
        }

        /**
         * Asks the core to resolve an invitation token of a partner app; the answer carries the
         * id set with withId.
         */
        public static final class AppRequest extends RequestMessage {
            public enum InviteType {
                Email,
                Sms,
                Link
            }

            public AppRequest(boolean accept, String inviteToken, InviteType inviteType) {
                super("appInvite");
                set("accept", accept);
                set("inviteToken", inviteToken);
                set("inviteType", inviteType.name());
            }

            public AppRequest withId(String cookie) {
                set("cookie", cookie);
                return this;
            }
        }
    }

    public static final class ChannelKind {
        private ChannelKind() {
        }

        /**
         * Asks the core whether the other side of each conversation is reachable.
         */
        public static final class PingRequest extends RequestMessage {
            public PingRequest(Collection<String> conversationUris) {
                super("ping");
                set("conversationUris", new JSONArray(conversationUris));
            }
        }

        public static final class Messages {
            private Messages() {
            }

            /**
             * Asks the core to check the token a partner app gave for its appId; the answer
             * carries the id set with withId.
             */
            public static final class TokenRequest extends RequestMessage {
                public TokenRequest(String appId, String token) {
                    super("validatePartnerToken");
                    set("appId", appId);
                    set("token", token);
                }

                public TokenRequest withId(String cookie) {
                    set("cookie", cookie);
                    return this;
                }
            }
        }
    }

    /**
     * The list requests by the name the sticker settings call them.
     */
    public static final class AppRequestFactory {
        private AppRequestFactory() {
        }

        public static ServiceMessage createUpdateRequest(Collection<JSONObject> elements, String type) {
            return DataStore.Requests.listChange(elements, type);
        }
    }

    public static final class Outgoing {
        private Outgoing() {
        }

        /**
         * An action on a whole chat.
         */
        public static final class ChatAction extends RequestMessage {
            public enum Type {
                Shred,
                Block,
                Remove
            }

            public ChatAction(Type action, String conversationUri) {
                super("chatAction");
                set("action", action.name());
                set("conversationUri", conversationUri);
            }
        }

        /**
         * Clears the history of the conversations.
         */
        public static final class ClearChatHistory extends RequestMessage {
            public ClearChatHistory() {
                super("clearChatHistory");
            }

            public ClearChatHistory withConversationUris(Collection<String> conversationUris) {
                set("conversationUris", new JSONArray(conversationUris));
                return this;
            }
        }
    }
}
