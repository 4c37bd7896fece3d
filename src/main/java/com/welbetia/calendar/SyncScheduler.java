package com.welbetia.calendar;

import com.welbetia.nativeservice.ServiceMessage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The requests about groups, their lists and their settings that the app sends on the groups
 * channel, with the kinds and states they name.
 */
public final class SyncScheduler {

    private SyncScheduler() {
    }

    public static final class SyncRequests {
        private SyncRequests() {
        }

        static JSONObject put(JSONObject data, String name, Object value) {
            try {
                data.put(name, value);
            } catch (JSONException e) {
                // a fixed name never fails
            }
            return data;
        }

        /**
         * How the user answers an invitation to a group.
         */
        public static final class ResponseKind {
            private ResponseKind() {
            }

            public enum ResponseAction {
                Accept,
                DeclineSendResponse,
                DeclineDontSendResponse
            }
        }

        /**
         * What a group's synchronisation aims at.
         */
        public static final class Target {
            private Target() {
            }

            public enum Kind {
                Calendar,
                Lists,
                Pictures
            }
        }

        /**
         * An item of a group's list.
         */
        public static final class ListItemEntry {
            private ListItemEntry() {
            }

            public enum ItemStatus {
                Pending,
                Completed
            }

            public enum ItemPriority {
                Low,
                Normal,
                High;

                /**
                 * A label with no value here is Normal.
                 */
                public static ItemPriority fromString(String label) {
                    for (ItemPriority value : values()) {
                        if (value.name().equalsIgnoreCase(label)) {
                            return value;
                        }
                    }
                    return Normal;
                }
            }
        }

        /**
         * A new item of a group's list.
         */
        public static final class CreateItem {
            private CreateItem() {
            }

            public enum Status {
                Pending,
                Completed
            }

            public enum Priority {
                Low,
                Normal,
                High
            }
        }

        /**
         * A change of an item of a group's list.
         */
        public static final class UpdateItem {
            private UpdateItem() {
            }

            public enum Status {
                Pending,
                Completed
            }
        }

        /**
         * Sets how long a group's chats keep their history.
         */
        public static final class SetGroupChatHistory extends ServiceMessage {
            public enum Duration {
                _1Day,
                _2Days,
                _3Days,
                _1Week,
                _2Weeks,
                _3Weeks,
                _1Month,
                Forever;

                /**
                 * A name with no value here keeps the history forever.
                 */
                public static Duration fromString(String name) {
                    for (Duration value : values()) {
                        if (value.name().equals(name)) {
                            return value;
                        }
                    }
                    return Forever;
                }
            }

            public SetGroupChatHistory(String groupUri, Duration duration) {
                super("setGroupChatHistory", put(put(new JSONObject(), "groupUri", groupUri), "duration", duration.name()));
            }
        }

        /**
         * Sets the password that makes a member a group's admin.
         */
        public static final class SetGroupAdminPassword extends ServiceMessage {
            public SetGroupAdminPassword(String groupUri, String password) {
                super("setGroupAdminPassword", put(put(new JSONObject(), "groupUri", groupUri), "password", password));
            }
        }

        /**
         * Asks to become an admin of a group by its admin password.
         */
        public static final class RequestGroupAdminByPassword extends ServiceMessage {
            public RequestGroupAdminByPassword(String groupUri, String password) {
                super("requestGroupAdminByPassword", put(put(new JSONObject(), "groupUri", groupUri), "password", password));
            }
        }

        /**
         * Brings back a deleted item of a group's list.
         */
        public static final class RestoreItem extends ServiceMessage {
            public RestoreItem(String listUri, String itemId) {
                super("restoreItem", put(put(new JSONObject(), "listUri", listUri), "itemId", itemId));
            }
        }

        /**
         * A request about elements of one of the groups channel's lists; withGroupUri names the
         * group it is about in the request and in each element.
         */
        public static class ListRequest extends ServiceMessage {
            ListRequest(String requestType, String listType, JSONObject... elements) {
                this(requestType, listType, java.util.Arrays.asList(elements));
            }

            ListRequest(String requestType, String listType, java.util.List<JSONObject> elements) {
                super(requestType, put(put(new JSONObject(), "type", listType), "elements", new org.json.JSONArray(elements)));
            }

