package com.welbetia.model;

import com.google.common.base.Optional;
import com.welbetia.nativeservice.AdApiClient;
import com.zennonix.app.SetupErrorType;
import com.welbetia.util.AdSetting;
import com.welbetia.model.protocol.requests.AppState;
import com.welbetia.model.protocol.requests.PartnerTokenRequest;
import com.welbetia.nativeservice.ServiceMessage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The store of the core's main channel: users, conversations, messages, channels, message
 * contexts and file transfers, with the builders of the requests the app sends on it.
 */
public class DataStore extends ListStore {

    /**
     * The name the core sends for a value, matched without case or underscores:
     * "TemporaryFailure" is TEMPORARY_FAILURE.
     */
    static <E extends Enum<E>> E byName(Class<E> type, String name, E fallback) {
        String wanted = name == null ? "" : name.replace("_", "");
        for (E value : type.getEnumConstants()) {
            if (value.name().replace("_", "").equalsIgnoreCase(wanted)) {
                return value;
            }
        }
        return fallback;
    }

    /**
     * The outcome the core reports for a request.
     */
    public enum ResultStatus {
        SUCCESS,
        TEMPORARY_FAILURE,
        NOT_FOUND,
        FAILURE,
        UNSPECIFIED;

        public static ResultStatus parse(String name) {
            return byName(ResultStatus.class, name, UNSPECIFIED);
        }

        public static ResultStatus fromValue(String name) {
            return parse(name);
        }
    }

    /**
     * The outcome of asking for a vanity PIN.
     */
    public enum VanityPinResult {
        SUCCESS,
        INVALID,
        UNAVAILABLE,
        FAILURE,
        UNSPECIFIED;

        public static VanityPinResult fromString(String name) {
            return byName(VanityPinResult.class, name, UNSPECIFIED);
        }
    }

    /**
     * Whether the user holds a purchase (such as a custom PIN).
     */
    public enum Entitlement {
        ENTITLED,
        NOT_ENTITLED,
        RESTORING
    }

    /**
     * The protection level the account is under; NULL when there is none.
     */
    public enum ProtectedState {
        NULL,
        PROTECTED,
        PROTECTED_PLUS,
        PROTECTED_ENABLED,
        PROTECTED_DISABLED,
        PROTECTED_PLUS_ENABLED,
        PROTECTED_PLUS_DISABLED;

        public static ProtectedState fromName(String name) {
            return byName(ProtectedState.class, name, NULL);
        }
    }

    /**
     * A feature that a policy may switch off.
     */
    public enum Feature {
        EPHEMERAL
    }

    /**
     * The lists the store offers by kind.
     */
    public enum ListType {
        CATEGORIES,
        CATEGORY
    }

    /**
     * A setting that is on or off.
     */
    public static final class Toggle {
        public final boolean enabled;

        public Toggle(boolean enabled) {
            this.enabled = enabled;
        }
    }

    final StoreList<Contact2> users = addList(new StoreList<Contact2>("user", new RecordFactory<Contact2>() {
        @Override
        public Contact2 create(String key) {
            return new Contact2(key);
        }
    }));

    final StoreList<Conversation> conversations = addList(new StoreList<Conversation>("conversation", new RecordFactory<Conversation>() {
        @Override
        public Conversation create(String key) {
            return new Conversation(key);
        }
    }));

    final StoreList<Message2> messages = addList(new StoreList<Message2>("message", new RecordFactory<Message2>() {
        @Override
        public Message2 create(String key) {
            int split = key.lastIndexOf('|');
            return split < 0 ? new Message2(key, "") : new Message2(key.substring(0, split), key.substring(split + 1));
        }
    }));

    final StoreList<Channel> channels = addList(new StoreList<Channel>("channel", new RecordFactory<Channel>() {
        @Override
        public Channel create(String key) {
            return new Channel(key);
        }
    }));

    final StoreList<MessageContext> messageContexts = addList(new StoreList<MessageContext>("messageContext", new RecordFactory<MessageContext>() {
        @Override
        public MessageContext create(String key) {
            return new MessageContext(key);
        }
    }));

    final StoreList<FileTransfer> fileTransfers = addList(new StoreList<FileTransfer>("fileTransfer", new RecordFactory<FileTransfer>() {
        @Override
        public FileTransfer create(String key) {
            return new FileTransfer(key);
        }
    }));

