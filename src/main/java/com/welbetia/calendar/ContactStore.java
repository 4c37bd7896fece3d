package com.welbetia.calendar;

import com.welbetia.model.Contact2;
import com.welbetia.model.ListStore;
import com.welbetia.model.Message2;
import com.welbetia.nativeservice.AdApiClient;
import com.welbetia.nativeservice.ServiceMessage;

/**
 * The store of the core's groups channel: groups, their members, chats and messages.
 */
public class ContactStore extends ListStore {

    final StoreList<Group> groups = addList(new StoreList<Group>("group", new RecordFactory<Group>() {
        @Override
        public Group create(String key) {
            return new Group(key);
        }
    }));

    final StoreList<Contact2> contacts = addList(new StoreList<Contact2>("groupContact", new RecordFactory<Contact2>() {
        @Override
        public Contact2 create(String key) {
            Contact2 contact = new Contact2();
            contact.uri = key;
            return contact;
        }
    }));

    final StoreList<ContactRecord> conversations = addList(new StoreList<ContactRecord>("groupConversation", new RecordFactory<ContactRecord>() {
        @Override
        public ContactRecord create(String key) {
            return new ContactRecord(key);
        }
    }));

    final StoreList<Message2> messages = addList(new StoreList<Message2>("groupMessage", new RecordFactory<Message2>() {
        @Override
        public Message2 create(String key) {
            Message2 message = new Message2();
            int split = key.lastIndexOf('|');
            if (split < 0) {
                message.conversationUri = key;
            } else {
                message.conversationUri = key.substring(0, split);
                message.messageId = key.substring(split + 1);
            }
            return message;
        }
    }));

    final StoreList<GroupConversation> pictures = addList(new StoreList<GroupConversation>("groupPicture", new RecordFactory<GroupConversation>() {
        @Override
        public GroupConversation create(String key) {
            int split = key.indexOf('|');
            return split < 0 ? new GroupConversation(key, "") : new GroupConversation(key.substring(split + 1), key.substring(0, split));
        }
    }));

    public ContactStore(AdApiClient client) {
        super(client);
    }

    /**
     * A picture of a group, by its id and its group.
     */
    public GroupConversation getGroupPicture(String pictureId, String groupUri) {
        return pictures.get(GroupConversation.pictureKey(pictureId, groupUri));
    }

    public Group getGroup(String groupUri) {
        return groups.get(groupUri);
    }

    /**
     * The same record as getGroup.
     */
    public Group findGroup(String groupUri) {
        return groups.get(groupUri);
    }

    public Contact2 getContact(String uri) {
        return contacts.get(uri);
    }

    /**
     * The same record as getContact.
     */
    public Contact2 getGroupContact(String uri) {
        return contacts.get(uri);
    }

    public ListResult<Group> getGroups() {
        return groups.getAll();
    }

    public ListResult<ContactRecord> getGroupConversations() {
        return conversations.getAll();
    }

    /**
     * A message by its key (see Message2.messageKey).
     */
    public Message2 getMessage(String messageKey) {
        return messages.get(messageKey);
    }

    public void sendRequest(ServiceMessage request) {
        send(request);
    }
}