            public ListRequest withGroupUri(String groupUri) {
                put(data, "groupUri", groupUri);
                org.json.JSONArray elements = data.optJSONArray("elements");
                for (int i = 0; elements != null && i < elements.length(); i++) {
                    JSONObject element = elements.optJSONObject(i);
                    if (element != null && !element.has("groupUri")) {
                        put(element, "groupUri", groupUri);
                    }
                }
                return this;
            }
        }

        /**
         * A new item of a group's list: its title, priority and status; the set... methods add
         * the rest.
         */
        public static final class ItemCreate extends ListRequest {
            private final JSONObject element;

            ItemCreate(JSONObject element) {
                super("requestListAdd", "groupListItem", element);
                this.element = element;
            }

            public ItemCreate setAssigneeUri(String assigneeUri) {
                put(element, "assigneeUri", assigneeUri == null ? "" : assigneeUri);
                return this;
            }

            public ItemCreate setAssigneeName(String assigneeName) {
                put(element, "assigneeName", assigneeName == null ? "" : assigneeName);
                return this;
            }

            /**
             * When the item is due, in seconds since the epoch; 0 for no due time.
             */
            public ItemCreate setDueDate(long dueSeconds) {
                put(element, "dueSeconds", dueSeconds);
                return this;
            }

            public ItemCreate setCategory(String category) {
                put(element, "category", category);
                return this;
            }
        }

        static ItemCreate newItem(String listUri, String title, String priority, String status) {
            return new ItemCreate(put(put(put(put(new JSONObject(), "listUri", listUri), "title", title), "priority", priority), "status", status));
        }

        /**
         * A change of an item of a group's list; only what the set... methods name changes.
         */
        public static final class ItemUpdate extends ListRequest {

            public enum PriorityCode {
                Low,
                Normal,
                High;

                /**
                 * A label with no value here is Normal.
                 */
                public static PriorityCode fromLabel(String label) {
                    for (PriorityCode value : values()) {
                        if (value.name().equalsIgnoreCase(label)) {
                            return value;
                        }
                    }
                    return Normal;
                }
            }

            private final JSONObject element;

            ItemUpdate(JSONObject element) {
                super("requestListChange", "groupListItem", element);
                this.element = element;
            }

            public ItemUpdate setStatus(UpdateItem.Status status) {
                put(element, "status", status.name());
                return this;
            }

            public ItemUpdate setTitle(String title) {
                put(element, "title", title);
                return this;
            }

            public ItemUpdate setPriority(PriorityCode priority) {
                put(element, "priority", priority.name());
                return this;
            }

            public ItemUpdate setCategory(String category) {
                put(element, "category", category == null ? "" : category);
                return this;
            }

            public ItemUpdate setDueDate(long dueSeconds) {
                put(element, "dueSeconds", dueSeconds);
                return this;
            }

            public ItemUpdate setAssignee(String assigneeUri) {
                put(element, "assigneeUri", assigneeUri == null ? "" : assigneeUri);
                return this;
            }

            public ItemUpdate setAssigneeName(String assigneeName) {
                put(element, "assigneeName", assigneeName == null ? "" : assigneeName);
                return this;
            }
        }

        /**
         * Deletes an item of a group's list: marks it deleted, or with setPermanent(true) removes
         * it for good.
         */
        public static final class ItemDelete extends ListRequest {
            private final JSONObject element;

            ItemDelete(JSONObject element) {
                super("requestListChange", "groupListItem", element);
                this.element = element;
            }

            public ItemDelete setPermanent(boolean permanent) {
                put(element, "permanent", permanent);
                return this;
            }
        }

        /**
         * Moves an item out of the list it is in (it was saved to its new list already).
         */
        public static final class ItemMove extends ListRequest {
            private final JSONObject element;

            ItemMove(JSONObject element) {
                super("requestListRemove", "groupListItem", element);
                this.element = element;
            }

            /**
             * Moves it even when the source list has changed meanwhile.
             */
            public ItemMove setForce(boolean force) {
                put(element, "force", force);
                return this;
            }
        }

        /**
         * Asks the core for a group's list again.
         */
        public static final class FetchList extends ListRequest {
            public FetchList(String listUri) {
                super("requestListElements", "groupList", put(new JSONObject(), "uri", listUri));
            }
        }

