package com.welbetia.model;

import com.welbetia.nativeservice.ServiceMessage;

import org.json.JSONObject;

/**
 * Messages of the core's main channel the screens build themselves.
 */
public final class ChannelConstants {
    private ChannelConstants() {
    }

    public static final class ChannelKind {
        private ChannelKind() {
        }

        /**
         * How the user came to a channel (reported when the user joins or visits it).
         */
        public static final class ChannelScope {
            private ChannelScope() {
            }

            public enum ChannelScopeType {
                Unknown,
                Search,
                ChannelPIN,
                Barcode,
                Nfc,
                ActiveText,
                SocialInvitation,
                PushedInvitation,
                PushedChannel,
                PromotedChannel,
                FeaturedChannel,
                Ad
            }
        }

        /**
         * Asks the core to back up the user's chat history now.
         */
        public static final class BackupChatHistoryRequest extends ServiceMessage {
            public BackupChatHistoryRequest() {
                super("backupChatHistory", new JSONObject());
            }
        }

        /**
         * Marks a post of the updates screen (and the posts before it) as read.
         */
        public static final class MarkChannelRead extends ServiceMessage {
            public MarkChannelRead(String postId) {
                super("channelMarkRead", element("postId", postId));
            }
        }

        /**
         * Marks a contact's shared photo as read.
         */
        public static final class MarkPhotoRead extends ServiceMessage {
            public MarkPhotoRead(String photoId) {
                super("sharedPhotoMarkRead", element("id", photoId));
            }
        }

        /**
         * Tells which posts of a channel the user has seen (the channel's view counts).
         */
        public static final class PostViewsRequest extends ServiceMessage {
            public PostViewsRequest(String channelUri, java.util.List<String> postIds) {
                super("channelPostViews", postViews(channelUri, postIds));
            }

            private static JSONObject postViews(String channelUri, java.util.List<String> postIds) {
                JSONObject data = element("channelUri", channelUri);
                try {
                    data.put("postIds", new org.json.JSONArray(postIds));
                } catch (org.json.JSONException e) {
                    // a fixed name never fails
                }
                return data;
            }
        }

        static JSONObject element(String name, String value) {
            JSONObject element = new JSONObject();
            try {
                element.put(name, value);
            } catch (org.json.JSONException e) {
                // a fixed name never fails
            }
            return element;
        }
    }
}
