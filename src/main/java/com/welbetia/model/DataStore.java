package com.welbetia.model;

import com.welbetia.nativeservice.AdApiClient;
import com.welbetia.util.AdSetting;
import com.welbetia.nativeservice.ServiceMessage;
import com.welbetia.nativeservice.ServiceStatus;

import com.google.common.base.Optional;
import com.welbetia.async.ChangeListener;
import com.welbetia.async.Result;
import com.welbetia.util.TriState;
import com.zennonix.app.SetupErrorType;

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
    }

    /**
     * The outcome of asking for a vanity PIN.
     */
    public enum VanityPinResult {
        SUCCESS,
        USED,
        RESERVED,
        REFUSED,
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

        public boolean isEnabled() {
            return enabled;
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
            int split = key.lastIndexOf(' ');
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

    final StoreList<PurchasedPack> purchasedPacks = addList(new StoreList<PurchasedPack>("purchasedPack", new RecordFactory<PurchasedPack>() {
        @Override
        public PurchasedPack create(String key) {
            return new PurchasedPack(key);
        }
    }));

    final StoreList<StoreApp> apps = addList(new StoreList<StoreApp>("app", new RecordFactory<StoreApp>() {
        @Override
        public StoreApp create(String key) {
            return new StoreApp(key);
        }
    }));

    final StoreList<ChatHistoryBackup> chatHistoryBackups = addList(new StoreList<ChatHistoryBackup>("chatHistoryBackup", new RecordFactory<ChatHistoryBackup>() {
        @Override
        public ChatHistoryBackup create(String key) {
            return new ChatHistoryBackup(key);
        }
    }));

    final StoreList<GroupMember2> pendingContacts = addList(new StoreList<GroupMember2>("pendingContact", new RecordFactory<GroupMember2>() {
        @Override
        public GroupMember2 create(String key) {
            return new GroupMember2(key);
        }
    }));

    /**
     * A boolean setting of the core as a value the screens watch: false until the core has
     * answered; listeners hear each change of the setting.
     */
    public final class GlobalFlag implements Result<Boolean> {
        private final String name;

        GlobalFlag(String name) {
            this.name = name;
        }

        @Override
        public Boolean get() {
            return globalFlag(name);
        }

        @Override
        public void addListener(ChangeListener listener) {
            getGlobal(name).addListener(listener);
        }

        @Override
        public void removeListener(ChangeListener listener) {
            getGlobal(name).removeListener(listener);
        }
    }

    /**
     * Whether the discover tab is hidden (the core's "hideDiscoverTab" setting).
     */
    public final GlobalFlag hideDiscoverTab = new GlobalFlag("hideDiscoverTab");

    /**
     * Whether the user's age is checked (the core's "ageCheckEnforced" setting).
     */
    public final GlobalFlag ageCheckEnforced = new GlobalFlag("ageCheckEnforced");

    /**
     * The country the core places the user in.
     */
    public final CountryInfo countryInfo = new CountryInfo();

    /**
     * The country of the user, from the core's "countryCode" setting.
     */
    public final class CountryInfo {
        /**
         * The country code; empty until the core has answered. With refresh, the core is asked for
         * it again.
         */
        public String getCountryCode(boolean refresh) {
            if (refresh) {
                globals.refresh("countryCode");
            }
            return globalText("countryCode");
        }
    }

    public DataStore(AdApiClient client) {
        super(client);
    }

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

    /**
     * The posts of a channel; pending until the core has answered.
     */
    public ChannelPostList getChannelPosts(String channelUri) {
        JSONObject criteria = new JSONObject();
        try {
            criteria.put("channelUri", channelUri);
        } catch (JSONException e) {
            // a fixed name never fails
        }
        return new ChannelPostList(this, criteria, channelPosts.getMatching(criteria));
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
     * The core's setting of this name; its state is MAYBE until the core has answered.
     */
    /**
     * Whether the core has answered for the store's attachment apps; AlertUtils.getAttachmentList
     * brings it up to date.
     */
    public boolean loaded;

    public AdSetting getGlobal(String name) {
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
     * The core's boolean setting of this name; false until the core has answered.
     */
    boolean globalFlag(String name) {
        return getGlobal(name).json.optBoolean("value");
    }

    /**
     * The core's text setting of this name; empty until the core has answered.
     */
    String globalText(String name) {
        return getGlobal(name).json.optString("value");
    }

    /**
     * Why setup stopped, from the core's "setupError" setting; absent while there is none (or it is
     * NoError).
     */
    public Optional<SetupErrorType> getSetupError() {
        String name = globalText("setupError");
        SetupErrorType error = byName(SetupErrorType.class, name, SetupErrorType.UnknownError);
        if (name.isEmpty() || error == SetupErrorType.NoError) {
            return Optional.absent();
        }
        return Optional.of(error);
    }

    /**
     * The value sent with setupSkip: the setup steps are skipped.
     */
    public static Object getSetupSkipValue() {
        return Boolean.TRUE;
    }

    /**
     * Whether the core runs the new setup flow (its "newSetupFlowEnabled" setting).
     */
    public boolean isNewSetupFlowEnabled() {
        return globalFlag("newSetupFlowEnabled");
    }

    /**
     * Whether the core may read the phone's contact list (its "contactListAccess" setting).
     */
    public boolean hasContactListAccess() {
        return globalFlag("contactListAccess");
    }

    /**
     * The uri of the user of this device, from the core's "localUri" setting; empty until the core
     * has answered.
     */
    public String localUri() {
        return globalText("localUri");
    }

    /**
     * The record of the user of this device.
     */
    public Contact2 getMyUser() {
        return getContact(localUri());
    }

    /**
     * The PIN of this device, from the core's "localPin" setting; empty until the core has answered.
     */
    public String getLocalPin() {
        return globalText("localPin");
    }

    /**
     * Asks the core again for the states setup waits on.
     */
    public void refresh() {
        globals.refresh("setupState");
        globals.refresh("bbidState");
    }

    /**
     * Asks the core to change the user of this device: the given fields of its record.
     */
    void changeMyUser(String field, Object value) {
        List<JSONObject> elements = new ArrayList<JSONObject>();
        try {
            elements.add(new JSONObject().put("uri", localUri()).put(field, value));
        } catch (JSONException e) {
            // fixed names never fail
        }
        send(Requests.listChange(elements, "user"));
    }

    /**
     * Sets the display name of the user of this device.
     */
    public void setProfileName(String name) {
        changeMyUser("displayName", name);
    }

    /**
     * Sets the personal message of the user of this device.
     */
    public void setPersonalMessage(String message) {
        changeMyUser("personalMessage", message);
    }

    /**
     * Sets the status message of the user of this device.
     */
    public void setStatusMessage(String message) {
        changeMyUser("statusMessage", message);
    }

    /**
     * The backups of the chat history the core holds; pending until the core has answered.
     */
    public ListResult<ChatHistoryBackup> getChatHistoryBackups() {
        return chatHistoryBackups.getAll();
    }

    /**
     * Whether chats are kept after they end (the core's "keepChatHistory" setting).
     */
    public boolean isKeepChatHistoryEnabled() {
        return globalFlag("keepChatHistory");
    }

    public void setKeepChatHistory(boolean keep) {
        setGlobal("keepChatHistory", keep);
    }

    /**
     * Whether pictures are sent in high quality (the core's "hqPicturesAllowed" setting).
     */
    public boolean isHqPicturesAllowed() {
        return globalFlag("hqPicturesAllowed");
    }

    public void setHqPicturesAllowed(boolean allowed) {
        setGlobal("hqPicturesAllowed", allowed);
    }

    /**
     * Whether the user sees what others listen to (the core's "receiveMusicUpdates" setting).
     */
    public boolean isReceiveMusicUpdatesEnabled() {
        return globalFlag("receiveMusicUpdates");
    }

    /**
     * Whether the core has a new shop front to show (its "hasNewShopFront" setting).
     */
    public boolean hasNewShopFront() {
        return globalFlag("hasNewShopFront");
    }

    /**
     * The sticker packs the user has bought; pending until the core has answered.
     */
    public ListResult<PurchasedPack> getPurchasedPacks() {
        return purchasedPacks.getAll();
    }

    /**
     * The store apps the user holds; pending until the core has answered.
     */
    public ListResult<StoreApp> getApps() {
        return apps.getAll();
    }

    /**
     * Whether the channels entry of the drawer may show a badge (the core's "channelsBadgeEnabled").
     */
    public boolean isChannelsBadgeEnabled() {
        return globalFlag("channelsBadgeEnabled");
    }

    /**
     * Whether feeds are switched off (the core's "feedsDisabled").
     */
    public boolean isFeedsDisabled() {
        return globalFlag("feedsDisabled");
    }

    /**
     * Whether the feeds hold something the user has not seen (the core's "hasNewFeeds").
     */
    public boolean hasNewFeeds() {
        return globalFlag("hasNewFeeds");
    }

    /**
     * Whether channels are on (the core's "channelsEnabled").
     */
    public boolean isChannelsEnabled() {
        return globalFlag("channelsEnabled");
    }

    /**
     * Whether sent messages may be retracted (the core's "retractionEnabled").
     */
    public boolean isRetractionEnabled() {
        return globalFlag("retractionEnabled");
    }

    /**
     * Whether the store is restricted for this account (the core's "storeRestricted").
     */
    public boolean isStoreRestricted() {
        return globalFlag("storeRestricted");
    }

    /**
     * Whether finding new sticker packs is switched off (the core's "packDiscoveryDisabled").
     */
    public boolean isPackDiscoveryDisabled() {
        return globalFlag("packDiscoveryDisabled");
    }

    /**
     * Tells the core whether music is playing on the device (its "musicPlaying" setting).
     */
    public void setMusicPlaying(boolean playing) {
        setGlobal("musicPlaying", playing);
    }

    /**
     * Whether setup has finished: the core's setup state is Success.
     */
    public boolean isSetupComplete() {
        return "Success".equals(getGlobal("setupState").getJson().optString("state"));
    }

    /**
     * Whether the conversation exists: MAYBE until the core has answered.
     */
    public TriState conversationExists(String conversationUri) {
        return conversations.get(conversationUri).exists;
    }

    public Category getCategory(String categoryId) {
        return categories.get(categoryId);
    }

    public SystemMessage getSystemMessage(String id) {
        return systemMessages.get(id);
    }

    public ListResult<SharedPhoto> getSharedPhotos() {
        return sharedPhotos.getAll();
    }

    /**
     * Whether the core reports delivery states of messages (its "messageStatusSupported").
     */
    public boolean isMessageStatusSupported() {
        return globalFlag("messageStatusSupported");
    }

    /**
     * The time zone the core uses, from its "timeZone" setting; empty until the core has answered.
     */
    public String getTimeZoneSetting() {
        return globalText("timeZone");
    }

    public void setTimeZoneSetting(String timeZone) {
        setGlobal("timeZone", timeZone);
    }

    /**
     * Tells the core the user has viewed the timed message's content.
     */
    public void markEphemeralViewed(String id) {
        List<JSONObject> elements = new ArrayList<JSONObject>();
        try {
            elements.add(new JSONObject().put("id", id).put("read", true));
        } catch (JSONException e) {
            // fixed names never fail
        }
        send(Requests.listChange(elements, "ephemeralMetaData"));
    }

    /**
     * Sends a request of this name with one field.
     */
    void sendNamed(String name, String field, Object value) {
        JSONObject data = new JSONObject();
        try {
            data.put(field, value);
        } catch (JSONException e) {
            // a fixed name never fails
        }
        send(new ServiceMessage(name, data));
    }

    /**
     * Asks the core for this custom PIN; it answers with "setVanityPinResult" (see VanityPinResult).
     */
    public void setVanityPin(String pin) {
        sendNamed("setVanityPin", "pin", pin);
    }

    /**
     * Records a store purchase with the core, by its SKU; the core makes the sticker pack that SKU
     * buys one of the user's packs ("purchasedPack" and "stickerPack").
     */
    public void recordPurchase(String sku) {
        sendNamed("recordPurchase", "sku", sku);
    }

    /**
     * Asks the core to take the configuration the app holds; one request id ties the update,
     * refresh and sync requests together.
     */
    public void requestConfigUpdate(String requestId) {
        sendNamed("configUpdate", "requestId", requestId);
    }

    public void requestConfigRefresh(String requestId) {
        sendNamed("configRefresh", "requestId", requestId);
    }

    public void requestConfigSync(String requestId) {
        sendNamed("configSync", "requestId", requestId);
    }

    /**
     * Whether shared services are switched off (the core's "servicesDisabled" setting).
     */
    public boolean areServicesDisabled() {
        return globalFlag("servicesDisabled");
    }

    /**
     * Whether the drawer shows the alternate status (the core's "alternateStatusEnabled" setting).
     */
    public boolean isAlternateStatusEnabled() {
        return globalFlag("alternateStatusEnabled");
    }

    /**
     * Whether protected groups get a passphrase made for them (the core's "autoPassphraseEnabled" setting).
     */
    public boolean isAutoPassphraseEnabled() {
        return globalFlag("autoPassphraseEnabled");
    }

    /**
     * Whether channels may be opened from the services screen (the core's "channelsAllowed" setting).
     */
    public boolean isChannelsAllowed() {
        return globalFlag("channelsAllowed");
    }

    /**
     * Whether ads may shift the chat list (the core's "chatListShiftEnabled" setting).
     */
    public boolean isChatListShiftEnabled() {
        return globalFlag("chatListShiftEnabled");
    }

    /**
     * Whether chatbots are shown in the directory (the core's "chatbotEnabled" setting).
     */
    public boolean isChatbotEnabled() {
        return globalFlag("chatbotEnabled");
    }

    /**
     * Whether the cloud directory is on (the core's "cloudDirectoryEnabled" setting).
     */
    public boolean isCloudDirectoryEnabled() {
        return globalFlag("cloudDirectoryEnabled");
    }

    /**
     * Whether the core is syncing the contacts (the core's "contactsSyncing" setting).
     */
    public boolean isContactsSyncing() {
        return globalFlag("contactsSyncing");
    }

    /**
     * Whether finding coworkers is allowed (the core's "findCoworkersAllowed" setting).
     */
    public boolean isFindCoworkersAllowed() {
        return globalFlag("findCoworkersAllowed");
    }

    /**
     * Whether finding coworkers is on (the core's "findCoworkersEnabled" setting).
     */
    public boolean isFindCoworkersEnabled() {
        return globalFlag("findCoworkersEnabled");
    }

    /**
     * Whether large messages may be sent (the core's "largeMessageEnabled" setting).
     */
    public boolean isLargeMessageEnabled() {
        return globalFlag("largeMessageEnabled");
    }

    /**
     * Whether groups may be protected (the core's "protectedGroupsEnabled" setting).
     */
    public boolean isProtectedGroupsEnabled() {
        return globalFlag("protectedGroupsEnabled");
    }

    /**
     * Whether the shop is switched off (the core's "shopDisabled" setting).
     */
    public boolean isShopDisabled() {
        return globalFlag("shopDisabled");
    }

    /**
     * Whether subscriptions are switched off (the core's "subscriptionsDisabled" setting).
     */
    public boolean isSubscriptionsDisabled() {
        return globalFlag("subscriptionsDisabled");
    }

    /**
     * Whether team care can be reached (the core's "teamCareAvailable" setting).
     */
    public boolean isTeamCareAvailable() {
        return globalFlag("teamCareAvailable");
    }

    /**
     * Whether team care is on (the core's "teamCareEnabled" setting).
     */
    public boolean isTeamCareEnabled() {
        return globalFlag("teamCareEnabled");
    }

    /**
     * Whether the phone holds no contacts (the core's "noPhoneContacts" setting).
     */
    public boolean hasNoPhoneContacts() {
        return globalFlag("noPhoneContacts");
    }

    /**
     * Whether the account has no PIN (the core's "pinless" setting).
     */
    public boolean isPinless() {
        return globalFlag("pinless");
    }

    /**
     * Whether the user shows read receipts (the core's "showReceipts" setting).
     */
    public boolean showsReceipts() {
        return globalFlag("showReceipts");
    }

    /**
     * Whether the user exists: MAYBE until the core has answered.
     */
    public TriState getContactState(String uri) {
        return users.get(uri).exists;
    }

    public Message2 fetchMessage(String conversationUri, long messageId) {
        return getMessage(conversationUri, String.valueOf(messageId));
    }

    /**
     * The custom PIN of the user, from the core's "customPin" setting; empty while there is none.
     */
    public String getCustomPin() {
        return globalText("customPin");
    }

    /**
     * Whether the user holds the custom PIN purchase, as the core's "customPinEntitlement" says:
     * NOT_ENTITLED unless the core says Entitled (or Restoring while it restores purchases).
     */
    public Entitlement getCustomPinEntitlement() {
        String name = globalText("customPinEntitlement");
        if ("Entitled".equalsIgnoreCase(name)) {
            return Entitlement.ENTITLED;
        }
        return "Restoring".equalsIgnoreCase(name) ? Entitlement.RESTORING : Entitlement.NOT_ENTITLED;
    }

    /**
     * Keeps the text the user has not sent yet with the conversation, with the view time (seconds)
     * of a timed message; an empty text clears the draft.
     */
    public void saveDraft(String conversationUri, String text, int viewTime) {
        List<JSONObject> elements = new ArrayList<JSONObject>();
        try {
            JSONObject draft = new JSONObject();
            if (text != null && !text.isEmpty()) {
                draft.put("message", text).put("viewTime", viewTime);
            }
            elements.add(new JSONObject().put("conversationUri", conversationUri).put("draft", draft));
        } catch (JSONException e) {
            // fixed names never fail
        }
        send(Requests.listChange(elements, "conversation"));
    }

    /**
     * The unanswered invitation by its id; exists is MAYBE until the core has answered.
     */
    public GroupMember2 getPendingContact(String id) {
        return pendingContacts.get(id);
    }

    /**
     * Declines the invitation (with report, also reports its sender).
     */
    public void declinePendingContact(String id, boolean report) {
        send(AppRequestFactory.deletePendingContact(id, report));
    }

    /**
     * The user id of the user of this device; empty until the core has sent the user.
     */
    public String getMyUserId() {
        Contact2 me = getMyUser();
        return me.exists == TriState.YES ? String.valueOf(me.userId) : "";
    }

    /**
     * Whether the link to the core is down.
     */
    public boolean isOffline() {
        return service.model.getStatus() != ServiceStatus.CONNECTED;
    }

    /**
     * Tells the core the user likes (or no longer likes) the channel post.
     */
    public void setPostLiked(String channelUri, String postId, boolean liked) {
        List<JSONObject> elements = new ArrayList<JSONObject>();
        try {
            elements.add(new JSONObject().put("channelUri", channelUri).put("id", postId).put("liked", liked));
        } catch (JSONException e) {
            // fixed names never fail
        }
        send(Requests.listChange(elements, "channelPost"));
    }

    /**
     * Whether the sticker is known (list "sticker"): MAYBE until the core has answered.
     */
    public TriState hasSticker(String stickerId) {
        return stickers.get(stickerId).exists;
    }

    /**
     * The sticker by its id (list "sticker").
     */
    public StickerPack getSticker(String stickerId) {
        return stickers.get(stickerId);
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

    private ListResult<Contact2> contacts;

    /**
     * The user's contacts: the users that are contacts (not the user of this device, nor a user only
     * invited); pending until the core has sent the users.
     */
    public synchronized ListResult<Contact2> getContacts() {
        if (contacts == null) {
            contacts = users.getFiltered(new com.google.common.base.Predicate<Contact2>() {
                @Override
                public boolean apply(Contact2 user) {
                    return user.isContact && !localUri().equals(user.uri);
                }
            });
            // the user of this device may become known after the users
            getGlobal("localUri").addListener(new ChangeListener() {
                @Override
                public void onChange() {
                    users.refilter();
                }
            });
        }
        return contacts;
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

        /**
         * A change of one element, named by one key field, setting one field.
         */
        static ServiceMessage change(String type, String keyName, Object key, String field, Object value) {
            List<JSONObject> elements = new ArrayList<JSONObject>();
            try {
                elements.add(new JSONObject().put(keyName, key).put(field, value));
            } catch (JSONException e) {
                // non-null names never fail
            }
            return listChange(elements, type);
        }

        static JSONObject messageElement(String conversationUri, long messageId) {
            JSONObject element = new JSONObject();
            try {
                element.put("conversationUri", conversationUri).put("messageId", String.valueOf(messageId));
            } catch (JSONException e) {
                // fixed names never fail
            }
            return element;
        }

        static List<JSONObject> categoryMembers(Collection<String> contactUris, long categoryId) {
            List<JSONObject> elements = new ArrayList<JSONObject>();
            for (String uri : contactUris) {
                try {
                    elements.add(new JSONObject().put("categoryId", String.valueOf(categoryId)).put("contactUri", uri));
                } catch (JSONException e) {
                    // fixed names never fail
                }
            }
            return elements;
        }

        /**
         * Moves the contacts into the category.
         */
        public static ServiceMessage moveToCategory(Collection<String> contactUris, long categoryId) {
            return listChange(categoryMembers(contactUris, categoryId), "categoryMember");
        }

        /**
         * Sends the failed message again: the core takes it as sending once more.
         */
        public static ServiceMessage resendMessage(String conversationUri, long messageId) {
            JSONObject element = messageElement(conversationUri, messageId);
            try {
                element.put("state", "Sending");
            } catch (JSONException e) {
                // a fixed name never fails
            }
            return listChange(java.util.Collections.singletonList(element), "message");
        }

        /**
         * Asks the core to download the file of the message with this row id.
         */
        public static ServiceMessage download(long messageId) {
            RequestMessage message = new RequestMessage("fileTransferDownload");
            message.set("messageId", String.valueOf(messageId));
            return message;
        }

        /**
         * Tells the core the conversations were brought up to date in the screen with this id.
         */
        public static ServiceMessage conversationsUpdated(Collection<String> conversationUris, String uiId) {
            RequestMessage message = new RequestMessage("conversationsUpdated");
            message.set("conversationUris", new JSONArray(conversationUris));
            message.set("uiId", uiId);
            return message;
        }

        /**
         * A new message of the user into the conversation, carrying a context of this kind (see
         * NewMessage.withData).
         */
        public static NewMessage newMessage(String text, String conversationUri, ModelSchema.Entities.MessageRecord.Type contextType) {
            return new NewMessage(text, conversationUri, contextType.name());
        }

        /**
         * The message sent again into the conversation, with a context of this kind (attach adds it).
         */
        public static NewMessage forwardedMessage(String messageId, String conversationUri, ChannelConstants.ChannelKind.Message.ContentType contentType) {
            NewMessage message = new NewMessage("", conversationUri, contentType.name());
            message.setField("forwardedMessageId", messageId);
            return message;
        }

        /**
         * Tells the core the media of the message was viewed.
         */
        public static ServiceMessage mediaViewed(String conversationUri, long messageId) {
            JSONObject element = messageElement(conversationUri, messageId);
            try {
                element.put("mediaViewed", true);
            } catch (JSONException e) {
                // a fixed name never fails
            }
            return listChange(java.util.Collections.singletonList(element), "message");
        }

        /**
         * Removes the message from its conversation.
         */
        public static ServiceMessage deleteMessage(String conversationUri, long messageId) {
            return listRemove(java.util.Collections.singletonList(messageElement(conversationUri, messageId)), "message");
        }

        /**
         * Marks the message as being edited by the user.
         */
        public static ServiceMessage startEditMessage(String conversationUri, long messageId) {
            JSONObject element = messageElement(conversationUri, messageId);
            try {
                element.put("editing", true);
            } catch (JSONException e) {
                // a fixed name never fails
            }
            return listChange(java.util.Collections.singletonList(element), "message");
        }
    }

    /**
     * A new outgoing message of a conversation whose context (a screenshot notice, shared content)
     * travels with it.
     */
    public static final class NewMessage extends ProtocolMessages.OutgoingMessages {
        NewMessage(String text, String conversationUri, String contextType) {
            super(text, java.util.Collections.singletonList(conversationUri), "Text");
            setField("contextType", contextType);
        }

        NewMessage(String text, Collection<String> conversationUris, String type) {
            super(text, conversationUris, type);
        }

        /**
         * The message replies in a context (a quote, shared content) with this id.
         */
        public NewMessage contextId(String contextId) {
            setField("contextId", contextId);
            return this;
        }

        public NewMessage priority(ChannelConstants.ChannelKind.MessageOptions.Priority priority) {
            setField("priority", priority == ChannelConstants.ChannelKind.MessageOptions.Priority.High ? "High" : "Normal");
            return this;
        }

        public NewMessage priority(ChannelConstants.ChannelKind.MessageRequest.Priority priority) {
            setField("priority", priority == ChannelConstants.ChannelKind.MessageRequest.Priority.High ? "High" : "Normal");
            return this;
        }

        /**
         * The message carries a large text: its state travels as the message's context data.
         */
        public NewMessage largeMessage(com.welbetia.models.LargeMessageState state) {
            setField("contextType", MessageContext.MessageContextType.LargeMessage.name());
            setField("contextData", state.toJson());
            return this;
        }

        /**
         * The shared video or asset picture the message carries.
         */
        public NewMessage withPayload(JSONObject payload) {
            setField("data", payload);
            return this;
        }

        /**
         * The message disappears this many seconds after it was read.
         */
        NewMessage timebomb(int seconds) {
            setField("timebomb", seconds);
            return this;
        }

        /**
         * The data of the message's context.
         */
        public NewMessage withData(JSONObject contextData) {
            setField("contextData", contextData);
            return this;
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

        public static ServiceMessage listRemove(Collection<JSONObject> elements, String type) {
            return Requests.listRemove(elements, type);
        }

        /**
         * A new item of the user's feed with this text.
         */
        public static ServiceMessage createFeedItemRequest(String text) {
            JSONObject element = new JSONObject();
            try {
                element.put("content", text);
            } catch (JSONException e) {
                // a fixed name never fails
            }
            return createListAdd(element, "feedItem");
        }

        /**
         * Removes an unanswered invitation; with report, its sender is also reported.
         */
        public static ServiceMessage deletePendingContact(String id, boolean report) {
            List<JSONObject> elements = new ArrayList<JSONObject>();
            try {
                elements.add(new JSONObject().put("id", id).put("report", report));
            } catch (JSONException e) {
                // fixed names never fail
            }
            return Requests.listRemove(elements, "pendingContact");
        }

        public static ServiceMessage createListAdd(JSONObject element, String type) {
            List<JSONObject> elements = new ArrayList<JSONObject>();
            elements.add(element);
            return Requests.listAdd(elements, type);
        }

        /**
         * Asks the core for a partner app's token (see PartnerTokenRequest).
         */
        public static com.welbetia.model.protocol.requests.PartnerTokenRequest partnerTokenRequest(String appId) {
            return new com.welbetia.model.protocol.requests.PartnerTokenRequest(appId);
        }

        /**
         * Tells the core the app's state (see model.datastore.AppRequestFactory).
         */
        public static ServiceMessage create(com.welbetia.model.protocol.requests.AppState.Phase phase) {
            return com.welbetia.model.datastore.AppRequestFactory.create(phase);
        }

        /**
         * Asks the core to resolve a partner app's invitation token.
         */
        public static Protocol.Requests.AppRequest create(boolean accept, String inviteToken, Protocol.Requests.AppRequest.InviteType inviteType) {
            return new Protocol.Requests.AppRequest(accept, inviteToken, inviteType);
        }

        /**
         * Answers the unanswered invitation: accepts it or not.
         */
        public static ServiceMessage create(String pendingContactId, boolean accept) {
            List<JSONObject> elements = new ArrayList<JSONObject>();
            try {
                elements.add(new JSONObject().put("id", pendingContactId).put("accepted", accept));
            } catch (JSONException e) {
                // fixed names never fail
            }
            return Requests.listChange(elements, "pendingContact");
        }

        /**
         * The SDK's request of an app to connect, in this version of the SDK protocol.
         */
        public static com.welbetia.model.Requests.AuthorizeApp.RequestBuilder create(String appId, String version) {
            return new com.welbetia.model.Requests.AuthorizeApp.RequestBuilder(appId, version);
        }

        /**
         * Tells the core the user viewed the channel or one of its posts.
         */
        public static Messages.ChannelKind.Request createViewRequest(String channelUri, Messages.ChannelKind.Request.Target target) {
            return new Messages.ChannelKind.Request(channelUri, target);
        }

        /**
         * Asks the core for these elements of its list of this type.
         */
        public static Messages.ChannelKind.StatsRequest createListRequest(Collection<JSONObject> elements, String type) {
            return new Messages.ChannelKind.StatsRequest(elements, type);
        }

        public static Messages.Outgoing.ConversationStart conversationStart(String conversationUri, List<JSONObject> participants) {
            return new Messages.Outgoing.ConversationStart(conversationUri, participants);
        }

        public static Messages.Outgoing.MpcInvite mpcInvite(String conversationUri, List<JSONObject> invitees) {
            return new Messages.Outgoing.MpcInvite(conversationUri, invitees);
        }

        /**
         * Asks the core for the named settings.
         */
        public static Protocol.Requests.GlobalsRequest requestGlobals(Collection<JSONObject> elements, String type) {
            return new Protocol.Requests.GlobalsRequest(elements, type);
        }

        public static Protocol.Requests.AddUri addUri(boolean add, String uri, Protocol.Requests.AddUri.Loc loc) {
            return new Protocol.Requests.AddUri(add, uri, loc);
        }

        public static Protocol.Outgoing.ChatAction chatAction(Protocol.Outgoing.ChatAction.Type type, String conversationUri) {
            return new Protocol.Outgoing.ChatAction(type, conversationUri);
        }

        public static ProtocolMessages.Requests.ChannelAction createChannelActionRequest(ProtocolMessages.Requests.ChannelAction.Action action, String conversationUri) {
            return new ProtocolMessages.Requests.ChannelAction(action, conversationUri);
        }

        /**
         * A new message of this type into the conversation.
         */
        public static ProtocolMessages.Requests.MessageInfo createMessageRequest(String text, String conversationUri, ProtocolMessages.Requests.MessageInfo.Type type) {
            return new ProtocolMessages.Requests.MessageInfo(text, conversationUri, type);
        }

        /**
         * The same text as a new message of each conversation.
         */
        public static ProtocolMessages.Requests.MessageRequest createSendRequest(String text, Collection<String> conversationUris) {
            return new ProtocolMessages.Requests.MessageRequest(text, conversationUris);
        }

        /**
         * The same text as a new message to each user, in the chat with that user (a broadcast sets
         * its flag with put).
         */
        public static ProtocolMessages.Requests.MessageRequest createMessage(String text, Collection<String> userUris) {
            return new ProtocolMessages.Requests.MessageRequest(text, "userUri", userUris);
        }

        public static ProtocolMessages.Outgoing.CopyRequest createMsgStatsRequest(Collection<JSONObject> elements, String type) {
            return new ProtocolMessages.Outgoing.CopyRequest(elements, type);
        }

        /**
         * Puts the contacts in the category.
         */
        public static ServiceMessage addContactsToCategory(Collection<String> contactUris, long categoryId) {
            return Requests.listAdd(Requests.categoryMembers(contactUris, categoryId), "categoryMember");
        }

        /**
         * Accepts the unanswered invitation.
         */
        public static com.welbetia.model.protocol.outbound.PendingContactAccept pendingContactAccept(String pendingContactId) {
            return new com.welbetia.model.protocol.outbound.PendingContactAccept(pendingContactId);
        }

        /**
         * Asks the core for the picture of the transfer in its higher quality.
         */
        public static ServiceMessage requestHigherQuality(String fileTransferId) {
            return Requests.change("fileTransfer", "id", fileTransferId, "higherQualityRequested", true);
        }

        /**
         * Accepts the file transfer, saving the file at this path.
         */
        public static ServiceMessage createFileTransferRequest(String fileTransferId, String path) {
            return Requests.change("fileTransfer", "id", fileTransferId, "path", path);
        }

        /**
         * Removes the message from its conversation.
         */
        public static ServiceMessage createDeleteRequest(String conversationUri, long messageId) {
            return Requests.listRemove(java.util.Collections.singletonList(Requests.messageElement(conversationUri, messageId)), "message");
        }

        public static ServiceMessage createResendRequest(String conversationUri, long messageId) {
            return Requests.resendMessage(conversationUri, messageId);
        }

        /**
         * Removes the user from the contacts; withBlock also blocks it.
         */
        public static ContactDelete contactDelete(String uri) {
            return new ContactDelete(uri);
        }

        public static final class ContactDelete extends RequestMessage {
            private final JSONObject element = new JSONObject();

            ContactDelete(String uri) {
                super("requestListRemove");
                set("type", "user");
                set("elements", new JSONArray().put(element));
                try {
                    element.put("uri", uri);
                } catch (JSONException e) {
                    // a fixed name never fails
                }
            }

            public ContactDelete withBlock(boolean block) {
                try {
                    element.put("block", block);
                } catch (JSONException e) {
                    // a fixed name never fails
                }
                return this;
            }
        }
            // ---- Channels

        /**
         * Creates a channel the user owns, filed under the category with this id.
         */
        public static com.welbetia.model.request.outgoing.CreateChannelRequest createChannelRequest(String categoryId,
                boolean chatEnabled, boolean commentsEnabled, String name, String avatarPath, boolean isPrivate,
                boolean searchable, boolean verified) {
            return new com.welbetia.model.request.outgoing.CreateChannelRequest(categoryId, chatEnabled, commentsEnabled,
                    name, avatarPath, isPrivate, searchable, verified);
        }

        /** Asks for the details of reported posts ("post") or comments ("comment") by their keys. */
        public static com.welbetia.model.protocol.requests.ReportRequest createReportRequest(List<JSONObject> keys, String kind) {
            return new com.welbetia.model.protocol.requests.ReportRequest(keys, kind);
        }

        /** Leaves the channel's activities (joins, comments) out of the updates, or lets them in. */
        public static ChannelConstants.ChannelKind.ChannelUpdate hideActivities(String channelUri, boolean hide) {
            return new ChannelConstants.ChannelKind.ChannelUpdate(channelUri, "activitiesHidden", hide);
        }

        /** Stops the core sending a channel's new posts as they come (its screen closed). */
        public static com.welbetia.model.messages.ChannelKind.Unsubscribe unsubscribe(String completePuid) {
            return new com.welbetia.model.messages.ChannelKind.Unsubscribe(completePuid);
        }

        /** Lets the core drop these posts of a channel (the ones its closed screen loaded). */
        public static com.welbetia.model.messages.ChannelKind.Remove remove(String completePuid, List<String> ids) {
            return new com.welbetia.model.messages.ChannelKind.Remove(completePuid, ids);
        }

        /**
         * Hides the posts of a channel from the updates screen, or shows them again.
         */
        public static ServiceMessage hideChannelUpdates(String channelUri, boolean hide) {
            JSONObject element = new JSONObject();
            try {
                element.put("uri", channelUri);
                element.put("hidden", hide);
            } catch (JSONException e) {
                // a fixed name never fails
            }
            return Requests.listChange(java.util.Collections.singletonList(element), "channel");
        }

        /**
         * Tells the core which posts of a channel the user has seen.
         */
        public static ChannelConstants.ChannelKind.PostViewsRequest createPostViewsRequest(String channelUri,
                java.util.ArrayList<String> postIds) {
            return new ChannelConstants.ChannelKind.PostViewsRequest(channelUri, postIds);
        }

        /**
         * A new message with a context of this kind into the conversation.
         */
        public static NewMessage newMessage(String text, String conversationUri, ChannelConstants.ChannelKind.MessageOptions.ContentType contentType) {
            return new NewMessage(text, conversationUri, contentType.name());
        }

        /**
         * A new message of this type (a shared video, an asset picture) into the conversation.
         */
        public static NewMessage newMessageRequest(String text, String conversationUri, ChannelConstants.ChannelKind.Message.Type type) {
            return new NewMessage(text, java.util.Collections.singletonList(conversationUri), type.name());
        }

        /**
         * The same text as a new message of each conversation.
         */
        public static NewMessage newTextRequest(String text, Collection<String> conversationUris) {
            return new NewMessage(text, conversationUris, "Text");
        }

        /**
         * A sticker of the pack into each conversation, with the text shown where stickers are not.
         */
        public static NewMessage stickerMessage(String text, String stickerId, Collection<String> conversationUris) {
            NewMessage message = new NewMessage(text, conversationUris, "Sticker");
            message.setField("stickerId", stickerId);
            return message;
        }

        /**
         * An invitation to a private chat, as a message of each conversation.
         */
        public static NewMessage createInvite(String text, Collection<String> conversationUris) {
            return new NewMessage(text, conversationUris, "PrivateChatInvite");
        }

        /**
         * A new conversation with these participants under this uri (see ConversationBuilder.build).
         */
        public static ConversationBuilder createConversation(String conversationUri, Collection<String> participantUris) {
            return new ConversationBuilder(conversationUri, participantUris);
        }

        public static final class ConversationBuilder {
            private final JSONObject element = new JSONObject();

            ConversationBuilder(String conversationUri, Collection<String> participantUris) {
                try {
                    element.put("conversationUri", conversationUri).put("participants", new JSONArray(participantUris));
                } catch (JSONException e) {
                    // fixed names never fail
                }
            }

            /**
             * The request that adds the conversation to the core's list.
             */
            public ServiceMessage build() {
                return Requests.listAdd(java.util.Collections.singletonList(element), "conversation");
            }
        }

        /**
         * The user's request to be invited again was answered: the core drops it.
         */
        public static ServiceMessage clearReinviteRequest(String userUri) {
            return Requests.change("user", "uri", userUri, "reinviteRequested", false);
        }

        /**
         * Invites the users of the list into the conversation.
         */
        public static ChannelConstants.ChannelKind.Request newInviteRequest(String conversationUri, Collection<JSONObject> invitees) {
            JSONObject data = new JSONObject();
            try {
                data.put("conversationUri", conversationUri).put("invitees", new JSONArray(invitees));
            } catch (JSONException e) {
                // fixed names never fail
            }
            return new ChannelConstants.ChannelKind.Request("mpcInvite", data);
        }

        /**
         * Stops sharing the device's location in the conversations (the screen's id names the share).
         */
        public static ServiceMessage createStopLocationRequest(Collection<String> conversationUris, String uiId) {
            RequestMessage message = new RequestMessage("stopLocationSharing");
            message.set("conversationUris", new JSONArray(conversationUris));
            message.set("uiId", uiId);
            return message;
        }

        /**
         * Approves (or rejects) the private chat request the message carries.
         */
        public static ServiceMessage createApproveRequest(String messageId) {
            return privateChatAnswer(messageId, true);
        }

        public static ServiceMessage createRejectRequest(String messageId) {
            return privateChatAnswer(messageId, false);
        }

        private static ServiceMessage privateChatAnswer(String messageId, boolean approve) {
            RequestMessage message = new RequestMessage("privateChatRequestAnswer");
            message.set("messageId", messageId);
            message.set("approve", approve);
            return message;
        }

        /**
         * Starts editing the message: the core marks it as being edited.
         */
        public static ServiceMessage createEditRequest(String conversationUri, long messageId) {
            return Requests.startEditMessage(conversationUri, messageId);
        }

        /**
         * Asks the core for the conversation's messages in this context (the realtime locations
         * shared in it, which the Glympse viewer reads from the answer); it sends no message.
         */
        public static ServiceMessage newRequest(String contextType, String conversationUri, String text) {
            try {
                return new ServiceMessage("requestListMatching", new JSONObject().put("type", "message")
                        .put("criteria", new JSONObject().put("conversationUri", conversationUri).put("contextType", contextType)));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        public static com.welbetia.model.protocol.outgoing.MpcInviteRequest createMpcInviteRequest(String conversationUri, Collection<JSONObject> invitees) {
            return new com.welbetia.model.protocol.outgoing.MpcInviteRequest(conversationUri, invitees);
        }

        /**
         * Asks the core to download the file of the message (see Requests.download).
         */
        public static ServiceMessage forMessageRequest(long messageId) {
            return Requests.download(messageId);
        }

        /**
         * Asks the core for the message again (its transfer progress).
         */
        public static ServiceMessage forConversationRequest(String conversationUri, long messageId) {
            return Requests.listRequest("requestListElements", java.util.Collections.singletonList(Requests.messageElement(conversationUri, messageId)), "message");
        }
            // ---- Channel posts and comments

        public static ChannelConstants.ChannelKind.CommentRequest createCommentRequest(String channelUri, String text,
                String commentId, String postKey) {
            return new ChannelConstants.ChannelKind.CommentRequest(channelUri, text, commentId, postKey);
        }

        public static ChannelConstants.ChannelKind.PostLikeRequest createLikeRequest(String channelUri, boolean liked, String postKey) {
            return new ChannelConstants.ChannelKind.PostLikeRequest(channelUri, liked, postKey);
        }

        public static ChannelConstants.ChannelKind.ChannelRequest createChannelRequest(String channelUri) {
            return new ChannelConstants.ChannelKind.ChannelRequest(channelUri);
        }

        public static ChannelConstants.ChannelKind.PostsRequest createPostsRequest(String channelUri, List<String> postKeys) {
            return new ChannelConstants.ChannelKind.PostsRequest(channelUri, postKeys);
        }
        /**
         * Makes the conversation (or names it again) with the participants and options the
         * converter holds.
         */
        public static ServiceMessage create(String conversationUri, com.welbetia.conversation.format.JsonConverter params) {
            JSONObject element = params.toJson();
            try {
                element.put("conversationUri", conversationUri);
            } catch (JSONException e) {
                // a fixed name never fails
            }
            return Requests.listAdd(java.util.Collections.singletonList(element), "conversation");
        }

        /**
         * A new conversation under this id with these participants.
         */
        public static ChannelConstants.ChannelKind.NewConversationRequest createNewConversation(String conversationUri, Collection<JSONObject> participants) {
            return new ChannelConstants.ChannelKind.NewConversationRequest(conversationUri, participants);
        }

        /**
         * Sets the user's avatar to the picture at this path, which the core uploads; an empty
         * path takes the avatar away.
         */
        public static ServiceMessage createRequest(String avatarPath) {
            JSONObject data = new JSONObject();
            try {
                data.put("path", avatarPath);
            } catch (JSONException e) {
                // a fixed name never fails
            }
            return new ServiceMessage("avatarSet", data);
        }

        /**
         * Asks the core for these elements of its list of this type, under a transaction id (see
         * AppRequest.setTransactionId).
         */
        public static com.welbetia.model.protocol.requests.AppRequest createRequest(Collection<JSONObject> elements, String type) {
            return new com.welbetia.model.protocol.requests.AppRequest("requestListElements", elements, type);
        }

        /**
         * An action on the private chat.
         */
        public static ServiceMessage create(com.welbetia.model.requests.ChannelKind.ChannelAction.Operation operation, String conversationUri) {
            return new com.welbetia.model.requests.ChannelKind.ChannelAction(operation, conversationUri);
        }

        /**
         * A text message to the conversations; the same as Requests.textMessage.
         */
        public static ServiceMessage createSendMessageRequest(String text, Collection<String> conversationUris) {
            return Requests.textMessage(text, conversationUris);
        }

        /**
         * Recalls the user's message from the conversation; the core answers with
         * "messageRecallResult".
         */
        public static ServiceMessage createRecallRequest(String conversationUri, String messageId) {
            RequestMessage message = new RequestMessage("messageRecall");
            message.set("conversationUri", conversationUri);
            message.set("messageId", messageId);
            return message;
        }

        /**
         * Asks the core to open the partner app's content a message carries.
         */
        public static ServiceMessage createAppRequest(String appId) {
            RequestMessage message = new RequestMessage("partnerAppRequest");
            message.set("appId", appId);
            return message;
        }

        /**
         * The user joins a channel, reporting how the user came to it (see ChannelScope).
         */
        public static com.welbetia.model.ChannelConstants.ChannelKind.ChannelScope createRequest(String channelUri,
                com.welbetia.model.ChannelConstants.ChannelKind.ChannelScope.ChannelScopeType scope) {
            return new com.welbetia.model.ChannelConstants.ChannelKind.ChannelScope(channelUri, scope);
        }
    }

    // ---- Channels: the user's channel list, featured channels, stats, categories, post reports

    final StoreList<ChannelListItem> channelList = addList(new StoreList<ChannelListItem>("channelList", new RecordFactory<ChannelListItem>() {
        @Override
        public ChannelListItem create(String key) {
            return new ChannelListItem(key);
        }
    }));

    final StoreList<ChannelMember> featuredChannels = addList(new StoreList<ChannelMember>("featuredChannel", new RecordFactory<ChannelMember>() {
        @Override
        public ChannelMember create(String key) {
            return new ChannelMember(key);
        }
    }));

    final StoreList<ChannelStats> channelStats = addList(new StoreList<ChannelStats>("channelStats", new RecordFactory<ChannelStats>() {
        @Override
        public ChannelStats create(String key) {
            return new ChannelStats(key);
        }
    }));

    /**
     * The pictures shown for a missing avatar or channel picture; defaults and avatarStore are the
     * same object under the names some screens use.
     */
    public final StorePlaceholders placeholders = new StorePlaceholders();
    public final StorePlaceholders defaults = placeholders;
    public final StorePlaceholders avatarStore = placeholders;
    public final StorePlaceholders avatars = placeholders;

    /**
     * Tells the comment screens how the comments they sent ended.
     */
    public final ChannelCommentTracker commentTracker = new ChannelCommentTracker(service.model);

    final StoreList<CommentInfo> channelComments = addList(new StoreList<CommentInfo>("channelPostComment", new RecordFactory<CommentInfo>() {
        @Override
        public CommentInfo create(String key) {
            return new CommentInfo(key);
        }
    }));

    final StoreList<ChannelInvite> channelInvites = addList(new StoreList<ChannelInvite>("channelInvite", new RecordFactory<ChannelInvite>() {
        @Override
        public ChannelInvite create(String key) {
            return new ChannelInvite(key);
        }
    }));

    final StoreList<ChannelCategory> channelCategories = addList(new StoreList<ChannelCategory>("channelCategory", new RecordFactory<ChannelCategory>() {
        @Override
        public ChannelCategory create(String key) {
            return new ChannelCategory(parseId(key));
        }
    }));

    final StoreList<ChannelSubcategory> channelSubcategories = addList(new StoreList<ChannelSubcategory>("channelSubcategory", new RecordFactory<ChannelSubcategory>() {
        @Override
        public ChannelSubcategory create(String key) {
            return new ChannelSubcategory(parseId(key));
        }
    }));

    final StoreList<PostStatus> postStatuses = addList(new StoreList<PostStatus>("postStatus", new RecordFactory<PostStatus>() {
        @Override
        public PostStatus create(String key) {
            int split = key.lastIndexOf(' ');
            return split < 0 ? new PostStatus("", key) : new PostStatus(key.substring(0, split), key.substring(split + 1));
        }
    }));

    final StoreList<ChannelNotification> channelNotifications = addList(new StoreList<ChannelNotification>("channelNotification", new RecordFactory<ChannelNotification>() {
        @Override
        public ChannelNotification create(String key) {
            return new ChannelNotification(key);
        }
    }));

    private static int parseId(String key) {
        try {
            return Integer.parseInt(key);
        } catch (NumberFormatException e) {
            // a key that is not a number names nothing
            return -1;
        }
    }

    /**
     * The channels the user owns or has joined; pending until the core has answered.
     */
    public ListResult<ChannelListItem> getChannelList() {
        return channelList.getAll();
    }

    final StoreList<ChannelPost2> recentChannelPosts = addList(new StoreList<ChannelPost2>("recentChannelPosts", channelPosts.factory));

    /**
     * The posts of the channels the user subscribed to, as the core lists them (recentChannelPosts):
     * the posts the updates screen shows.
     */
    public ListResult<ChannelPost2> getRecentChannelPosts() {
        return recentChannelPosts.getAll();
    }

    /**
     * A post by its key (see ChannelPost.postKey).
     */
    public PostInfo getPost(String postKey) {
        return channelPosts.get(postKey);
    }

    /**
     * The featured channels, in the server's order.
     */
    public ListResult<ChannelMember> getFeaturedChannels() {
        return featuredChannels.getAll();
    }

    /**
     * The same list as getFeaturedChannels: the channels whose posts are featured.
     */
    public ListResult<ChannelMember> getChannelMembers() {
        return featuredChannels.getAll();
    }

    /**
     * Whether a channel's statistics can be asked for: the state of the channel's record (YES once
     * the store knows the channel, NO when it has none, MAYBE while it has not answered).
     */
    public TriState getStatsState(String channelUri) {
        return getChannel(channelUri).exists;
    }

    /**
     * Opens the list of the contacts who liked an update (a shared photo, by its id).
     */
    public void openUpdateLikes(android.app.Activity activity, SharedPhoto photo) {
        if (activity == null || photo == null) {
            return;
        }
        android.content.Intent intent = new android.content.Intent();
        intent.setClassName(activity, "com.welbetia.ui.activities.FeedsLikesContactDetailActivity");
        intent.putExtra("liked feed update id", photo.id);
        try {
            activity.startActivity(intent);
        } catch (android.content.ActivityNotFoundException e) {
            android.util.Log.w("DataStore", "No likes screen", e);
        }
    }

    /**
     * A comment on a channel post, by its key (CacheKeyBuilder.buildCommentKey).
     */
    public CommentInfo getComment(String commentKey) {
        return channelComments.get(commentKey);
    }

    /**
     * A channel invite sent in a chat, by its id (Message2.inviteId).
     */
    public ChannelInvite getChannelInvite(String inviteId) {
        return channelInvites.get(inviteId);
    }

    /**
     * The statistics of a channel over a period, by their id (ChannelActivityHelper.buildStatsRequest).
     */
    public ChannelStats getChannelStats(String statsId) {
        return channelStats.get(statsId);
    }

    /**
     * YES when the channel has no posts, MAYBE while its posts are not known.
     */
    public TriState isChannelEmpty(String channelUri) {
        ChannelPostList posts = getChannelPosts(channelUri);
        if (posts.isPending()) {
            return TriState.MAYBE;
        }
        return posts.size() == 0 ? TriState.YES : TriState.NO;
    }

    public ListResult<ChannelCategory> getChannelCategories() {
        return channelCategories.getAll();
    }

    /**
     * The subcategories of a channel category; pending until the core has answered.
     */
    public ListResult<ChannelSubcategory> getChannelSubcategories(int categoryId) {
        JSONObject criteria = new JSONObject();
        try {
            criteria.put("categoryId", categoryId);
        } catch (JSONException e) {
            // a fixed name never fails
        }
        return channelSubcategories.getMatching(criteria);
    }

    /**
     * The report status of the posts of a channel, by post key.
     */
    public com.welbetia.model.store.cache.ChannelStore<PostStatus> getPostStatusStore(final String channelUri) {
        return new com.welbetia.model.store.cache.ChannelStore<PostStatus>() {
            @Override
            public PostStatus get(String key) {
                return postStatuses.get(key);
            }
        };
    }

    /**
     * The notifications of the channels the user owns or has joined.
     */
    public ListResult<ChannelNotification> getChannelNotifications() {
        return channelNotifications.getAll();
    }

    /**
     * Whether the user may join channels: the core's setting "channelsJoinStatus" (one of
     * ChannelUtils.JoinStatus); allowed while the core has not said otherwise.
     */
    public com.welbetia.util.ChannelUtils.JoinStatus getChannelsJoinStatus() {
        AdSetting setting = getGlobal("channelsJoinStatus");
        String value = setting.data.optString("value", "");
        for (com.welbetia.util.ChannelUtils.JoinStatus status : com.welbetia.util.ChannelUtils.JoinStatus.values()) {
            if (status.name().equals(value)) {
                return status;
            }
        }
        return com.welbetia.util.ChannelUtils.JoinStatus.STATUS_ENABLED;
    }

    final StoreList<InviteeRecord> invitees = addList(new StoreList<InviteeRecord>("invitee", new RecordFactory<InviteeRecord>() {
        @Override
        public InviteeRecord create(String key) {
            return new InviteeRecord(key);
        }
    }));

    final StoreList<KeyExchangeRecord> keyExchanges = addList(new StoreList<KeyExchangeRecord>("keyExchange", new RecordFactory<KeyExchangeRecord>() {
        @Override
        public KeyExchangeRecord create(String key) {
            return new KeyExchangeRecord(key);
        }
    }));

    /**
     * What the core knows about an address (a PIN, an email address) an invitation names; exists
     * is MAYBE until the core has answered.
     */
    public InviteeRecord getInviteeRecord(String address) {
        return invitees.get(address);
    }

    /**
     * The key exchanges the core holds; pending until the core has answered.
     */
    public ListResult<KeyExchangeRecord> getKeyExchangeRecords() {
        return keyExchanges.getAll();
    }

    private com.zennonix.app.ServiceWebAccessTokenConsumer webTokenConsumer;

    /**
     * The consumer of the core's service web access token answers (MainModel has its own).
     */
    com.zennonix.app.ServiceWebAccessTokenConsumer webTokenConsumer() {
        if (webTokenConsumer == null) {
            webTokenConsumer = new com.zennonix.app.ServiceWebAccessTokenConsumer(service.model);
        }
        return webTokenConsumer;
    }

    /**
     * Asks the core for a service web access token; the listener hears the cookie made from the
     * answer (or the error).
     */
    public void requestWebToken(com.welbetia.conversation.format.WebCookieListener listener) {
        webTokenConsumer().listenerRef = new java.lang.ref.WeakReference<com.welbetia.conversation.format.WebCookieListener>(listener);
        send(new ServiceMessage("serviceWebAccessToken", new JSONObject()));
    }

    // ---- The lists the invite and contact screens read ----

    final StoreList<com.welbetia.core.ContactUpdate> contactUpdates = addList(new StoreList<com.welbetia.core.ContactUpdate>("userBlockedItem", new RecordFactory<com.welbetia.core.ContactUpdate>() {
        @Override
        public com.welbetia.core.ContactUpdate create(String key) {
            return new com.welbetia.core.ContactUpdate();
        }
    }));

    /**
     * The blocked updates (invitations and messages of blocked users); pending until the core has answered.
     */
    public ListResult<com.welbetia.core.ContactUpdate> getContactUpdates() {
        return contactUpdates.getAll();
    }

    /**
     * Every unanswered invitation, sent and received; pending until the core has answered.
     */
    public ListResult<GroupMember2> getPendingContacts() {
        return pendingContacts.getAll();
    }

    // The participants of conversations (list "participant")
    final StoreList<GroupMember> participants = addList(new StoreList<GroupMember>("participant", new RecordFactory<GroupMember>() {
        @Override
        public GroupMember create(String key) {
            int split = key.indexOf('|');
            return split >= 0 ? new GroupMember(key.substring(0, split), key.substring(split + 1)) : new GroupMember(key, "");
        }
    }));

    /**
     * The participants of the queried conversation; pending until the core has answered.
     */
    public ListResult<GroupMember> getGroupMembers(GroupMembersQuery query) {
        return participants.getMatching(query.toCriteria());
    }

    /**
     * The participants of a conversation; pending until the core has answered.
     */
    public ListResult<GroupMember> getParticipantList(String conversationUri) {
        return getGroupMembers(new GroupMembersQuery().forConversation(conversationUri));
    }

    /**
     * Whether the core has not yet answered for the user's contacts, so what the screens show may be incomplete.
     */
    public boolean isPending() {
        return getContacts().isPending();
    }

    /**
     * The user's subscriptions to store apps (the core's list "subscription"), by app id.
     */
    final StoreList<Subscription> subscriptions = addList(new StoreList<Subscription>("subscription", new RecordFactory<Subscription>() {
        @Override
        public Subscription create(String key) {
            return new Subscription(key);
        }
    }));

    /**
     * The subscription to this app; its exists is MAYBE until the core has answered.
     */
    public Subscription getSubscription(String appId) {
        return subscriptions.get(appId);
    }

    /**
     * The loaders of the chat lists the screens build, kept while a screen holds them so the next
     * screen reuses them.
     */
    public java.lang.ref.WeakReference<com.welbetia.conversation.format.CachedLoader> messageChatsLoaderRef =
            new java.lang.ref.WeakReference<com.welbetia.conversation.format.CachedLoader>(null);
    public java.lang.ref.WeakReference<com.welbetia.conversation.format.CachedLoader> groupChatsLoaderRef =
            new java.lang.ref.WeakReference<com.welbetia.conversation.format.CachedLoader>(null);
    public java.lang.ref.WeakReference<com.welbetia.conversation.format.CachedLoader> chatListLoaderRef =
            new java.lang.ref.WeakReference<com.welbetia.conversation.format.CachedLoader>(null);
    /**
     * The query of the partner apps a screen made, kept the same way.
     */
    public java.lang.ref.WeakReference<com.welbetia.async.QueryResult> partnerAppsRef =
            new java.lang.ref.WeakReference<com.welbetia.async.QueryResult>(null);

    /**
     * How many conversations the user has; 0 until the core has sent them.
     */
    public int getChatCount() {
        return conversations.getAll().size();
    }

    /**
     * Whether one of the conversations is pinned to the top of the chat list.
     */
    public boolean hasPinnedChat() {
        for (Conversation conversation : conversations.getAll().get()) {
            if (conversation.json.optBoolean("pinned")) {
                return true;
            }
        }
        return false;
    }

    /**
     * The store the app runs (its main model), for helpers that have no component at hand (e.g.
     * ChannelUtils' channel actions); the last one made.
     */
    private static DataStore running;

    {
        running = this;
    }

    public static DataStore getRunning() {
        return running;
    }

    /**
     * A channel's avatar picture when the device holds it as a file (the picture a new channel was
     * made with); an avatar without picture otherwise, and the screens show the avatar's address
     * through their image loaders.
     */
    public com.welbetia.util.ObservableValue<AvatarContent> getChannelAvatar(Channel channel) {
        String path = channel.avatar.startsWith("/") ? channel.avatar : "";
        com.welbetia.ui.CachedImage image = path.isEmpty() || !new java.io.File(path).exists()
                ? null : com.welbetia.ui.CachedImage.fromPath(path);
        return new com.welbetia.util.ObservableValue<AvatarContent>(new AvatarContent(image));
    }
    /**
     * The start chat screen's clickable contact rows, kept while a screen holds them so the next
     * screen reuses them.
     */
    public java.lang.ref.WeakReference<com.welbetia.conversation.format.CachedLoader> clickableContactsRef =
            new java.lang.ref.WeakReference<com.welbetia.conversation.format.CachedLoader>(null);

    /**
     * Whether the link to the core's main channel is up.
     */
    public boolean isReady() {
        return service.model.getStatus() == ServiceStatus.CONNECTED;
    }

    /**
     * The key of the message with this number in a conversation.
     */
    public static String messageKey(String conversationUri, long messageId) {
        return Message2.messageKey(conversationUri, String.valueOf(messageId));
    }

    final StoreList<LocationInfo> locations = addList(new StoreList<LocationInfo>("location", new RecordFactory<LocationInfo>() {
        @Override
        public LocationInfo create(String key) {
            return new LocationInfo(key);
        }
    }));

    final StoreList<FileTransferEntry> fileTransferEntries = addList(new StoreList<FileTransferEntry>("fileTransferEntry", new RecordFactory<FileTransferEntry>() {
        @Override
        public FileTransferEntry create(String key) {
            return new FileTransferEntry(key);
        }
    }));

    final StoreList<com.welbetia.data.CallEventInfo> callEvents = addList(new StoreList<com.welbetia.data.CallEventInfo>("callEvent", new RecordFactory<com.welbetia.data.CallEventInfo>() {
        @Override
        public com.welbetia.data.CallEventInfo create(String key) {
            return new com.welbetia.data.CallEventInfo(key);
        }
    }));

    final StoreList<ConferenceInviteRequest> conferenceInviteRequests = addList(new StoreList<ConferenceInviteRequest>("conferenceInviteRequest", new RecordFactory<ConferenceInviteRequest>() {
        @Override
        public ConferenceInviteRequest create(String key) {
            return new ConferenceInviteRequest(key);
        }
    }));

    /**
     * A location shared in a chat; resolved is MAYBE until the core has answered.
     */
    public LocationInfo findLocation(String locationId) {
        return locations.get(locationId);
    }

    public FileTransferEntry findFileTransferEntry(String entryId) {
        return fileTransferEntries.get(entryId);
    }

    public com.welbetia.data.CallEventInfo getCallEvent(String callEventId) {
        return callEvents.get(callEventId);
    }

    public ConferenceInviteRequest getConferenceInviteRequest(String requestId) {
        return conferenceInviteRequests.get(requestId);
    }

    /**
     * The users the request asks for (all of them, or the one linked to a phone contact); pending
     * until the core has answered.
     */
    public ListResult<Contact2> getUsers(UsersRequest request) {
        JSONObject criteria = request.toCriteria();
        return criteria == null ? users.getAll() : users.getMatching(criteria);
    }

    final StoreList<StickerPack> stickers = addList(new StoreList<StickerPack>("sticker", new RecordFactory<StickerPack>() {
        @Override
        public StickerPack create(String key) {
            return new StickerPack(key);
        }
    }));

    /**
     * The stickers of the query's collection (a pack's, list "sticker"); pending until the core
     * has answered.
     */
    public ListResult<StickerPack> getStickers(StickerQuery query) {
        return stickers.getMatching(query.toCriteria());
    }

    /**
     * The conversations, as far as the core has synced them: pending until it has sent them.
     */
    public ListResult<Conversation> getSyncState() {
        return conversations.getAll();
    }

    /**
     * Whether the user is typing in the conversation, by the key "userUri|conversationUri": YES
     * while the core holds the user's typing notice.
     */
    public TriState getTypingState(String userAndConversation) {
        return lookup("typing", userAndConversation).exists;
    }

    /**
     * Tells the core the user is typing in the conversation.
     */
    public void notifyTyping(String conversationUri) {
        sendNamed("typing", "conversationUri", conversationUri);
    }

    /**
     * Sends the text into each conversation, marked as starred when asked.
     */
    public void sendMessage(String contextId, String text, Collection<String> conversationUris, boolean starred) {
        NewMessage message = new NewMessage(text, conversationUris, "Text");
        if (contextId != null && !contextId.isEmpty()) {
            message.contextId(contextId);
        }
        message.setField("starred", starred);
        send(message);
    }

    /**
     * Sends the file at the path into each conversation with its caption.
     */
    public void sendFile(String caption, String path, Collection<String> conversationUris) {
        sendFile(caption, path, conversationUris, false);
    }

    public void sendFile(String caption, String path, Collection<String> conversationUris, boolean starred) {
        NewMessage message = fileMessage(caption, path, conversationUris);
        message.setField("starred", starred);
        send(message);
    }

    /**
     * Sends the file as a timed message: it disappears the given seconds after it was opened.
     */
    public void sendTimedFile(String caption, String path, Collection<String> conversationUris, int seconds) {
        send(fileMessage(caption, path, conversationUris).timebomb(seconds));
    }

    private static NewMessage fileMessage(String caption, String path, Collection<String> conversationUris) {
        String name = path == null ? "" : path.toLowerCase(java.util.Locale.US);
        boolean picture = name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png") || name.endsWith(".gif") || name.endsWith(".webp");
        NewMessage message = new NewMessage(caption, conversationUris, picture ? "PictureTransfer" : "FileTransfer");
        message.setField("filePath", path);
        message.setField("caption", caption);
        return message;
    }

    /**
     * Sends the text as a timed message: it disappears the given seconds after it was read.
     */
    public void sendTimedText(String text, String conversationUri, int seconds, ChannelConstants.ChannelKind.MessageRequest.Priority priority) {
        send(new NewMessage(text, java.util.Collections.singletonList(conversationUri), "Text").priority(priority).timebomb(seconds));
    }

    public void sendTextTimebomb(String text, String conversationUri, int seconds, ProtocolMessages.Requests.MessageRequest.Priority priority) {
        NewMessage message = new NewMessage(text, java.util.Collections.singletonList(conversationUri), "Text").timebomb(seconds);
        message.setField("priority", priority == ProtocolMessages.Requests.MessageRequest.Priority.High ? "High" : "Normal");
        send(message);
    }

    /**
     * The avatar picture the core holds under this hash (list "avatar": {"id": hash, "path": the
     * file}): the default avatar while the core has not answered or holds no picture for the hash.
     */
    public com.welbetia.async.Result<AvatarContent> getAvatar(final String avatarHash, final String uri) {
        return new com.welbetia.async.Loader<AvatarContent>() {
            @Override
            protected AvatarContent compute() throws com.welbetia.async.TaskException {
                if (avatarHash == null || avatarHash.isEmpty()) {
                    return defaultAvatar();
                }
                JsonRecord avatar = lookup("avatar", avatarHash);
                com.welbetia.async.Preconditions.onGetterCalled(avatar);
                String path = avatar.json.optString("path");
                if (avatar.exists != TriState.YES || path.isEmpty()) {
                    return defaultAvatar();
                }
                return new AvatarContent(com.welbetia.ui.CachedImage.fromPath(path));
            }
        };
    }

    /** The default avatar (placeholders' own drawable, which the screens compare against) as content. */
    private AvatarContent defaultAvatar() {
        AvatarContent content = new AvatarContent(null);
        content.drawable = (android.graphics.drawable.BitmapDrawable) placeholders.getDefaultAvatar();
        return content;
    }

    /**
     * The avatar picture of the user; the default avatar while there is none.
     */
    public com.welbetia.async.Result<AvatarContent> getAvatar(Contact2 contact) {
        return getAvatar(contact.avatarHash, contact.uri);
    }

    /**
     * Whether a feature is on for the user and whether an enterprise policy locks it.
     */
    public static final class FeatureState {
        public final boolean enabled;
        public final boolean enterpriseLocked;

        FeatureState(boolean enabled, boolean enterpriseLocked) {
            this.enabled = enabled;
            this.enterpriseLocked = enterpriseLocked;
        }
    }

    /**
     * The state of the feature of this name, from the core's "<name>FeatureState" setting
     * ({"value": {"enabled": ..., "enterpriseLocked": ...}}): off until the core has answered.
     */
    public FeatureState getFeatureState(String feature) {
        JSONObject value = getGlobal(feature + "FeatureState").json.optJSONObject("value");
        if (value == null) {
            return new FeatureState(false, false);
        }
        return new FeatureState(value.optBoolean("enabled"), value.optBoolean("enterpriseLocked"));
    }

    /**
     * How a list of categories is given: as the core holds it, or sorted by name.
     */
    public enum CategoryListMode {
        DEFAULT,
        SORTED
    }

    /**
     * The same, as the contacts screen names it.
     */
    public enum CategoryListType {
        DEFAULT,
        SORTED
    }

    public ListResult<Category> getCategories(CategoryListMode mode) {
        return mode == CategoryListMode.SORTED ? sortedCategories() : categories.getAll();
    }

    public ListResult<Category> getCategories(CategoryListType type) {
        return type == CategoryListType.SORTED ? sortedCategories() : categories.getAll();
    }

    private ListResult<Category> sortedCategories;

    /**
     * The categories sorted by name, kept sorted as the core changes them.
     */
    private synchronized ListResult<Category> sortedCategories() {
        if (sortedCategories == null) {
            sortedCategories = categories.getSorted(new java.util.Comparator<Category>() {
                @Override
                public int compare(Category a, Category b) {
                    return a.name.compareToIgnoreCase(b.name);
                }
            });
        }
        return sortedCategories;
    }

    /**
     * Which contact picker the invite screen opens, from the core's "invitePickerMode" setting.
     */
    public int getPickerMode() {
        return getGlobal("invitePickerMode").json.optInt("value");
    }

    /**
     * Whether an invitation the user has not seen arrived (the core's "hasNewInvite" setting).
     */
    public boolean isNewInviteSet() {
        return globalFlag("hasNewInvite");
    }

    /**
     * The file at a path the core gave.
     */
    public java.io.File getFile(String path) {
        return new java.io.File(path == null ? "" : path);
    }

    /**
     * Asks the core for the shop front's, the services' or the sticker store's new content; it
     * answers with the cookie given.
     */
    public void requestShopFrontContent(String cookie) {
        sendNamed("requestShopFrontContent", "cookie", cookie);
    }

    public void requestServicesContent(String cookie) {
        sendNamed("requestServicesContent", "cookie", cookie);
    }

    public void requestNewContent(String cookie) {
        sendNamed("requestNewContent", "cookie", cookie);
    }

    /**
     * The updates (pictures, status changes) of the user's profile; pending until the core has
     * answered.
     */
    public ListResult<SharedPhoto> getProfileUpdates(String userUri) {
        JSONObject criteria = new JSONObject();
        try {
            criteria.put("contactUri", userUri);
        } catch (JSONException e) {
            // a fixed name never fails
        }
        return sharedPhotos.getMatching(criteria);
    }

    /**
     * The updates of the user's contacts the user has not seen yet.
     */
    public ListResult<SharedPhoto> getUnreadSharedPhotos() {
        JSONObject criteria = new JSONObject();
        try {
            criteria.put("unread", true);
        } catch (JSONException e) {
            // a fixed name never fails
        }
        return sharedPhotos.getMatching(criteria);
    }

    /**
     * Tells the core the user left the conversation.
     */
    public void markConversationLeft(String conversationUri) {
        send(Requests.change("conversation", "conversationUri", conversationUri, "left", true));
    }

    /**
     * Tells the core the user opened the conversation (its notifications are then cleared).
     */
    public void openConversation(String conversationUri) {
        sendNamed("conversationOpened", "conversationUri", conversationUri);
    }

    /**
     * The user with this PIN, found through the core's record of the PIN; exists is MAYBE until
     * the core has answered.
     */
    public Contact2 getContactByPin(String pin) {
        InviteeRecord record = getInviteeRecord(pin);
        if (record.exists == TriState.NO) {
            return users.get("");
        }
        return users.get(record.contactId);
    }

    /**
     * A shared appointment file by the id of its transfer.
     */
    public Appointment getTransfer(String transferId) {
        return appointments.get(transferId);
    }

    /**
     * A new id for a file or message the app makes.
     */
    public String generateId() {
        return java.util.UUID.randomUUID().toString();
    }

    /**
     * Whether the contact list is still pending.
     */
    public boolean isContactListPending() {
        return users.getAll().isPending();
    }

    /**
     * The unanswered invitations; the same list as getPendingContacts.
     */
    public ListResult<GroupMember2> getGroupMemberRecords() {
        return pendingContacts.getAll();
    }

    /**
     * Whether the user is registered with the service: MAYBE until the core has sent the user.
     */
    public TriState getRegistrationState(String uri) {
        Contact2 contact = users.get(uri);
        return contact.exists == TriState.YES ? contact.registered : contact.exists;
    }

    /**
     * The kinds of chat a passphrase flow is started for.
     */
    public enum ChatType {
        PRIVATECHAT,
        GROUPCHAT
    }

    /**
     * A setting that is on or off, from the core's boolean setting of this name.
     */
    final class ToggleSetting extends com.welbetia.async.Loader<Toggle> {
        private final String name;

        ToggleSetting(String name) {
            this.name = name;
        }

        @Override
        protected Toggle compute() throws com.welbetia.async.TaskException {
            return new Toggle(globalFlag(name));
        }
    }

    /**
     * Whether private chats are on (the core's "privateChatEnabled" setting).
     */
    public final com.welbetia.async.Loader<Toggle> privateChatState = new ToggleSetting("privateChatEnabled");

    /**
     * What an enterprise policy switches off for the user.
     */
    public static final class EnterprisePolicy {
        public final boolean ephemeralDisabled;

        EnterprisePolicy(JSONObject policy) {
            ephemeralDisabled = policy.optBoolean("ephemeralDisabled");
        }
    }

    /**
     * The enterprise policy, from the core's "enterprisePolicy" setting ({"value": {...}}); nothing
     * is switched off until the core has sent one.
     */
    public final com.welbetia.async.Loader<EnterprisePolicy> enterpriseConfig = new com.welbetia.async.Loader<EnterprisePolicy>() {
        @Override
        protected EnterprisePolicy compute() throws com.welbetia.async.TaskException {
            JSONObject value = getGlobal("enterprisePolicy").json.optJSONObject("value");
            return new EnterprisePolicy(value != null ? value : new JSONObject());
        }
    };

    public final com.welbetia.async.Loader<EnterprisePolicy> enterpriseSettings = enterpriseConfig;

    /**
     * Tells the core which conversations the user has on screen.
     */
    public final class ConversationState {
        /**
         * The conversation's screen went to the background (or came back).
         */
        public void setInBackground(String conversationUri, boolean background) {
            RequestMessage message = new RequestMessage("conversationState");
            message.set("conversationUri", conversationUri);
            message.set("background", background);
            send(message);
        }
    }

    public final ConversationState conversationState = new ConversationState();
    /**
     * Whether the user has joined the channel: MAYBE until the store knows the channel (NO for a
     * channel that does not exist).
     */
    public TriState isChannelSubscribed(String channelUri) {
        Channel channel = getChannel(channelUri);
        if (channel.exists == TriState.MAYBE) {
            return TriState.MAYBE;
        }
        return channel.exists == TriState.YES && (channel.isSubscribed || channel.joined) ? TriState.YES : TriState.NO;
    }
    /**
     * The categories, by the names the screens ask for them.
     */
    public ListResult<Category> getList(ListType type) {
        return categories.getAll();
    }

    /**
     * What a query of categories asks for.
     */
    public enum CategoryQuery {
        CATEGORIES
    }

    public ListResult<Category> queryCategories(CategoryQuery query) {
        return categories.getAll();
    }

    /**
     * The likes of the user's update the request names (all likes without one); pending until the
     * core has answered.
     */
    public com.welbetia.model.api.ApiCollection<FeedLike> queryFeedLikes(ContactRequest request) {
        JSONObject criteria = null;
        if (request.updateId.isPresent()) {
            criteria = new JSONObject();
            try {
                criteria.put("photoId", request.updateId.get());
            } catch (JSONException e) {
                // a fixed name never fails
            }
        }
        return new com.welbetia.model.api.ApiCollection<FeedLike>(this, new com.welbetia.model.query.ApiQuery("feedLike"), FeedLike.class, criteria);
    }

    /**
     * Likes (or no longer likes) an update of a contact.
     */
    public void setUpdateLiked(SharedPhoto update, boolean liked) {
        send(Requests.change("sharedPhoto", "id", update.id, "liked", liked));
    }

    /**
     * Whether the address belongs to a contact of the user: MAYBE until the core has answered.
     */
    public TriState isContactAddress(String address) {
        Contact2 contact = users.get(address);
        if (contact.exists != TriState.YES) {
            return contact.exists;
        }
        return contact.isContact ? TriState.YES : TriState.NO;
    }

    /**
     * A source of a value that tells its listeners when the value changes.
     */
    abstract static class ObservableLoader<T> extends com.welbetia.async.Loader<T> implements com.welbetia.async.ObservableSource<T> {
    }

    /**
     * The picture the core holds under this id (list "image": {"id", "path"}); null while it holds
     * none. The picture is shown whole when full is set, else as a thumbnail (its "thumbnailPath").
     */
    public com.welbetia.async.ObservableSource<AvatarContent> getObservableImage(final String imageId, final boolean full) {
        return new ObservableLoader<AvatarContent>() {
            @Override
            protected AvatarContent compute() throws com.welbetia.async.TaskException {
                if (imageId == null || imageId.isEmpty()) {
                    return null;
                }
                JsonRecord image = lookup("image", imageId);
                com.welbetia.async.Preconditions.onGetterCalled(image);
                String path = image.json.optString("path");
                if (!full && image.json.has("thumbnailPath")) {
                    path = image.json.optString("thumbnailPath");
                }
                if (image.exists != TriState.YES || path.isEmpty()) {
                    return null;
                }
                return new AvatarContent(com.welbetia.ui.CachedImage.fromPath(path));
            }
        };
    }

    // ---- Reports on the posts and comments of the channels the user owns

    final StoreList<ChannelSyncState> commentStatuses = addList(new StoreList<ChannelSyncState>("commentStatus", new RecordFactory<ChannelSyncState>() {
        @Override
        public ChannelSyncState create(String key) {
            return new ChannelSyncState(key);
        }
    }));

    private static JSONObject reportedOf(String channelUri) {
        JSONObject criteria = new JSONObject();
        try {
            criteria.put("channelUri", channelUri).put("reported", true);
        } catch (JSONException e) {
            // fixed names never fail
        }
        return criteria;
    }

    /**
     * The reported posts of a channel the user owns.
     */
    public ListResult<PostStatus> getFlaggedPosts(String channelUri) {
        return postStatuses.getMatching(reportedOf(channelUri));
    }

    /**
     * The reported comments of a channel the user owns.
     */
    public ListResult<ChannelSyncState> getFlaggedComments(String channelUri) {
        return commentStatuses.getMatching(reportedOf(channelUri));
    }

    /**
     * The report status of the comments of a channel, by comment key.
     */
    public com.welbetia.model.store.cache.ChannelStore<ChannelSyncState> getChannelStore(final String channelUri) {
        return new com.welbetia.model.store.cache.ChannelStore<ChannelSyncState>() {
            @Override
            public ChannelSyncState get(String key) {
                return commentStatuses.get(key);
            }
        };
    }
    // ---- The rows of the contact pickers

    /**
     * The contact list as picker rows (PYK ContactItems); with phone contacts, the address book's
     * people not on the messenger come after the users.
     */
    public com.welbetia.async.Loader<List<com.zennonix.app.PYK.ContactItem>> getContactItems(boolean withPhoneContacts) {
        return new com.welbetia.contacts.ContactItemsLoader(this, withPhoneContacts);
    }

    /**
     * Which category each contact is in: the member's user uri to the category id. A contact in
     * several categories keeps the last one read.
     */
    public com.welbetia.async.Loader<java.util.Map<String, Long>> loadContactGroups() {
        return new com.welbetia.async.Loader<java.util.Map<String, Long>>() {
            @Override
            protected java.util.Map<String, Long> compute() throws com.welbetia.async.TaskException {
                java.util.Map<String, Long> groups = new java.util.HashMap<String, Long>();
                for (Category category : getCategories().get()) {
                    for (CategoryMember member : getCategoryMembers(String.valueOf(category.id)).get()) {
                        groups.put(member.contactUri, category.id);
                    }
                }
                return groups;
            }
        };
    }
    /**
     * Whether this is the groups store: the main store is not (the message rows show senders
     * differently in group chats).
     */
    public boolean isGroup() {
        return false;
    }

    /**
     * The core's flag of this key ("userUri|conversationUri"): YES while the core holds it.
     */
    public TriState getFlagState(String key) {
        return lookup("flag", key).exists;
    }

    /**
     * The blocked updates grouped by the user they came from, in the order the core holds them;
     * empty while the core has not sent them.
     */
    public com.welbetia.async.Result<List<com.welbetia.models.ConversationInvites>> getBlockedInvites() {
        return new com.welbetia.async.Loader<List<com.welbetia.models.ConversationInvites>>() {
            @Override
            protected List<com.welbetia.models.ConversationInvites> compute() throws com.welbetia.async.TaskException {
                java.util.Map<String, com.welbetia.models.ConversationInvites> byUser =
                        new java.util.LinkedHashMap<String, com.welbetia.models.ConversationInvites>();
                for (com.welbetia.core.ContactUpdate update : getContactUpdates().get()) {
                    com.welbetia.models.ConversationInvites invites = byUser.get(update.userUri);
                    if (invites == null) {
                        invites = new com.welbetia.models.ConversationInvites(update.userUri);
                        byUser.put(update.userUri, invites);
                    }
                    invites.updates.add(update);
                }
                return new ArrayList<com.welbetia.models.ConversationInvites>(byUser.values());
            }
        };
    }

    /**
     * The partner apps the filter accepts; pending until the core has sent them.
     */
    public com.welbetia.async.QueryResult<PartnerApp> queryPartnerApps(final PartnerAppFilter filter) {
        final ListResult<PartnerApp> all = partnerApps.getAll();
        return new com.welbetia.async.QueryResult<PartnerApp>() {
            @Override
            public List<PartnerApp> get() {
                List<PartnerApp> accepted = new ArrayList<PartnerApp>();
                for (PartnerApp app : all.get()) {
                    if (filter.accepts(app)) {
                        accepted.add(app);
                    }
                }
                return accepted;
            }

            @Override
            public boolean isPending() {
                return all.isPending();
            }

            @Override
            public void addListener(com.welbetia.async.ChangeListener listener) {
                all.addListener(listener);
            }

            @Override
            public void removeListener(com.welbetia.async.ChangeListener listener) {
                all.removeListener(listener);
            }
        };
    }

    private com.welbetia.store.StoreRepository storeRepository;

    /** The partner apps' store (the third-party app messages' apps). */
    public synchronized com.welbetia.store.StoreRepository getStoreRepository() {
        if (storeRepository == null) {
            storeRepository = new com.welbetia.store.StoreRepository(this);
        }
        return storeRepository;
    }

    /**
     * The pictures shared in the conversation, in the order the store holds its messages: each
     * photo message with its picture's file and sender.
     */
    public com.welbetia.conversation.format.CachedLoader<com.welbetia.models.ConversationPicture> getConversationPictures(final String conversationUri) {
        return new com.welbetia.conversation.format.CachedLoader<com.welbetia.models.ConversationPicture>() {
            @Override
            protected List<com.welbetia.models.ConversationPicture> compute() throws com.welbetia.async.TaskException {
                List<com.welbetia.models.ConversationPicture> pictures = new ArrayList<com.welbetia.models.ConversationPicture>();
                for (Message2 message : messages.getAll().get()) {
                    if (conversationUri.equals(message.conversationUri) && message.contentType == Message2.ContentType.Photo) {
                        FileTransfer transfer = getFileTransfer(message.fileTransferId);
                        pictures.add(new com.welbetia.models.ConversationPicture(message,
                                new com.welbetia.models.ConversationPicture.Picture(transfer.path, message.senderUri)));
                    }
                }
                return pictures;
            }
        };
    }
    /**
     * The private chat in progress (see ConversationUtil); the same manager under both names.
     */
    public final ConversationUtil privateChatManager = ConversationUtil.newManager();
    public final ConversationUtil conversationUtil = privateChatManager;

    /**
     * The main screen, kept weakly: the screen the store's prompts go to.
     */
    private java.lang.ref.WeakReference<android.app.Activity> mainScreen = new java.lang.ref.WeakReference<android.app.Activity>(null);

    public void attach(android.app.Activity activity) {
        mainScreen = new java.lang.ref.WeakReference<android.app.Activity>(activity);
        privateChatManager.context = activity.getApplicationContext();
        privateChatFollower.start();
    }

    /**
     * Follows the core's private conversation: the manager holds the one requested or established
     * and its contact ("" while there is none); once each, another user's request posts the
     * request notice and an established one (the user's own, from the chat menu) opens the private
     * chat screen.
     */
    private final com.welbetia.async.BackgroundTask privateChatFollower = new com.welbetia.async.BackgroundTask() {
        private final java.util.Set<String> answered = new java.util.HashSet<String>();

        @Override
        protected void run() throws com.welbetia.async.TaskException {
            String uri = "";
            String contactUri = "";
            for (Conversation conversation : getConversations().get()) {
                ConversationUtil.RequestInfo request = new ConversationUtil.RequestInfo(conversation.privateChatData);
                if (request.state != ConversationUtil.RequestState.STATE_REQUESTED && request.state != ConversationUtil.RequestState.STATE_ESTABLISHED) {
                    continue;
                }
                uri = conversation.uri;
                contactUri = conversation.participants.isEmpty() ? "" : conversation.participants.get(0);
                Contact2 contact = getContact(contactUri);
                if (contact.exists == TriState.MAYBE || !answered.add(uri)) {
                    continue;
                }
                if (request.state == ConversationUtil.RequestState.STATE_REQUESTED) {
                    com.zennonix.app.Alaska.getNotificationManager().postPrivateChatRequest(uri, com.welbetia.conversation.format.MessageFormatter.rawDisplayName(contact));
                } else {
                    privateChatManager.context.startActivity(new android.content.Intent(privateChatManager.context, com.welbetia.ui.activities.PrivateConversationActivity.class)
                            .putExtra("conversation_uri", uri).addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK));
                }
            }
            privateChatManager.privateContactUri = contactUri;
            privateChatManager.conversationUri.set(uri);
        }
    };

    /**
     * Keeps the record of the user of this device read (and so asked of the core again when it
     * comes back) while it is active.
     */
    public final com.welbetia.async.Loader<Contact2> statusMonitor = new com.welbetia.async.Loader<Contact2>() {
        @Override
        protected Contact2 compute() throws com.welbetia.async.TaskException {
            return getMyUser();
        }
    };

    /**
     * Tells the core the app's session started.
     */
    public void startSession() {
        send(new RequestMessage("startSession"));
    }

    /**
     * What the group a system message names is, by its id (list "groupInfo"): exists is MAYBE
     * until the core has answered.
     */
    public JsonRecord getGroupInfo(String groupId) {
        return lookup("groupInfo", groupId);
    }

    /**
     * Whether the user of this device has been read from the core.
     */
    public boolean isDataReady() {
        return getMyUser().exists == TriState.YES;
    }

    /**
     * The core's channels state setting ("channelsState"): null until the core has sent it.
     */
    public final com.welbetia.async.Loader<AdSetting> channelsState = new com.welbetia.async.Loader<AdSetting>() {
        @Override
        protected AdSetting compute() throws com.welbetia.async.TaskException {
            AdSetting setting = getGlobal("channelsState");
            return setting.exists == TriState.YES ? setting : null;
        }
    };

    /**
     * Whether the user may join channels, as the core's policy says (see getChannelsJoinStatus).
     */
    public final com.welbetia.async.Loader<com.welbetia.util.ChannelUtils.JoinStatus> channelJoinStatus =
            new com.welbetia.async.Loader<com.welbetia.util.ChannelUtils.JoinStatus>() {
                @Override
                protected com.welbetia.util.ChannelUtils.JoinStatus compute() throws com.welbetia.async.TaskException {
                    return getChannelsJoinStatus();
                }
            };

    /**
     * What a query of the invite screen asks for.
     */
    public enum Query {
        CATEGORIES
    }

    public ListResult<Category> query(Query query) {
        return categories.getAll();
    }

    /**
     * Whether the sponsor of an invitation is known to the core (list "sponsor"): MAYBE until the
     * core has answered.
     */
    public TriState getSponsorStatus(String sponsorId) {
        return lookup("sponsor", sponsorId).exists;
    }

    /**
     * Whether invitations into protected multi-person chats are allowed (the core's
     * "protectedInviteAllowed" setting).
     */
    public boolean isInviteAllowed() {
        return globalFlag("protectedInviteAllowed");
    }

    /**
     * Whether a declined invitation is reported too (the running store's "reportDeclinedInvites"
     * setting); false while there is no store.
     */
    public static boolean shouldReport() {
        DataStore store = getRunning();
        return store != null && store.globalFlag("reportDeclinedInvites");
    }

    /**
     * The updates of the user of this device; pending until the core has answered.
     */
    public ListResult<SharedPhoto> recentUpdateList() {
        return getProfileUpdates(localUri());
    }

    /**
     * The policy settings the protected policy screen shows, each from the core's setting of that
     * name: off until the core has answered.
     */
    public final com.welbetia.async.Loader<Toggle> recallToggle = new ToggleSetting("recallDisabled");
    public final com.welbetia.async.Loader<Toggle> privateChatToggle = new ToggleSetting("privateChatDisabled");
    public final com.welbetia.async.Loader<Toggle> ephemeralToggle = new ToggleSetting("ephemeralDisabled");
    public final com.welbetia.async.Loader<Toggle> shredToggle = new ToggleSetting("shredDisabled");

    /**
     * The server settings the core holds ("serverSettings" setting's value); empty until it has
     * sent them.
     */
    public final com.welbetia.async.Loader<JSONObject> serverSettings = new com.welbetia.async.Loader<JSONObject>() {
        @Override
        protected JSONObject compute() throws com.welbetia.async.TaskException {
            JSONObject value = getGlobal("serverSettings").json.optJSONObject("value");
            return value != null ? value : new JSONObject();
        }
    };

    /**
     * Tells the running store's core whether the user accepted the prompt about high quality
     * pictures.
     */
    public static void setHdImagePromptAccepted(boolean accepted) {
        DataStore store = getRunning();
        if (store != null) {
            store.setGlobal("hdImagePromptAccepted", accepted);
        }
    }

    /**
     * Whether contacts' status messages are shown (the core's "statusEnabled" setting): the chat
     * header shows a contact's status message only then.
     */
    public boolean isStatusEnabled() {
        return globalFlag("statusEnabled");
    }

    /**
     * The picture the core fetched from this address (see getObservableImage).
     */
    public com.welbetia.async.Result<AvatarContent> getImage(String url) {
        return getObservableImage(url, true);
    }

    /**
     * The pictures shared in the conversation, in the order the core holds its messages; each
     * with its transfer's picture and thumbnail.
     */
    public com.welbetia.conversation.format.CachedLoader<com.welbetia.models.PictureItem> getPictures(final String conversationUri) {
        return new com.welbetia.conversation.format.CachedLoader<com.welbetia.models.PictureItem>() {
            @Override
            protected List<com.welbetia.models.PictureItem> compute() throws com.welbetia.async.TaskException {
                JSONObject criteria = new JSONObject();
                try {
                    criteria.put("conversationUri", conversationUri);
                } catch (JSONException e) {
                    // a fixed name never fails
                }
                List<com.welbetia.models.PictureItem> pictures = new ArrayList<com.welbetia.models.PictureItem>();
                for (Message2 message : messages.getMatching(criteria).get()) {
                    if (message.type == Message2.MessageType.PictureTransfer) {
                        FileTransfer transfer = getFileTransfer(message.pictureTransferId);
                        String thumbnail = transfer.thumbnailPath.isEmpty() ? transfer.path : transfer.thumbnailPath;
                        pictures.add(new com.welbetia.models.PictureItem(message, new com.welbetia.models.PictureItem.Media(transfer.path, thumbnail)));
                    }
                }
                return pictures;
            }
        };
    }

    /**
     * Whether the core reports an earlier version of the app on this device (its
     * "previousVersionCode" setting is set): shared services of that version are shown the old way.
     */
    public boolean hasPreviousVersion() {
        return getGlobal("previousVersionCode").json.optInt("value") != 0;
    }

    /**
     * The same placeholders, as the channel invite and report rows name them.
     */
    public final StorePlaceholders imageCache = placeholders;
    public final StorePlaceholders avatarCache = placeholders;

    /**
     * The avatar hash of a group's picture (list "groupAvatar": {"id": group uri, "avatarHash"});
     * empty while the core holds none. getAvatar(hash, groupUri) gives the picture.
     */
    public String getGroupAvatar(String groupUri) {
        return lookup("groupAvatar", groupUri).json.optString("avatarHash");
    }

    /**
     * The user's chat settings as the core holds them (its "chatSettings" setting's value); empty
     * until the core has sent them.
     */
    public JSONObject getChatSettings() {
        JSONObject value = getGlobal("chatSettings").json.optJSONObject("value");
        return value != null ? value : new JSONObject();
    }

    /**
     * A message of a conversation by its number.
     */
    public Message2 getMessage(String conversationUri, long messageId) {
        return messages.get(messageKey(conversationUri, messageId));
    }

    /**
     * The partner apps a chat can invite into it (those with an address that opens them); pending
     * until the core has sent them.
     */
    public com.welbetia.async.QueryResult<PartnerApp> queryAppInvites() {
        return queryPartnerApps(new PartnerAppFilter() {
            @Override
            boolean accepts(PartnerApp app) {
                return !app.invokeUrl.isEmpty();
            }
        });
    }

    /**
     * The file transfer of a partner app the store holds; null when it holds none.
     */
    public FileTransfer findFileTransferByApp(String appId) {
        synchronized (fileTransfers) {
            for (FileTransfer transfer : fileTransfers.records.values()) {
                if (transfer.exists == TriState.YES && appId.equals(transfer.json.optString("appId"))) {
                    return transfer;
                }
            }
        }
        return null;
    }

    /**
     * The participants of a conversation as a loader the chat list search reads.
     */
    public com.welbetia.conversation.format.CachedLoader<GroupMember> getMembers(final String conversationUri) {
        return new com.welbetia.conversation.format.CachedLoader<GroupMember>() {
            @Override
            protected List<GroupMember> compute() throws com.welbetia.async.TaskException {
                return getParticipantList(conversationUri).get();
            }
        };
    }

    /**
     * Whether this is an internal build of the service (the core's "internalBuild" setting), which
     * opens the invite flow with its test options.
     */
    public boolean isInternalBuild() {
        return globalFlag("internalBuild");
    }
}
