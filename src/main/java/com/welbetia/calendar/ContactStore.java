package com.welbetia.calendar;

import android.text.TextUtils;

import com.welbetia.async.ChangeListener;
import com.welbetia.async.Loader;
import com.welbetia.async.TaskException;
import com.welbetia.conversation.format.CachedLoader;
import com.welbetia.async.Result;
import com.welbetia.model.Contact2;
import com.welbetia.model.ListStore;
import com.welbetia.model.Message2;
import com.welbetia.nativeservice.AdApiClient;
import com.welbetia.nativeservice.ServiceMessage;
import com.welbetia.util.AdSetting;
import com.welbetia.util.TriState;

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

    final StoreList<Message2> messages = addList(new StoreList<Message2>("groupChat", new RecordFactory<Message2>() {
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
            return new GroupListItem(key);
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
         * A like of a group picture (the updates feed's like button); the same as
         * Requests.likePicture.
         */
        public static Requests.PictureLike createLikeRequest(String pictureUri) {
            return Requests.likePicture(pictureUri);
        }

        /**
         * Takes the like of a group picture back; the same as Requests.unlikePicture.
         */
        public static ServiceMessage createUnlikeRequest(String pictureUri) {
            return Requests.unlikePicture(pictureUri);
        }

        /**
         * Withdraws an invitation to a group that was sent and not answered yet.
         */
        public static ServiceMessage cancelGroupInvite(String inviteId) {
            return new SyncScheduler.SyncRequests.ListRequest("requestListRemove", "groupSentInvite", SyncScheduler.SyncRequests.put(new JSONObject(), "id", inviteId));
        }

        /**
         * Asks the core to bring a group's calendar, lists or pictures up to date from the server.
         */
        public static ServiceMessage create(String groupUri, SyncScheduler.SyncRequests.Target.Kind kind) {
            return new ServiceMessage("groupSync", SyncScheduler.SyncRequests.put(SyncScheduler.SyncRequests.put(new JSONObject(), "groupUri", groupUri), "kind", kind.name()));
        }

        /**
         * Adds the elements to the list of the given type (an element with the key of one there
         * replaces it).
         */
        public static SyncScheduler.SyncRequests.ListRequest create(List<JSONObject> elements, String type) {
            return new SyncScheduler.SyncRequests.ListRequest("requestListAdd", type, elements);
        }

        /**
         * Removes the elements from the list of the given type.
         */
        public static SyncScheduler.SyncRequests.ListRequest delete(List<JSONObject> elements, String type) {
            return new SyncScheduler.SyncRequests.ListRequest("requestListRemove", type, elements);
        }

        /**
         * A change of a group's own picture to the picture file at path.
         */
        public static final class GroupPictureChange {
            private final String path;
            private final String groupUri;

            GroupPictureChange(String path, String groupUri) {
                this.path = path;
                this.groupUri = groupUri;
            }

            public ServiceMessage build() {
                List<JSONObject> elements = new ArrayList<JSONObject>();
                elements.add(SyncScheduler.SyncRequests.put(SyncScheduler.SyncRequests.put(new JSONObject(), "uri", groupUri), "avatarPath", path == null ? "" : path));
                return requestListChange(elements, "group");
            }
        }

        public static GroupPictureChange groupPictureChange(String path, String groupUri) {
            return new GroupPictureChange(path, groupUri);
        }

        /**
         * The user leaves the group: it goes from the user's groups.
         */
        public static ServiceMessage leaveGroup(String groupUri) {
            List<JSONObject> elements = new ArrayList<JSONObject>();
            elements.add(SyncScheduler.SyncRequests.put(new JSONObject(), "uri", groupUri));
            return new ServiceMessage("requestListRemove", SyncScheduler.SyncRequests.put(SyncScheduler.SyncRequests.put(new JSONObject(), "type", "group"), "elements", new JSONArray(elements)));
        }

        /**
         * Deletes a chat of a group.
         */
        public static ServiceMessage deleteConversation(String groupConversationUri) {
            List<JSONObject> elements = new ArrayList<JSONObject>();
            elements.add(SyncScheduler.SyncRequests.put(new JSONObject(), "uri", groupConversationUri));
            return new ServiceMessage("requestListRemove", SyncScheduler.SyncRequests.put(SyncScheduler.SyncRequests.put(new JSONObject(), "type", "groupConversation"), "elements", new JSONArray(elements)));
        }

        /**
         * Sends a message of the user in a group chat again (one that failed to go out).
         */
        public static ServiceMessage buildRequest(String groupConversationUri, String messageId) {
            List<JSONObject> elements = new ArrayList<JSONObject>();
            elements.add(SyncScheduler.SyncRequests.put(SyncScheduler.SyncRequests.put(SyncScheduler.SyncRequests.put(new JSONObject(),
                    "conversationUri", groupConversationUri), "messageId", messageId), "retry", true));
            return requestListChange(elements, "groupChat");
        }

        /**
         * Clears a group chat: its messages go from the user's device.
         */
        public static ServiceMessage clearChat(String groupConversationUri) {
            return new ServiceMessage("groupConversationClear", SyncScheduler.SyncRequests.put(new JSONObject(), "conversationUri", groupConversationUri));
        }

        /**
         * The user's answer to an invitation to a group.
         */
        public static InviteResponse create(String inviteId, SyncScheduler.SyncRequests.ResponseKind.ResponseAction action) {
            return new InviteResponse(SyncScheduler.SyncRequests.put(SyncScheduler.SyncRequests.put(new JSONObject(), "id", inviteId), "action", action.name()));
        }

        /**
         * The answer to an invitation; withAnswer adds the answer to the group's security
         * question (its password).
         */
        public static final class InviteResponse extends ServiceMessage {
            InviteResponse(JSONObject data) {
                super("groupInviteResponse", data);
            }

            public InviteResponse withAnswer(String answer) {
                SyncScheduler.SyncRequests.put(data, "answer", answer);
                return this;
            }
        }

        /**
         * Asks the core for a fresh copy of a group's record; its answer (listElements) carries
         * back the cookie that withCookie sets.
         */
        public static GroupRequest forGroup(String groupUri) {
            return new GroupRequest(SyncScheduler.SyncRequests.put(SyncScheduler.SyncRequests.put(new JSONObject(), "type", "group"),
                    "elements", new JSONArray().put(SyncScheduler.SyncRequests.put(new JSONObject(), "uri", groupUri))));
        }

        public static final class GroupRequest extends ServiceMessage {
            GroupRequest(JSONObject data) {
                super("requestListElements", data);
            }

            public GroupRequest withCookie(String cookie) {
                SyncScheduler.SyncRequests.put(data, "cookie", cookie);
                return this;
            }
        }

        /**
         * A new group of the user: its name, whether members who aren't admins may invite, and
         * the cookie the core's answer carries back; the with... methods add the rest.
         */
        public static final class GroupCreateRequest extends ServiceMessage {
            private final JSONObject element;

            GroupCreateRequest(JSONObject element, String cookie) {
                super("requestListAdd", SyncScheduler.SyncRequests.put(SyncScheduler.SyncRequests.put(SyncScheduler.SyncRequests.put(new JSONObject(),
                        "type", "group"), "cookie", cookie), "elements", new JSONArray().put(element)));
                this.element = element;
            }

            private GroupCreateRequest with(String name, Object value) {
                SyncScheduler.SyncRequests.put(element, name, value);
                return this;
            }

            public GroupCreateRequest withIconPosition(long position) {
                return with("icon", String.valueOf(position));
            }

            public GroupCreateRequest withIconPath(String path) {
                return with("avatarPath", path);
            }

            public GroupCreateRequest withProtected(boolean isProtected) {
                return with("protected", isProtected);
            }

            public GroupCreateRequest withPassphrase(String passphrase) {
                return with("passphrase", passphrase);
            }

            public GroupCreateRequest withDescription(String description) {
                return with("description", description);
            }

            /**
             * The name of the group's first chat.
             */
            public GroupCreateRequest withTopic(String topic) {
                return with("defaultChatName", topic);
            }

            /**
             * The time zone offset of the group's calendar, in minutes.
             */
            public GroupCreateRequest withOffset(long offset) {
                return with("timeZoneOffset", offset);
            }
        }

        public static GroupCreateRequest create(boolean allowNonAdminToInvite, String cookie, String name) {
            JSONObject element = new JSONObject();
            SyncScheduler.SyncRequests.put(element, "name", name);
            SyncScheduler.SyncRequests.put(element, "allowNonAdminToInvite", allowNonAdminToInvite);
            SyncScheduler.SyncRequests.put(element, "cookie", cookie);
            return new GroupCreateRequest(element, cookie);
        }

        /**
         * The element naming a message of a group chat by its key (see Message2.messageKey) or
         * by its id alone.
         */
        static JSONObject messageElement(String groupConversationUri, String messageKey) {
            int split = messageKey == null ? -1 : messageKey.lastIndexOf('|');
            String messageId = split < 0 ? messageKey : messageKey.substring(split + 1);
            return SyncScheduler.SyncRequests.put(SyncScheduler.SyncRequests.put(new JSONObject(), "conversationUri", groupConversationUri), "messageId", messageId);
        }

        /**
         * Deletes a message of a group chat from the user's device.
         */
        public static ServiceMessage deleteMessage(String groupConversationUri, String messageKey) {
            List<JSONObject> elements = new ArrayList<JSONObject>();
            elements.add(messageElement(groupConversationUri, messageKey));
            return new ServiceMessage("requestListRemove", SyncScheduler.SyncRequests.put(SyncScheduler.SyncRequests.put(new JSONObject(), "type", "groupChat"), "elements", new JSONArray(elements)));
        }

        /**
         * Recalls a message the user sent in a group chat: it shows text instead for everyone, and
         * its recall state (Message2.recallState) is Recalled.
         */
        public static ServiceMessage recallMessage(String text, String groupConversationUri, String messageKey) {
            List<JSONObject> elements = new ArrayList<JSONObject>();
            elements.add(SyncScheduler.SyncRequests.put(SyncScheduler.SyncRequests.put(messageElement(groupConversationUri, messageKey), "recall", Message2.MessageState.Recalled.name()), "content", text));
            return requestListChange(elements, "groupChat");
        }

        /**
         * Deletes a picture shared in the group from the group's pictures (for every member);
         * keepLocal keeps the user's own copy.
         */
        public static ServiceMessage deleteRemote(boolean keepLocal, String pictureId) {
            List<JSONObject> elements = new ArrayList<JSONObject>();
            elements.add(SyncScheduler.SyncRequests.put(SyncScheduler.SyncRequests.put(new JSONObject(), "id", pictureId), "keepLocal", keepLocal));
            return new ServiceMessage("requestListRemove", SyncScheduler.SyncRequests.put(SyncScheduler.SyncRequests.put(new JSONObject(), "type", "groupPicture"), "elements", new JSONArray(elements)));
        }

        /**
         * A new list of a group, with its title.
         */
        public static ServiceMessage addList(String groupUri, String title) {
            List<JSONObject> elements = new ArrayList<JSONObject>();
            elements.add(SyncScheduler.SyncRequests.put(SyncScheduler.SyncRequests.put(new JSONObject(), "groupUri", groupUri), "title", title));
            return new ServiceMessage("requestListAdd", SyncScheduler.SyncRequests.put(SyncScheduler.SyncRequests.put(new JSONObject(), "type", "groupList"), "elements", new JSONArray(elements)));
        }

        public static SyncScheduler.SyncRequests.ItemCreate newListItem(String listUri, String title,
                SyncScheduler.SyncRequests.ListItemEntry.ItemPriority priority, SyncScheduler.SyncRequests.ListItemEntry.ItemStatus status) {
            return SyncScheduler.SyncRequests.newItem(listUri, title, priority.name(), status.name());
        }

        public static SyncScheduler.SyncRequests.ItemCreate createItem(String listUri, String title,
                SyncScheduler.SyncRequests.CreateItem.Priority priority, SyncScheduler.SyncRequests.CreateItem.Status status) {
            return SyncScheduler.SyncRequests.newItem(listUri, title, priority.name(), status.name());
        }

        public static SyncScheduler.SyncRequests.ItemUpdate updateItem(String listUri, String itemId) {
            return new SyncScheduler.SyncRequests.ItemUpdate(SyncScheduler.SyncRequests.put(SyncScheduler.SyncRequests.put(new JSONObject(), "id", itemId), "listUri", listUri));
        }

        public static SyncScheduler.SyncRequests.ItemDelete deleteItem(String listUri, String itemId) {
            return new SyncScheduler.SyncRequests.ItemDelete(SyncScheduler.SyncRequests.put(SyncScheduler.SyncRequests.put(SyncScheduler.SyncRequests.put(new JSONObject(),
                    "id", itemId), "listUri", listUri), "deleted", true));
        }

        public static SyncScheduler.SyncRequests.ItemMove moveItem(String sourceListUri, String itemId) {
            return new SyncScheduler.SyncRequests.ItemMove(SyncScheduler.SyncRequests.put(SyncScheduler.SyncRequests.put(new JSONObject(), "id", itemId), "listUri", sourceListUri));
        }

        /**
         * Deletes a list of a group.
         */
        public static ServiceMessage deleteList(String listUri) {
            List<JSONObject> elements = new ArrayList<JSONObject>();
            elements.add(SyncScheduler.SyncRequests.put(new JSONObject(), "uri", listUri));
            return new ServiceMessage("requestListRemove", SyncScheduler.SyncRequests.put(SyncScheduler.SyncRequests.put(new JSONObject(), "type", "groupList"), "elements", new JSONArray(elements)));
        }

        /**
         * Asks the core to bring back what the group had of the kind from the server.
         */
        public static ServiceMessage restore(String groupUri, SyncScheduler.SyncRequests.GroupRestore.Kind kind) {
            return new ServiceMessage("groupRestore", SyncScheduler.SyncRequests.put(SyncScheduler.SyncRequests.put(new JSONObject(), "groupUri", groupUri), "kind", kind.name()));
        }

        /**
         * Makes a member of a group one of its admins.
         */
        public static ServiceMessage makeAdmin(String userUri, String groupUri) {
            List<JSONObject> elements = new ArrayList<JSONObject>();
            elements.add(SyncScheduler.SyncRequests.put(SyncScheduler.SyncRequests.put(SyncScheduler.SyncRequests.put(new JSONObject(),
                    "groupUri", groupUri), "userUri", userUri), "isAdmin", true));
            return requestListChange(elements, "groupMember");
        }

        /**
         * Asks the core to resize a picture for the group into the directory (its answer names
         * the resized picture and its thumbnail).
         */
        public static ServiceMessage resizeGroupPicture(String groupUri, String picturePath, String directory) {
            return new ServiceMessage("groupPictureResize", SyncScheduler.SyncRequests.put(SyncScheduler.SyncRequests.put(SyncScheduler.SyncRequests.put(new JSONObject(),
                    "groupUri", groupUri), "picturePath", picturePath), "directory", directory));
        }

        public static com.welbetia.calendar.request.group.GroupPictureAddRequest addGroupPicture(String groupUri, String picturePath) {
            return new com.welbetia.calendar.request.group.GroupPictureAddRequest(groupUri, picturePath);
        }

        /**
         * Asks the core to try restoring a group again.
         */
        public static ServiceMessage retryRestore(String restoreStatusId) {
            return new ServiceMessage("groupRestoreRetry", SyncScheduler.SyncRequests.put(new JSONObject(), "restoreStatusId", restoreStatusId));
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
     * A picture of a group, by its uri or its id, and its group.
     */
    public GroupConversation getGroupPicture(String pictureId, String groupUri) {
        for (GroupConversation picture : getGroupPictures(groupUri).get()) {
            if (picture.uri.equals(pictureId)) {
                return picture;
            }
        }
        return pictures.get(GroupConversation.pictureKey(pictureId, groupUri));
    }

    public Group getGroup(String groupUri) {
        return groups.get(groupUri);
    }

    public Contact2 getContact(String uri) {
        return contacts.get(uri);
    }

    /**
     * A chat of a group, by its uri.
     */
    public ContactRecord getGroupConversation(String groupConversationUri) {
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

    /**
     * Every group invitation the user received; pending until the core has answered.
     */
    public ListResult<GroupInvite> getGroupInvites() {
        return invites.getAll();
    }

    final StoreList<AdSetting> globals = addList(new StoreList<AdSetting>("global", new RecordFactory<AdSetting>() {
        @Override
        public AdSetting create(String key) {
            return new AdSetting(key);
        }
    }));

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
     * The invitations to groups that were sent and not answered yet.
     */
    public ListResult<GroupInvite2> getSentGroupInvites() {
        return sentInvites.getAll();
    }

    final StoreList<Appointment> appointments = addList(new StoreList<Appointment>("groupCalendarAppointment", new RecordFactory<Appointment>() {
        @Override
        public Appointment create(String key) {
            return new Appointment(key);
        }
    }));

    final StoreList<ListItem> lists = addList(new StoreList<ListItem>("groupList", new RecordFactory<ListItem>() {
        @Override
        public ListItem create(String key) {
            return new ListItem(key);
        }
    }));

    final StoreList<CommentData> listComments = addList(new StoreList<CommentData>("groupListComment", new RecordFactory<CommentData>() {
        @Override
        public CommentData create(String key) {
            return new CommentData(key);
        }
    }));

    final StoreList<GroupComment> pictureComments = addList(new StoreList<GroupComment>("groupPictureComment", new RecordFactory<GroupComment>() {
        @Override
        public GroupComment create(String key) {
            return new GroupComment(key);
        }
    }));

    private static JSONObject criteria(String name, String value) {
        JSONObject criteria = new JSONObject();
        try {
            criteria.put(name, value);
        } catch (JSONException e) {
            // a fixed name never fails
        }
        return criteria;
    }

    /**
     * An event of a group's calendar, by its uri.
     */
    public Appointment getAppointment(String eventUri, String groupUri) {
        return appointments.get(eventUri);
    }

    /**
     * The events of a group's calendar; pending until the core has answered.
     */
    public ListResult<Appointment> getCalendarItems(String groupUri) {
        return appointments.getMatching(criteria("groupUri", groupUri));
    }

    /**
     * An event of a group's calendar as the event screens show it; it exists once the event
     * does.
     */
    public CalendarEvent getEvent(String eventUri, String groupUri) {
        Appointment appointment = appointments.get(eventUri);
        CalendarEvent event = new CalendarEvent(eventUri);
        if (appointment.exists == TriState.YES) {
            event.parse(appointment.json);
        } else {
            event.exists = appointment.exists;
        }
        return event;
    }

    /**
     * The group that owns something (an event, a list) of the given group.
     */
    public Group getGroup(String ownerUri, String groupUri) {
        return groups.get(TextUtils.isEmpty(ownerUri) ? groupUri : ownerUri);
    }

    /**
     * The lists of a group; pending until the core has answered.
     */
    public ListResult<ListItem> getLists(String groupUri) {
        return lists.getMatching(criteria("groupUri", groupUri));
    }

    /**
     * A list of a group, by its uri.
     */
    public ListItem getListItem(String listUri, String groupUri) {
        return lists.get(listUri);
    }

    /**
     * A comment on a group list, by its id.
     */
    public CommentData getCommentData(String commentId, String listUri) {
        return listComments.get(commentId);
    }

    /**
     * A comment on a group picture, by its id.
     */
    public GroupComment getGroupComment(String commentId, String pictureUri) {
        return pictureComments.get(commentId);
    }

    /**
     * The comments on a group picture; pending until the core has answered.
     */
    public ListResult<GroupComment> getPictureComments(String pictureUri) {
        return pictureComments.getMatching(criteria("pictureUri", pictureUri));
    }

    /**
     * The pictures of a group; pending until the core has answered.
     */
    public ListResult<GroupConversation> getGroupPictures(String groupUri) {
        return pictures.getMatching(criteria("groupUri", groupUri));
    }

    /**
     * The text the user typed in a group chat and did not send, as the core keeps it.
     */
    public String getDraft(String groupConversationUri) {
        JSONObject draft = conversations.get(groupConversationUri).json.optJSONObject("draft");
        return draft != null ? draft.optString("message") : "";
    }

    /**
     * Keeps the unsent text of a group chat with the core.
     */
    public void saveDraft(String groupConversationUri, String draft) {
        List<JSONObject> elements = new ArrayList<JSONObject>();
        try {
            elements.add(new JSONObject().put("uri", groupConversationUri).put("draft", new JSONObject().put("message", draft == null ? "" : draft)));
        } catch (JSONException e) {
            // fixed names never fail
        }
        send(GroupRequestBuilder.requestListChange(elements, "groupConversation"));
    }

    /**
     * Likes the picture an update is about, or takes the like back when the user liked it.
     */
    public void togglePictureLike(GroupUpdate update, String groupUri) {
        GroupConversation picture = getGroupPicture(update.pictureId, groupUri);
        List<JSONObject> elements = new ArrayList<JSONObject>();
        try {
            elements.add(new JSONObject().put("id", update.pictureId).put("groupUri", groupUri).put("liked", !picture.liked));
        } catch (JSONException e) {
            // fixed names never fail
        }
        send(GroupRequestBuilder.requestListChange(elements, "groupPicture"));
    }

    /**
     * The events of a group's calendar as the event card shows them, kept up to date with the
     * calendar.
     */
    public CachedLoader<GroupEvent> getGroupEvents(final String groupUri) {
        return new CachedLoader<GroupEvent>() {
            @Override
            protected List<GroupEvent> compute() throws TaskException {
                List<GroupEvent> events = new ArrayList<GroupEvent>();
                for (Appointment appointment : getCalendarItems(groupUri).get()) {
                    GroupEvent event = new GroupEvent(appointment.uri);
                    if (appointment.exists == TriState.YES) {
                        event.parse(appointment.json);
                    } else {
                        event.exists = appointment.exists;
                    }
                    events.add(event);
                }
                return events;
            }
        };
    }

    /**
     * The chats of a group; pending until the core has answered.
     */
    public ListResult<ContactRecord> getGroupConversations(String groupUri) {
        return conversations.getMatching(criteria("groupUri", groupUri));
    }

    /**
     * A group's calendar as the events screen reads it.
     */
    public final class GroupModel {
        private final String groupUri;

        GroupModel(String groupUri) {
            this.groupUri = groupUri;
        }

        /**
         * The group's events; empty while the core has not answered.
         */
        public List<CalendarEvent> getEvents() {
            List<CalendarEvent> events = new ArrayList<CalendarEvent>();
            for (Appointment appointment : getCalendarItems(groupUri).get()) {
                events.add(getEvent(appointment.uri, groupUri));
            }
            return events;
        }
    }

    public GroupModel getGroupModel(String groupUri) {
        return new GroupModel(groupUri);
    }

    /**
     * Whether the uri is the user's own (the groups channel's "localUri" setting).
     */
    public boolean isOwner(String uri) {
        return !TextUtils.isEmpty(uri) && uri.equals(globals.get("localUri").json.optString("value"));
    }

    /**
     * Clears a group chat's messages, up to and with untilMessageId, or all of them when null.
     */
    public void clearGroupConversation(String groupConversationUri, String untilMessageId) {
        ServiceMessage request = GroupRequestBuilder.clearChat(groupConversationUri);
        if (untilMessageId != null) {
            SyncScheduler.SyncRequests.put(request.data, "untilMessageId", untilMessageId);
        }
        send(request);
    }

    /**
     * Whether the groups channel is up, so requests sent now reach the core.
     */
    public boolean isReady() {
        return service.model.getStatus() == com.welbetia.nativeservice.ServiceStatus.CONNECTED;
    }

    private Loader<Integer> globalNumber(final String name) {
        return new Loader<Integer>() {
            @Override
            protected Integer compute() throws TaskException {
                return globals.get(name).json.optInt("value");
            }
        };
    }

    /**
     * How many groups the user is in.
     */
    public Loader<Integer> getGroupCountLoader() {
        return new Loader<Integer>() {
            @Override
            protected Integer compute() throws TaskException {
                return groups.getAll().size();
            }
        };
    }

    /**
     * How many groups the user may be in at most (the channel's "maxGroups" setting); 0 until
     * the core has answered.
     */
    public Loader<Integer> getMaxGroupCountLoader() {
        return globalNumber("maxGroups");
    }

    /**
     * How many members a new group may start with (the channel's "maxGroupMembers" setting).
     */
    public Loader<Integer> getMaxGroupMembershipLoader() {
        return globalNumber("maxGroupMembers");
    }

    /**
     * The status line of a group chat (see ContactRecord.statusText).
     */
    public String getGroupStatusMessage(String groupConversationUri) {
        return conversations.get(groupConversationUri).statusText;
    }

    /**
     * The requests about group pictures the picture screens send.
     */
    public static final class Requests {
        private Requests() {
        }

        /**
         * A like of a group picture: a comment marked as a like, with withComment's text.
         */
        public static final class PictureLike extends SyncScheduler.SyncRequests.ListRequest {
            private final JSONObject element;

            PictureLike(JSONObject element) {
                super("requestListAdd", "groupPictureComment", element);
                this.element = element;
            }

            public PictureLike withComment(String comment) {
                SyncScheduler.SyncRequests.put(element, "message", comment);
                return this;
            }
        }

        public static PictureLike likePicture(String pictureUri) {
            return new PictureLike(SyncScheduler.SyncRequests.put(SyncScheduler.SyncRequests.put(new JSONObject(), "pictureUri", pictureUri), "isLike", true));
        }

        /**
         * Deletes a group picture for the group's members; deleteLocally also deletes the user's
         * own copy.
         */
        public static ServiceMessage deletePicture(boolean deleteLocally, String pictureUri) {
            List<JSONObject> elements = new ArrayList<JSONObject>();
            elements.add(SyncScheduler.SyncRequests.put(SyncScheduler.SyncRequests.put(new JSONObject(), "uri", pictureUri), "deleteLocally", deleteLocally));
            return new ServiceMessage("requestListRemove", SyncScheduler.SyncRequests.put(SyncScheduler.SyncRequests.put(new JSONObject(), "type", "groupPicture"), "elements", new JSONArray(elements)));
        }

        /**
         * Takes the user's like of a group picture back.
         */
        public static ServiceMessage unlikePicture(String pictureUri) {
            List<JSONObject> elements = new ArrayList<JSONObject>();
            elements.add(SyncScheduler.SyncRequests.put(SyncScheduler.SyncRequests.put(new JSONObject(), "uri", pictureUri), "liked", false));
            return GroupRequestBuilder.requestListChange(elements, "groupPicture");
        }
    }

    /**
     * Whether the group still has the list: MAYBE until the lists have loaded (the updates
     * feed shows a toast for a deleted list).
     */
    public TriState hasGroupList(String groupUri, String listUri) {
        return lists.get(listUri).exists;
    }

    /**
     * An item of a group's list, by its id.
     */
    public ListItem getItem(String itemId, String listUri) {
        return listItems.get(itemId);
    }

    /**
     * The comments on a list; pending until the core has answered.
     */
    public ListResult<CommentData> countComments(String listUri) {
        return listComments.getMatching(criteria("listUri", listUri));
    }

    final StoreList<GroupRestoreStatus> restoreStatuses = addList(new StoreList<GroupRestoreStatus>("groupRestoreStatus", new RecordFactory<GroupRestoreStatus>() {
        @Override
        public GroupRestoreStatus create(String key) {
            return new GroupRestoreStatus(key);
        }
    }));

    /**
     * Where the restore of the user's groups stands on this device; pending until the core has
     * answered.
     */
    public ListResult<GroupRestoreStatus> getGroupRestoreStatuses() {
        return restoreStatuses.getAll();
    }

    /**
     * Whether the group is still the user's: YES while it is, NO once it is gone (left, deleted),
     * MAYBE until the core has sent it.
     */
    public TriState getGroupStatus(String groupUri) {
        Group group = groups.get(groupUri);
        return group.exists == TriState.YES && group.deleted ? TriState.NO : group.exists;
    }

}