    final StoreList<AdSetting> globals = addList(new StoreList<AdSetting>("global", new RecordFactory<AdSetting>() {
        @Override
        public AdSetting create(String key) {
            return new AdSetting(key);
        }
    }));

    final StoreList<StickerPack> stickerPacks = addList(new StoreList<StickerPack>("stickerPack", new RecordFactory<StickerPack>() {
        @Override
        public StickerPack create(String key) {
            return new StickerPack(key);
        }
    }));

    final StoreList<Appointment> appointments = addList(new StoreList<Appointment>("appointment", new RecordFactory<Appointment>() {
        @Override
        public Appointment create(String key) {
            return new Appointment(key);
        }
    }));

    final StoreList<SharedPhoto> sharedPhotos = addList(new StoreList<SharedPhoto>("sharedPhoto", new RecordFactory<SharedPhoto>() {
        @Override
        public SharedPhoto create(String key) {
            return new SharedPhoto(key);
        }
    }));

    final StoreList<Category> categories = addList(new StoreList<Category>("category", new RecordFactory<Category>() {
        @Override
        public Category create(String key) {
            long id = 0;
            try {
                id = Long.parseLong(key);
            } catch (NumberFormatException e) {
                // a key that is not a number names no category
            }
            return new Category(id);
        }
    }));

    final StoreList<CategoryMember> categoryMembers = addList(new StoreList<CategoryMember>("categoryMember", new RecordFactory<CategoryMember>() {
        @Override
        public CategoryMember create(String key) {
            CategoryMember member = new CategoryMember();
            int split = key.indexOf('|');
            if (split >= 0) {
                member.categoryId = key.substring(0, split);
                member.contactUri = key.substring(split + 1);
            }
            return member;
        }
    }));

    final StoreList<ChannelPost2> channelPosts = addList(new StoreList<ChannelPost2>("channelPost", new RecordFactory<ChannelPost2>() {
        @Override
        public ChannelPost2 create(String key) {
            int split = key.lastIndexOf('|');
            return split < 0 ? new ChannelPost2("", key) : new ChannelPost2(key.substring(0, split), key.substring(split + 1));
        }
    }));

    final StoreList<PartnerApp> partnerApps = addList(new StoreList<PartnerApp>("partnerApp", new RecordFactory<PartnerApp>() {
        @Override
        public PartnerApp create(String key) {
            return new PartnerApp(key);
        }
    }));

    final StoreList<SystemMessage> systemMessages = addList(new StoreList<SystemMessage>("systemMessage", new RecordFactory<SystemMessage>() {
        @Override
        public SystemMessage create(String key) {
            return new SystemMessage(key);
        }
    }));

    final StoreList<StickerImage> stickerImages = addList(new StoreList<StickerImage>("stickerImage", new RecordFactory<StickerImage>() {
        @Override
        public StickerImage create(String key) {
            return new StickerImage(key);
        }
    }));

    final StoreList<Conversation2> ephemeralMetaData = addList(new StoreList<Conversation2>("ephemeralMetaData", new RecordFactory<Conversation2>() {
        @Override
        public Conversation2 create(String key) {
            return new Conversation2(key);
        }
    }));

    public DataStore(AdApiClient client) {
        super(client);
    }

    /**
     * The state of a timed message's content, by its id.
     */
    public Conversation2 getEphemeralMetaData(String id) {
        return ephemeralMetaData.get(id);
    }

    /**
     * The same as getEphemeralMetaData.
     */
    public Conversation2 getEphemeralMetadata(String id) {
        return ephemeralMetaData.get(id);
    }

    /**
     * The images of the requested sticker; pending until the core has answered.
     */
    public ListResult<StickerImage> getStickerImages(StickerImageRequest request) {
        return stickerImages.getMatching(request.toCriteria());
    }

    public ListResult<SystemMessage> getSystemMessages() {
        return systemMessages.getAll();
    }

    public PartnerApp getPartnerApp(String appId) {
        return partnerApps.get(appId);
    }

    public ListResult<PartnerApp> getPartnerApps() {
        return partnerApps.getAll();
    }

    /**
     * The posts of a channel; pending until the core has answered.
     */
    public ListResult<ChannelPost2> getChannelPosts(String channelUri) {
        JSONObject criteria = new JSONObject();
        try {
            criteria.put("channelUri", channelUri);
        } catch (JSONException e) {
            // a fixed name never fails
        }
        return channelPosts.getMatching(criteria);
    }

