package com.welbetia.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Collection;
import java.util.List;

/**
 * Messages the screens send to the core about channels, conversations, likes and the device's
 * location.
 */
public final class Messages {
    private Messages() {
    }

    public static final class ChannelKind {
        private ChannelKind() {
        }

        /**
         * Asks the core to bring a channel's content up to date.
         */
        public static final class RefreshRequest extends RequestMessage {
            public RefreshRequest(String channelUri) {
                super("channelRefresh");
                set("channelUri", channelUri);
            }
        }

        /**
         * Asks the core for the protected profile of the user of this device.
         */
        public static final class ProtectedProfileRequest extends RequestMessage {
            public ProtectedProfileRequest() {
                super("requestProtectedProfile");
            }
        }

        /**
         * Tells the core the user viewed a channel or one of its posts.
         */
        public static final class Request extends RequestMessage {
            public enum Target {
                Channel,
                Post
            }

            public Request(String channelUri, Target target) {
                super("channelView");
                set("channelUri", channelUri);
                set("target", target.name());
            }

            public Request setPostId(String postId) {
                set("postId", postId);
                return this;
            }
        }

        /**
         * Asks the core for the elements of one of its lists (such as "channelStats").
         */
        public static final class StatsRequest extends RequestMessage {
            public StatsRequest(Collection<JSONObject> elements, String type) {
                super("requestListElements");
                set("type", type);
                set("elements", new JSONArray(elements));
            }
        }
    }

    public static final class Requests {
        private Requests() {
        }

        /**
         * Likes (or no longer likes) an update of the user's feed.
         */
        public static final class LikeUpdate extends RequestMessage {
            public LikeUpdate(String updateId, boolean liked) {
                super("updateLike");
                set("updateId", updateId);
                set("liked", liked);
            }
        }
    }

    public static final class Outgoing {
        private Outgoing() {
        }

        /**
         * Asks the core to bring the target (a group, a list) up to date.
         */
        public static final class RefreshRequest extends RequestMessage {
            public RefreshRequest(String target) {
                super("refresh");
                set("target", target);
            }
        }

        /**
         * Starts a conversation with the users of the list under the given uri.
         */
        public static final class ConversationStart extends RequestMessage {
            private final JSONObject conversation = new JSONObject();

            public ConversationStart(String conversationUri, List<JSONObject> participants) {
                super("requestListAdd");
                put("conversationUri", conversationUri);
                put("invitees", new JSONArray(participants));
                set("type", "conversation");
                set("elements", new JSONArray().put(conversation));
            }

            private void put(String name, Object value) {
                try {
                    conversation.put(name, value);
                } catch (org.json.JSONException e) {
                    // a non-null name never fails
                }
            }

            public ConversationStart setTeamChat(boolean teamChat) {
                put("teamChat", teamChat);
                return this;
            }

            public ConversationStart setSubject(String subject) {
                put("subject", subject);
                return this;
            }

            /**
             * The message is ready to send as it is: the conversation is the one element of an
             * add to the core's conversation list, and the setters change that element.
             */
            public ConversationStart prepare() {
                return this;
            }
        }

        /**
         * Invites the users of the list into a multi-person conversation.
         */
        public static final class MpcInvite extends RequestMessage {
            public MpcInvite(String conversationUri, List<JSONObject> invitees) {
                super("mpcInvite");
                set("conversationUri", conversationUri);
                set("invitees", new JSONArray(invitees));
            }
        }

        /**
         * Tells the core where the device is (values as text, the time in seconds).
         */
        public static final class LocationUpdate extends RequestMessage {
            public enum Source {
                Gps,
                Wlan
            }

            public LocationUpdate(String accuracy, String latitude, String longitude, long timestamp) {
                super("locationUpdate");
                set("accuracy", accuracy);
                set("latitude", latitude);
                set("longitude", longitude);
                set("timestamp", timestamp);
            }

            public LocationUpdate setSource(Source source) {
                set("source", source.name());
                return this;
            }
        }

        /**
         * Tells the core the country the device is in.
         */
        public static final class CountryCodeUpdate extends RequestMessage {
            public CountryCodeUpdate() {
                super("countryCodeUpdate");
            }

            public CountryCodeUpdate setCountryCode(String countryCode) {
                set("countryCode", countryCode);
                return this;
            }
        }
    }
}