        /**
         * Asks the core for an item of a group's list again.
         */
        public static final class FetchItem extends ListRequest {
            public FetchItem(String itemId, String listUri) {
                super("requestListElements", "groupListItem", put(put(new JSONObject(), "id", itemId), "listUri", listUri));
            }
        }

        /**
         * Bringing back what a group had (its lists, calendar or pictures) from the server.
         */
        public static final class GroupRestore {
            private GroupRestore() {
            }

            public enum Kind {
                Calendar,
                Lists,
                Pictures
            }
        }

        /**
         * Asks the groups core for what happened lately in the user's groups (the updates feed).
         */
        public static final class RefreshFeeds extends ListRequest {
            public RefreshFeeds() {
                super("requestListAll", "groupUpdates");
            }
        }

        /**
         * Asks the groups core for the user's group chats again, when the chats tab shows.
         */
        public static final class ChatListRefresh {
            public ServiceMessage build() {
                return new ListRequest("requestListAll", "groupConversation");
            }
        }

        /**
         * Asks the core for an invitation to a group (withInviteId says which).
         */
        public static final class InviteRequest extends ListRequest {
            public InviteRequest() {
                super("requestListElements", "groupInvite");
            }

            public InviteRequest withInviteId(String inviteId) {
                put(data, "elements", new org.json.JSONArray().put(put(new JSONObject(), "id", inviteId)));
                return this;
            }
        }

        /**
         * Asks the core for the user's invitations to groups, for the invites screen.
         */
        public static final class Request {
            private Request() {
            }

            public static final class Builder {
                public ServiceMessage build() {
                    return new ListRequest("requestListAll", "groupInvite");
                }
            }
        }

        /**
         * Asks the core to download the media (picture, video) of a group chat message.
         */
        public static final class MessageRequest extends ListRequest {
            public MessageRequest(String groupConversationUri, String messageId) {
                super("requestListChange", "groupChat", put(put(put(new JSONObject(), "conversationUri", groupConversationUri), "messageId", messageId), "download", true));
            }
        }

        /**
         * Adds the elements to the list of the given type.
         */
        public static final class AddElements extends ListRequest {
            public AddElements(java.util.List<JSONObject> elements, String listType) {
                super("requestListAdd", listType, elements);
            }
        }

        /**
         * Removes a member from a group.
         */
        public static final class RemoveMemberRequest extends ListRequest {
            public RemoveMemberRequest(String userUri, String groupUri) {
                super("requestListRemove", "groupMember", put(put(new JSONObject(), "groupUri", groupUri), "userUri", userUri));
            }
        }

        /**
         * Takes a group admin's rights away.
         */
        public static final class RemoveGroupAdmin extends ListRequest {
            public RemoveGroupAdmin(String userUri, String groupUri) {
                super("requestListChange", "groupMember", put(put(put(new JSONObject(), "groupUri", groupUri), "userUri", userUri), "isAdmin", false));
            }
        }

        /**
         * Adds the user's comment to a group picture.
         */
        public static final class AddPictureComment extends ListRequest {
            public AddPictureComment(String message, String pictureUri) {
                super("requestListAdd", "groupPictureComment", put(put(put(new JSONObject(), "pictureUri", pictureUri), "message", message), "isLike", false));
            }
        }

        /**
         * Marks a group picture as seen.
         */
        public static final class MarkPictureRead extends ListRequest {
            public MarkPictureRead(String pictureUri) {
                super("requestListChange", "groupPicture", put(put(new JSONObject(), "uri", pictureUri), "isNew", false));
            }
        }

        /**
         * Marks the comments of a group picture as read.
         */
        public static final class MarkPictureCommentsRead extends ListRequest {
            public MarkPictureCommentsRead(String pictureUri) {
                super("requestListChange", "groupPicture", put(put(new JSONObject(), "uri", pictureUri), "hasNewComments", false));
            }
        }

        /**
         * Asks for the details of a group's calendar event.
         */
        public static final class EventDetails extends ListRequest {
            public EventDetails(String eventUri, String groupUri) {
                super("requestListElements", "groupCalendarAppointment", put(put(new JSONObject(), "uri", eventUri), "groupUri", groupUri));
            }
        }
    }
}