    /**
     * A post by its key (see ChannelPost2.postKey).
     */
    public ChannelPost2 getChannelPost(String postKey) {
        return channelPosts.get(postKey);
    }

    public ListResult<Category> getCategories() {
        return categories.getAll();
    }

    /**
     * The contacts in the category; pending until the core has answered.
     */
    public ListResult<CategoryMember> getCategoryMembers(String categoryId) {
        JSONObject criteria = new JSONObject();
        try {
            criteria.put("categoryId", categoryId);
        } catch (JSONException e) {
            // a fixed name never fails
        }
        return categoryMembers.getMatching(criteria);
    }

    public SharedPhoto getSharedPhoto(String id) {
        return sharedPhotos.get(id);
    }

    public StickerPack getStickerPack(String packId) {
        return stickerPacks.get(packId);
    }

    public ListResult<StickerPack> getStickerPacks() {
        return stickerPacks.getAll();
    }

    public Appointment getAppointment(String uri) {
        return appointments.get(uri);
    }

    /**
     * Sends a request to the core; the same as send.
     */
    public void sendRequest(ServiceMessage request) {
        send(request);
    }

    /**
     * Sends a request to the core; the same as send.
     */
    public void submit(ServiceMessage request) {
        send(request);
    }

    /**
     * The core's setting of this name; its state is MAYBE until the core has answered.
     */
    public AdSetting getGlobal(String name) {
        return globals.get(name);
    }

    /**
     * The same record as getGlobal.
     */
    public AdSetting getSetting(String name) {
        return globals.get(name);
    }

    /**
     * Asks the core to set the setting of this name to value.
     */
    public void setGlobal(String name, Object value) {
        List<JSONObject> elements = new ArrayList<JSONObject>();
        try {
            elements.add(new JSONObject().put("name", name).put("value", value));
        } catch (JSONException e) {
            // a non-null name never fails
        }
        send(Requests.listChange(elements, "global"));
    }

    /**
     * The user of this device, from the core's "localUri" setting.
     */
    public Contact2 getMyUser() {
        return getUser(getGlobal("localUri").json.optString("value"));
    }

    /**
     * This device's PIN, from the core's "localPin" setting; empty until the core has answered.
     */
    public String getLocalPin() {
        return getGlobal("localPin").json.optString("value");
    }

    /**
     * The error the core's setup state reports; absent for none (or NoError). A name this build
     * doesn't know counts as UnknownError.
     */
    public Optional<SetupErrorType> getSetupError() {
        String error = getGlobal("setupState").getJson().optString("error");
        if (error.isEmpty() || SetupErrorType.NoError.name().equals(error)) {
            return Optional.absent();
        }
        try {
            return Optional.of(SetupErrorType.valueOf(error));
        } catch (IllegalArgumentException e) {
            return Optional.of(SetupErrorType.UnknownError);
        }
    }

    /**
     * The value of the setupSkip message: the whole setup is skipped.
     */
    public static Object getSetupSkipValue() {
        return Boolean.TRUE;
    }

    /**
     * The key of a message in the store: its conversation and its id.
     */
    public static String messageKey(String conversationUri, String messageId) {
        return Message2.messageKey(conversationUri, messageId);
    }

    /**
     * The user with this uri; exists is MAYBE until the core has answered.
     */
    public Contact2 getContact(String uri) {
        return users.get(uri);
    }

    /**
     * The same record as getContact: the core keeps users and contacts in one list.
     */
    public Contact2 getUser(String uri) {
        return users.get(uri);
    }

    public Channel getChannel(String channelUri) {
        return channels.get(channelUri);
    }

    public MessageContext getMessageContext(String contextId) {
        return messageContexts.get(contextId);
    }

    public FileTransfer getFileTransfer(String fileTransferId) {
        return fileTransfers.get(fileTransferId);
    }

    public Conversation getConversation(String conversationUri) {
        return conversations.get(conversationUri);
    }

    /**
     * Tells the core the user has read the conversation: nothing in it is unread any more.
     */
    public void markRead(String conversationUri) {
        List<JSONObject> elements = new ArrayList<JSONObject>();
        try {
            elements.add(new JSONObject().put("conversationUri", conversationUri).put("unreadCount", 0));
        } catch (JSONException e) {
            // fixed names never fail
        }
        send(Requests.listChange(elements, "conversation"));
    }

    /**
     * Asks the core for the conversation again.
     */
    public void refreshConversation(String conversationUri) {
        conversations.refresh(conversationUri);
    }

