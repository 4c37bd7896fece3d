package com.welbetia.calendar;

import com.welbetia.async.ChangeListener;
import com.welbetia.async.Result;
import com.welbetia.model.Contact2;
import com.welbetia.model.ListStore;
import com.welbetia.model.Message2;
import com.welbetia.nativeservice.AdApiClient;
import com.welbetia.nativeservice.ServiceMessage;
import com.welbetia.util.AdSetting;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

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

    final StoreList<GroupMemberInfo> members = addList(new StoreList<GroupMemberInfo>("groupMember", new RecordFactory<GroupMemberInfo>() {
        @Override
        public GroupMemberInfo create(String key) {
            GroupMemberInfo member = new GroupMemberInfo();
            int split = key.indexOf('|');
            if (split >= 0) {
                member.groupUri = key.substring(0, split);
                member.userUri = key.substring(split + 1);
            }
            return member;
        }
    }));

    final StoreList<ListItem> listItems = addList(new StoreList<ListItem>("groupListItem", new RecordFactory<ListItem>() {
        @Override
        public ListItem create(String key) {
            return new ListItem(key);
        }
    }));

    final StoreList<GroupInvite> invites = addList(new StoreList<GroupInvite>("groupInvite", new RecordFactory<GroupInvite>() {
        @Override
        public GroupInvite create(String key) {
            return new GroupInvite(key);
        }
    }));

    /**
     * Builders of the requests sent on the groups channel.
     */
    public static final class GroupRequestBuilder {
        private GroupRequestBuilder() {
        }

        public static ServiceMessage requestListChange(Collection<JSONObject> elements, String type) {
            JSONObject data = new JSONObject();
            try {
                data.put("type", type);
                data.put("elements", new JSONArray(elements));
            } catch (JSONException e) {
                // fixed names never fail
            }
            return new ServiceMessage("requestListChange", data);
        }

        /**
         * A new text message of the user in a group chat; its with... methods make it another
         * kind of message.
         */
        public static GroupsProtocol.Requests.GroupMessage forMessage(String groupConversationUri, String text) {
            return new GroupsProtocol.Requests.GroupMessage(groupConversationUri, text);
        }

        /**
         * Withdraws an invitation to a group that was sent and not answered yet.
         */
        public static ServiceMessage cancelGroupInvite(String inviteId) {
            return new SyncScheduler.SyncRequests.ListRequest("requestListRemove", "groupSentInvite", SyncScheduler.SyncRequests.put(new JSONObject(), "id", inviteId));
        }

        /**
         * Changes the given elements of the list of the given type.
         */
        public static SyncScheduler.SyncRequests.ListRequest updateList(List<JSONObject> elements, String type) {
            return new SyncScheduler.SyncRequests.ListRequest("requestListChange", type, elements);
        }
    }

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
    public Contact2 findContact(String uri) {
        return contacts.get(uri);
    }

    /**
     * The same record as getContact.
     */
    public Contact2 getGroupContact(String uri) {
        return contacts.get(uri);
    }

    /**
     * A chat of a group, by its uri.
     */
    public ContactRecord getGroupConversation(String groupConversationUri) {
        return conversations.get(groupConversationUri);
    }

    /**
     * A picture of a group, by its id and its group; the same as getGroupPicture.
     */
    public GroupConversation getGroupConversation(String pictureId, String groupUri) {
        return getGroupPicture(pictureId, groupUri);
    }

    /**
     * The same as getGroupConversation(String).
     */
    public ContactRecord findConversation(String groupConversationUri) {
        return conversations.get(groupConversationUri);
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

    /**
     * The members of a group; pending until the core has answered.
     */
    public ListResult<GroupMemberInfo> getGroupMembers(String groupUri) {
        JSONObject criteria = new JSONObject();
        try {
            criteria.put("groupUri", groupUri);
        } catch (JSONException e) {
            // a fixed name never fails
        }
        return members.getMatching(criteria);
    }

    /**
     * Tells the core the user has read the group chat: nothing in it is unread any more.
     */
    public void markRead(String groupConversationUri) {
        List<JSONObject> elements = new ArrayList<JSONObject>();
        try {
            elements.add(new JSONObject().put("uri", groupConversationUri).put("unreadCount", 0));
        } catch (JSONException e) {
            // fixed names never fail
        }
        send(GroupRequestBuilder.requestListChange(elements, "groupConversation"));
    }

    /**
     * The items of a group's list; pending until the core has answered.
     */
    public ListResult<ListItem> getListItems(String listUri) {
        JSONObject criteria = new JSONObject();
        try {
            criteria.put("listUri", listUri);
        } catch (JSONException e) {
            // a fixed name never fails
        }
        return listItems.getMatching(criteria);
    }

    public GroupInvite getGroupInvite(String inviteId) {
        return invites.get(inviteId);
    }

    public void sendRequest(ServiceMessage request) {
        send(request);
    }

    // ---- contacts-invites ----

    /**
     * Every group invitation the user received; pending until the core has answered.
     */
    public ListResult<GroupInvite> getGroupInvites() {
        return invites.getAll();
    }

    /**
     * The members of a group, counted for the group's size limit; the same query as
     * getGroupMembers.
     */
    public ListResult<GroupMemberInfo> getGroupContacts(String groupUri) {
        return getGroupMembers(groupUri);
    }

    final StoreList<AdSetting> globals = addList(new StoreList<AdSetting>("global", new RecordFactory<AdSetting>() {
        @Override
        public AdSetting create(String key) {
            return new AdSetting(key);
        }
    }));

    public void submit(ServiceMessage request) {
        send(request);
    }

    /**
     * How many members a group may have at most (the groups channel's "maxGroupMembers"
     * setting); 0 until the core has answered.
     */
    public Result<Integer> getMaxGroupMembers() {
        return new Result<Integer>() {
            @Override
            public Integer get() {
                return globals.get("maxGroupMembers").json.optInt("value");
            }

            @Override
            public void addListener(ChangeListener listener) {
                globals.get("maxGroupMembers").addListener(listener);
            }

            @Override
            public void removeListener(ChangeListener listener) {
                globals.get("maxGroupMembers").removeListener(listener);
            }
        };
    }

    final StoreList<GroupInvite2> sentInvites = addList(new StoreList<GroupInvite2>("groupSentInvite", new RecordFactory<GroupInvite2>() {
        @Override
        public GroupInvite2 create(String key) {
            return new GroupInvite2(key);
        }
    }));

    /**
     * A sent invitation to a group, by its id.
     */
    public GroupInvite2 getSentGroupInvite(String inviteId) {
        return sentInvites.get(inviteId);
    }

    /**
     * The sent invitations to a group not answered yet; pending until the core has answered.
     */
    public ListResult<GroupInvite2> getSentGroupInvites(String groupUri) {
        JSONObject criteria = new JSONObject();
        try {
            criteria.put("groupUri", groupUri);
        } catch (JSONException e) {
            // a fixed name never fails
        }
        return sentInvites.getMatching(criteria);
    }

    final StoreList<GroupUpdate> updates = addList(new StoreList<GroupUpdate>("groupUpdates", new RecordFactory<GroupUpdate>() {
        @Override
        public GroupUpdate create(String key) {
            int split = key.indexOf('|');
            return split < 0 ? new GroupUpdate(key, "") : new GroupUpdate(key.substring(split + 1), key.substring(0, split));
        }
    }));

    /**
     * What happened lately in a group, for the updates feed; pending until the core has answered.
     */
    public ListResult<GroupUpdate> getGroupUpdates(String groupUri) {
        JSONObject criteria = new JSONObject();
        try {
            criteria.put("groupUri", groupUri);
        } catch (JSONException e) {
            // a fixed name never fails
        }
        return updates.getMatching(criteria);
    }
}
