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
        public static final class ChannelScope extends ServiceMessage {
            private final JSONObject element;

            private ChannelScope() {
                this(new JSONObject());
            }

            private ChannelScope(JSONObject element) {
                super("requestListChange", channelChange(element));
                this.element = element;
            }

            /**
             * The user joins the channel (its uri), reporting how the user came to it.
             */
            public ChannelScope(String channelUri, ChannelScopeType scope) {
                this();
                try {
                    element.put("uri", channelUri).put("subscribed", true).put("joined", true)
                            .put("joinReason", scope.name());
                } catch (org.json.JSONException e) {
                    // fixed names never fail
                }
            }

            private static JSONObject channelChange(JSONObject element) {
                JSONObject data = new JSONObject();
                try {
                    data.put("type", "channel").put("elements", new org.json.JSONArray().put(element));
                } catch (org.json.JSONException e) {
                    // fixed names never fail
                }
                return data;
            }

            /** When the user asked to join (as the invite bubble gives it). */
            public void setTimestamp(long timestamp) {
                try {
                    element.put("joinTimestamp", timestamp);
                } catch (org.json.JSONException e) {
                    // a fixed name never fails
                }
            }

            /** The id the core's answer carries back (ChannelJoinHandler waits for it). */
            public void setRequestId(String requestId) {
                try {
                    element.put("requestId", requestId);
                } catch (org.json.JSONException e) {
                    // a fixed name never fails
                }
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
         * Asks the core to delete the user's whole chat history.
         */
        public static final class DeleteChatHistoryRequest extends ServiceMessage {
            public DeleteChatHistoryRequest() {
                super("deleteChatHistory", new JSONObject());
            }
        }

        /**
         * Asks the core to take back the permissions the user gave to games.
         */
        public static final class RemoveGamePermissionsRequest extends ServiceMessage {
            public RemoveGamePermissionsRequest() {
                super("removeGamePermissions", new JSONObject());
            }
        }

        /**
         * Asks the core which user a custom (vanity) PIN belongs to; the answer carries the
         * vanityPin and its result.
         */
        public static final class ResolveVanityPin extends ServiceMessage {
            public ResolveVanityPin(String vanityPin) {
                super("resolveVanityPin", vanityPinData(vanityPin));
            }

            private static JSONObject vanityPinData(String vanityPin) {
                JSONObject data = new JSONObject();
                try {
                    data.put("vanityPin", vanityPin);
                } catch (org.json.JSONException e) {
                    // a fixed name never fails
                }
                return data;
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

        /**
         * Cancels a file transfer (its id), as the transfer's cancel action does.
         */
        public static final class FileTransferCancel extends ServiceMessage {
            public FileTransferCancel(String transferId) {
                this(DataStore.Requests.listChange(java.util.Collections.singletonList(cancel(transferId)), "fileTransfer"));
            }

            private static JSONObject cancel(String transferId) {
                JSONObject element = element("id", transferId);
                try {
                    element.put("action", "Cancel");
                } catch (org.json.JSONException e) {
                    // a fixed name never fails
                }
                return element;
            }

            private FileTransferCancel(ServiceMessage request) {
                super(request.type, request.data);
            }
        }

        /**
         * Removes the share of a partner app (its app id) from the partner apps.
         */
        public static final class PartnerAppRemoval extends ServiceMessage {
            public PartnerAppRemoval(String appId) {
                this(DataStore.Requests.listRemove(java.util.Collections.singletonList(element("id", appId)), "partnerApp"));
            }

            private PartnerAppRemoval(ServiceMessage request) {
                super(request.type, request.data);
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

        /**
         * A request to the core that the store builds (e.g. an invitation to a chat).
         */
        public static class Request extends ServiceMessage {
            public Request(String type, JSONObject data) {
                super(type, data);
            }
        }

        /**
         * The options of a new message of a chat.
         */
        public static final class MessageOptions {
            private MessageOptions() {
            }

            public enum Priority {
                None,
                High
            }

            /**
             * What a new message carries besides its text.
             */
            public enum ContentType {
                Quote,
                LargeMessage,
                PartnerAppContent,
                ReferencedBbmRecentUpdate,
                SharedChannelPost,
                SharedUrl,
                Unspecified;

                public static ContentType parse(String name) {
                    for (ContentType value : values()) {
                        if (value.name().equals(name)) {
                            return value;
                        }
                    }
                    return Unspecified;
                }
            }
        }

        /**
         * A message of a chat as the core sends and takes it.
         */
        public static final class Message {
            private Message() {
            }

            public enum Type {
                Text,
                Video,
                AssetImage,
                ReferencedBbmRecentUpdate
            }

            public enum ContentType {
                LargeMessage,
                PartnerAppContent
            }
        }

        /**
         * A request of a new message.
         */
        public static final class MessageRequest {
            private MessageRequest() {
            }

            public enum Priority {
                None,
                High
            }
        }

        // ---- Asset sharing (the profile picture through the asset server): what the core is told

        private static JSONObject assetPhoto(String caption, String md5, String path) {
            JSONObject data = element("caption", caption);
            try {
                data.put("md5", md5).put("path", path);
            } catch (org.json.JSONException e) {
                // fixed names never fail
            }
            return data;
        }

        /** A picture to share as the profile picture, to be uploaded once the upload is allowed. */
        public static final class ShareAssetPhotoEvent extends ServiceMessage {
            public ShareAssetPhotoEvent(String caption, String md5, String path) {
                super("shareAssetPhoto", assetPhoto(caption, md5, path));
            }
        }

        /** A picture to share as the profile picture through the asset server (Olympia) now. */
        public static final class ShareAssetPhotoOlympiaEvent extends ServiceMessage {
            public ShareAssetPhotoOlympiaEvent(String caption, String md5, String path) {
                super("shareAssetPhotoOlympia", assetPhoto(caption, md5, path));
            }
        }

        /** The picture's upload has started. */
        public static final class UploadStarted extends ServiceMessage {
            public UploadStarted(String path) {
                super("assetUploadStarted", element("path", path));
            }
        }

        /** The picture was uploaded: where it can be downloaded and the feed entry it made. */
        public static final class PhotoUploaded extends ServiceMessage {
            public PhotoUploaded(String downloadUrl, String feedId) {
                super("assetPhotoUploaded", photoUploaded(downloadUrl, feedId));
            }

            private static JSONObject photoUploaded(String downloadUrl, String feedId) {
                JSONObject data = element("downloadUrl", downloadUrl);
                try {
                    data.put("feedId", feedId);
                } catch (org.json.JSONException e) {
                    // a fixed name never fails
                }
                return data;
            }
        }

        /** The shared profile picture was deleted from the asset server. */
        public static final class AvatarDeleted extends ServiceMessage {
            public AvatarDeleted() {
                super("assetAvatarDeleted", new JSONObject());
            }
        }

        /**
         * A list request about elements of a channel's lists, whose elements the callers give.
         */
        static JSONObject listData(String type, JSONObject... elements) {
            JSONObject data = new JSONObject();
            try {
                org.json.JSONArray array = new org.json.JSONArray();
                for (JSONObject element : elements) {
                    array.put(element);
                }
                data.put("type", type);
                data.put("elements", array);
            } catch (org.json.JSONException e) {
                // fixed names never fail
            }
            return data;
        }

        static JSONObject postElement(String channelUri, String postKey) {
            JSONObject element = element("channelUri", channelUri);
            try {
                int split = postKey.lastIndexOf(' ');
                element.put("id", split < 0 ? postKey : postKey.substring(split + 1));
            } catch (org.json.JSONException e) {
                // a fixed name never fails
            }
            return element;
        }

        /**
         * A comment the user writes on a post (a reply when it names its parent comment).
         */
        public static final class CommentRequest extends ServiceMessage {
            private final JSONObject comment;

            public CommentRequest(String channelUri, String text, String commentId, String postKey) {
                this(commentElement(channelUri, text, commentId, postKey));
            }

            private CommentRequest(JSONObject comment) {
                super("requestListAdd", listData("channelPostComment", comment));
                this.comment = comment;
            }

            private static JSONObject commentElement(String channelUri, String text, String commentId, String postKey) {
                JSONObject comment = element("channelUri", channelUri);
                try {
                    // a top-level comment is known by its post's id and its own (two parts)
                    String key = postKey.substring(postKey.lastIndexOf(' ') + 1) + " " + commentId;
                    comment.put("postKey", postKey).put("commentId", key)
                            .put("commentKey", key).put("text", text)
                            .put("timestamp", System.currentTimeMillis());
                } catch (org.json.JSONException e) {
                    // fixed names never fail
                }
                return comment;
            }

            public CommentRequest withParentCommentId(String parentCommentId) {
                try {
                    // a reply is known by its parent's key and its own id (more than two parts)
                    String key = comment.getString("commentKey");
                    key = parentCommentId + key.substring(key.lastIndexOf(' '));
                    comment.put("parentCommentId", parentCommentId).put("commentId", key).put("commentKey", key);
                } catch (org.json.JSONException e) {
                    // a fixed name never fails
                }
                return this;
            }
        }

        /** Likes a post, or takes the like back. */
        public static final class PostLikeRequest extends ServiceMessage {
            public PostLikeRequest(String channelUri, boolean liked, String postKey) {
                super("requestListChange", listData("channelPost", likeElement(channelUri, liked, postKey)));
            }

            private static JSONObject likeElement(String channelUri, boolean liked, String postKey) {
                JSONObject element = postElement(channelUri, postKey);
                try {
                    element.put("liked", liked);
                } catch (org.json.JSONException e) {
                    // a fixed name never fails
                }
                return element;
            }
        }

        /** Asks the core for a channel again (its details may have changed on the server). */
        public static final class ChannelRequest extends ServiceMessage {
            public ChannelRequest(String channelUri) {
                super("requestListElements", listData("channel", element("uri", channelUri)));
            }
        }

        /** Changes a setting of a channel the user owns (a "channel" list change of one element). */
        public static final class ChannelUpdate extends ServiceMessage {
            public ChannelUpdate(String channelUri, String name, Object value) {
                super("requestListChange", listData("channel", withValue(element("uri", channelUri), name, value)));
            }

            private static JSONObject withValue(JSONObject element, String name, Object value) {
                try {
                    element.put(name, value);
                } catch (org.json.JSONException e) {
                    // a non-null name never fails
                }
                return element;
            }
        }

        /** Asks the core for whole posts of a channel (the store may hold only their summaries). */
        public static final class PostsRequest extends ServiceMessage {
            public PostsRequest(String channelUri, java.util.List<String> postKeys) {
                super("requestListElements", postsData(channelUri, postKeys));
            }

            private static JSONObject postsData(String channelUri, java.util.List<String> postKeys) {
                JSONObject[] elements = new JSONObject[postKeys.size()];
                for (int i = 0; i < elements.length; i++) {
                    elements[i] = postElement(channelUri, postKeys.get(i));
                }
                return listData("channelPost", elements);
            }
        }
        /**
         * Changes the settings of a conversation (its option flags).
         */
        public static final class ConversationSettingRequest extends ServiceMessage {
            private final JSONObject element = new JSONObject();

            public ConversationSettingRequest(String conversationUri) {
                super("requestListChange", new JSONObject());
                try {
                    element.put("conversationUri", conversationUri);
                    data.put("type", "conversation");
                    data.put("elements", new org.json.JSONArray().put(element));
                } catch (org.json.JSONException e) {
                    // fixed names never fail
                }
            }

            public ConversationSettingRequest setFlags(long flags) {
                try {
                    element.put("options", flags);
                } catch (org.json.JSONException e) {
                    // a fixed name never fails
                }
                return this;
            }
        }

        /**
         * Makes a new conversation under this id with this name.
         */
        public static final class ChannelConversationRequest extends ServiceMessage {
            public ChannelConversationRequest(String conversationUri, String name) {
                super("requestListAdd", new JSONObject());
                try {
                    data.put("type", "conversation");
                    data.put("elements", new org.json.JSONArray().put(new JSONObject()
                            .put("conversationUri", conversationUri).put("subject", name)));
                } catch (org.json.JSONException e) {
                    // fixed names never fail
                }
            }
        }

        /**
         * Makes a new conversation under this id with these participants (see setName).
         */
        public static final class NewConversationRequest extends ServiceMessage {
            private final JSONObject element = new JSONObject();

            public NewConversationRequest(String conversationUri, java.util.Collection<JSONObject> participants) {
                super("requestListAdd", new JSONObject());
                try {
                    element.put("conversationUri", conversationUri).put("invitees", new org.json.JSONArray(participants));
                    data.put("type", "conversation");
                    data.put("elements", new org.json.JSONArray().put(element));
                } catch (org.json.JSONException e) {
                    // fixed names never fail
                }
            }

            public NewConversationRequest setName(String name) {
                try {
                    element.put("subject", name);
                } catch (org.json.JSONException e) {
                    // a fixed name never fails
                }
                return this;
            }

            /**
             * The conversation is private: only its participants see it.
             */
            public NewConversationRequest setPrivate(boolean isPrivate) {
                try {
                    element.put("private", isPrivate);
                } catch (org.json.JSONException e) {
                    // a fixed name never fails
                }
                return this;
            }
        }

        /**
         * Asks the core for the delivery status of a message of a conversation; the answer
         * ("getMessageStatusResult") carries the cookie given.
         */
        public static final class StatusRequest extends ServiceMessage {
            public StatusRequest(String conversationUri, String messageId) {
                super("getMessageStatus", new JSONObject());
                try {
                    data.put("conversationUri", conversationUri);
                    data.put("messageId", messageId);
                } catch (org.json.JSONException e) {
                    // fixed names never fail
                }
            }

            public StatusRequest withCookie(String cookie) {
                try {
                    data.put("cookie", cookie);
                } catch (org.json.JSONException e) {
                    // a fixed name never fails
                }
                return this;
            }
        }

        // Appended by chats-startup (coreconfig.BbmCoreConfigDispatcherTask:61): tells the core
        // the path of the config file the app just wrote from the remote config. The wire name
        // "setConfigPath" {path} is this session's choice (the first commit's core is absent).
        public static final class SetConfigPathMessage extends ServiceMessage {
            public SetConfigPathMessage(String path) {
                super("setConfigPath", element("path", path));
            }
        }
        /**
         * Invites someone to become a contact: the recipient (a PIN, e-mail address or other
         * identity of theirs) and the invitation's text.
         */
        public static final class InviteBuilder extends ServiceMessage {
            public InviteBuilder() {
                super("contactInvite", new JSONObject());
            }

            public InviteBuilder setRecipient(String identity) {
                try {
                    data.put("recipient", identity);
                } catch (org.json.JSONException e) {
                    // a fixed name never fails
                }
                return this;
            }

            public InviteBuilder setMessage(String message) {
                try {
                    data.put("message", message);
                } catch (org.json.JSONException e) {
                    // a fixed name never fails
                }
                return this;
            }
        }
    }
}
