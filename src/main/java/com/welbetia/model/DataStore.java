package com.welbetia.model;

import com.welbetia.nativeservice.AdApiClient;
import com.welbetia.util.AdSetting;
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

    public DataStore(AdApiClient client) {
        super(client);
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

        public static ServiceMessage createListAdd(JSONObject element, String type) {
            List<JSONObject> elements = new ArrayList<JSONObject>();
            elements.add(element);
            return Requests.listAdd(elements, type);
        }
    }
}