    public Message2 getMessage(String conversationUri, String messageId) {
        return messages.get(Message2.messageKey(conversationUri, messageId));
    }

    public ListResult<Contact2> getContacts() {
        return users.getAll();
    }

    public ListResult<Conversation> getConversations() {
        return conversations.getAll();
    }

    /**
     * Builders of the requests the store sends to the core.
     */
    public static final class Requests {
        private Requests() {
        }

        /**
         * The SDK's "authorizeApp" request: an app asks to connect to BBM; the core answers with
         * "authorizeAppResponse".
         */
        public static final class AuthorizeApp {
            private AuthorizeApp() {
            }

            public static final class RequestBuilder extends ServiceMessage {
                public RequestBuilder(String appId, String version) {
                    super("authorizeApp", new JSONObject());
                    put("appId", appId);
                    put("version", version);
                }

                public RequestBuilder put(String name, Object value) {
                    try {
                        data.put(name, value);
                    } catch (JSONException e) {
                        // a non-null name never fails
                    }
                    return this;
                }

                public RequestBuilder setUserAgent(String userAgent) {
                    return put("userAgent", userAgent);
                }

                public RequestBuilder setCookie(String cookie) {
                    return put("cookie", cookie);
                }

                public RequestBuilder setFingerprint(String fingerprint) {
                    return put("fingerprint", fingerprint);
                }

                public RequestBuilder setPackageName(String packageName) {
                    return put("packageName", packageName);
                }
            }
        }

        static ServiceMessage listRequest(String name, Collection<JSONObject> elements, String type) {
            JSONObject data = new JSONObject();
            try {
                data.put("type", type);
                data.put("elements", new JSONArray(elements));
            } catch (JSONException e) {
                // fixed names never fail
            }
            return new ServiceMessage(name, data);
        }

        public static ServiceMessage listAdd(Collection<JSONObject> elements, String type) {
            return listRequest("requestListAdd", elements, type);
        }

        public static ServiceMessage listChange(Collection<JSONObject> elements, String type) {
            return listRequest("requestListChange", elements, type);
        }

        public static ServiceMessage listRemove(Collection<JSONObject> elements, String type) {
            return listRequest("requestListRemove", elements, type);
        }

        /**
         * The same text to each of the conversations, as a new outgoing message of each.
         */
        public static ServiceMessage textMessage(String text, Collection<String> conversationUris) {
            List<JSONObject> elements = new ArrayList<JSONObject>();
            for (String conversationUri : conversationUris) {
                try {
                    elements.add(new JSONObject()
                            .put("conversationUri", conversationUri)
                            .put("type", "Text")
                            .put("content", text)
                            .put("incoming", false)
                            .put("state", "Sending"));
                } catch (JSONException e) {
                    // fixed names never fail
                }
            }
            return listAdd(elements, "message");
        }
    }

    /**
     * The request builders as the screens name them.
     */
    public static final class AppRequestFactory {
        private AppRequestFactory() {
        }

        public static ServiceMessage listAdd(Collection<JSONObject> elements, String type) {
            return Requests.listAdd(elements, type);
        }

        public static ServiceMessage listChange(Collection<JSONObject> elements, String type) {
            return Requests.listChange(elements, type);
        }

        public static ServiceMessage requestListChange(Collection<JSONObject> elements, String type) {
            return Requests.listChange(elements, type);
        }

        public static ServiceMessage listRemove(Collection<JSONObject> elements, String type) {
            return Requests.listRemove(elements, type);
        }

        /**
         * Tells the core the app's state, e.g. that it came to the foreground.
         */
        public static ServiceMessage create(AppState.Phase phase) {
            JSONObject data = new JSONObject();
            try {
                data.put("phase", phase.name());
            } catch (JSONException e) {
                // a fixed name never fails
            }
            return new ServiceMessage("appState", data);
        }

        /**
         * An SDK app's authorizeApp request for the app of this id, at this API version.
         */
        public static Requests.AuthorizeApp.RequestBuilder create(String appId, String version) {
            return new Requests.AuthorizeApp.RequestBuilder(appId, version);
        }

        public static PartnerTokenRequest partnerTokenRequest(String appId) {
            return new PartnerTokenRequest(appId);
        }

        public static ServiceMessage createListAdd(JSONObject element, String type) {
            List<JSONObject> elements = new ArrayList<JSONObject>();
            elements.add(element);
            return Requests.listAdd(elements, type);
        }
    }
}
