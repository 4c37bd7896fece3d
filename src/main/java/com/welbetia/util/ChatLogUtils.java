package com.welbetia.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import com.welbetia.model.Message2;
import com.welbetia.models.ChatMessage;
import com.zennonix.app.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers of the group screens: the chat log messages of a group (pictures, lists, events posted
 * to it), the keys under which a group screen marks itself active for notifications, and opening
 * the group screens.
 */
public final class ChatLogUtils {

    private static final String TAG = "ChatLogUtils";
    private static final String ACTIVITIES = "com.welbetia.ui.activities.";

    private ChatLogUtils() {
    }

    // ---- Keys: "type:uri"

    /** The key of the group item uri of kind type ("groupLists", "groupPictureUri", ...). */
    public static String buildKey(String uri, String type) {
        return type + ":" + uri;
    }

    // ---- Chat log messages

    /**
     * The chat log message a group message carries: its "data" object, or its text when that is
     * JSON; the sender and conversation come from the message when the data doesn't name them.
     */
    public static ChatMessage toChatMessage(Message2 message) {
        ChatMessage chatMessage = new ChatMessage();
        if (message == null) {
            return chatMessage;
        }
        JSONObject payload = message.json == null ? null : message.json.optJSONObject("data");
        if (payload == null && message.text != null && message.text.trim().startsWith("{")) {
            try {
                payload = new JSONObject(message.text);
            } catch (JSONException e) {
                payload = null;
            }
        }
        chatMessage.setPayload(payload);
        if (chatMessage.conversationId.isEmpty()) {
            chatMessage.conversationId = message.conversationUri;
        }
        if (chatMessage.senderId.isEmpty()) {
            chatMessage.senderId = message.senderUri;
        }
        if (chatMessage.text.isEmpty() && payload == null) {
            chatMessage.text = message.text == null ? "" : message.text;
        }
        return chatMessage;
    }

    /** The text of a group update message: what its chat log entry names, else its text. */
    public static String formatUpdate(Context context, Message2 message) {
        ChatMessage chatMessage = toChatMessage(message);
        if (!chatMessage.title.isEmpty()) {
            return chatMessage.title;
        }
        if (!chatMessage.text.isEmpty()) {
            return chatMessage.text;
        }
        return context.getString(R.string.group_chat_log_entry);
    }

    /** A conversation id as the group requests take it: without a "bbmpim://conversation/" style prefix. */
    public static String normalizeConversationId(String conversationId) {
        if (conversationId == null) {
            return "";
        }
        int slash = conversationId.lastIndexOf('/');
        return slash < 0 ? conversationId : conversationId.substring(slash + 1);
    }

    /** A message's text as plain text to copy, forward or edit: trimmed, "" for none. */
    public static String formatMessageBody(Resources resources, String text) {
        return text == null ? "" : text.trim();
    }

    /** The text shown for a chat log entry that can't be shown otherwise. */
    public static String getChatLogText(Resources resources) {
        return resources.getString(R.string.group_chat_log_entry);
    }

    // ---- Dialogs

    /** Asks to confirm deleting; listener hears the button (BUTTON_POSITIVE deletes). */
    public static AlertDialog showDeleteConfirmation(Activity activity, DialogInterface.OnClickListener listener) {
        return new AlertDialog.Builder(activity)
                .setMessage(R.string.group_delete_confirmation)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .show();
    }

    // ---- Opening the group screens

    private static void open(Context context, String activity, Intent extras) {
        Intent intent = new Intent(extras);
        intent.setClassName(context, ACTIVITIES + activity);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "No screen " + activity, e);
        }
    }

    /** Opens the group's settings. */
    public static void openGroupSettings(Context context, String groupUri) {
        open(context, "GroupSettingsActivity", new Intent().putExtra("groupUri", groupUri));
    }

    /** Opens the group's profile (its members, pictures, events, lists and chats). */
    public static void openGroupProfile(Context context, String groupUri) {
        open(context, "ViewGroupProfileActivity", new Intent().putExtra("groupUri", groupUri));
    }

    /** Opens the list of the group's chats. */
    public static void openChatList(Context context, String groupUri) {
        open(context, "GroupChatListActivity", new Intent().putExtra("groupUri", groupUri));
    }

    /**
     * Opens a group chat, or a group on its first chat, once the core has it: the chat screen
     * needs both the chat's uri and its group's.
     */
    public static void openConversation(final Context context, final String uri) {
        new com.welbetia.async.TaskRunner() {
            @Override
            protected boolean runUntilTrue() throws com.welbetia.async.TaskException {
                com.welbetia.calendar.ContactStore store = com.zennonix.app.Alaska.getBbidModel();
                com.welbetia.calendar.Group group = store.getGroup(uri);
                com.welbetia.calendar.ContactRecord chat = store.getGroupConversation(uri);
                if (group.exists == com.welbetia.util.TriState.YES) {
                    for (com.welbetia.calendar.ContactRecord groupChat : store.getGroupConversations(uri).get()) {
                        if (groupChat.defaultChat) {
                            openConversation(context, uri, groupChat.uri);
                            return true;
                        }
                    }
                    return false;
                }
                if (chat.exists == com.welbetia.util.TriState.YES) {
                    openConversation(context, chat.groupUri, uri);
                    return true;
                }
                // Neither a group nor a chat the core knows: there is nothing to open.
                return group.exists == com.welbetia.util.TriState.NO && chat.exists == com.welbetia.util.TriState.NO;
            }
        }.start();
    }

    /** Opens the chat of the group. */
    public static void openConversation(Context context, String groupUri, String conversationUri) {
        open(context, "GroupConversationActivity", new Intent().putExtra("groupUri", groupUri).putExtra("groupConversationUri", conversationUri));
    }

    /** Opens another chat of the group instead of the one activity shows. */
    public static void switchConversation(Activity activity, String groupUri, String conversationUri) {
        openConversation(activity, groupUri, conversationUri);
        activity.finish();
    }

    /** Opens the screen that starts a new chat in the group. */
    public static void startChat(Activity activity, String groupUri) {
        open(activity, "StartGroupChatActivity", new Intent().putExtra("groupUri", groupUri));
    }

    /** Opens an event of the group. */
    public static void openEvent(Context context, String groupUri, String eventUri) {
        open(context, "GroupEventDetailsActivity", new Intent().putExtra("groupUri", groupUri).putExtra("eventUri", eventUri));
    }

    /** Opens a picture of the group with its comments. */
    public static void openPicture(Context context, String groupUri, String pictureUri) {
        open(context, "GroupPictureCommentsActivity", new Intent().putExtra("groupUri", groupUri)
                .putExtra("pictureUri", pictureUri).putExtra("showComments", true));
    }

    /** Opens a list of the group (the comment and kind of message that led there are not needed). */
    public static void openList(Context context, String groupUri, String commentId, String listUri, ChatMessage.ChatMessageType type) {
        open(context, "GroupListItemsActivity", new Intent().putExtra("groupUri", groupUri).putExtra("listUri", listUri));
    }

    /** Opens a list of the group (the updates feed's list update). */
    public static void openGroupList(Context context, String listUri, String groupUri) {
        open(context, "GroupListItemsActivity", new Intent().putExtra("groupUri", groupUri).putExtra("listUri", listUri));
    }

    // sent invitations to a group

    /**
     * The name of the group a sent invitation is to.
     */
    public static String groupName(com.welbetia.calendar.GroupInvite2 invite) {
        return invite.groupName;
    }

    /**
     * The uri of the group a sent invitation is to.
     */
    public static String groupKey(com.welbetia.calendar.GroupInvite2 invite) {
        return invite.groupId;
    }

    public static String getInviterUri(com.welbetia.calendar.GroupInvite2 invite) {
        return invite.inviterUri;
    }

    /**
     * The status line of a sent invitation shown with the invitee's name.
     */
    public static String getInviteStatus(Context context, com.welbetia.calendar.GroupInvite2 invite, String inviteeName) {
        return context.getString(R.string.group_invite_status_sent, inviteeName);
    }

    /**
     * Names the invitee of a sent invitation as the screen shows them.
     */
    public static void applyInviteeName(com.welbetia.calendar.GroupInvite2 invite, String inviteeName) {
        invite.inviteeName = inviteeName;
    }

    // the log and update lines of a group chat

    /**
     * The HTML line of a group chat's log entry or update: what happened, with the item it
     * happened to in the bubble side's header colour.
     */
    public static String buildLogText(Context context, ChatMessage message, com.welbetia.ui.activities.ChatActivityConfig.BubbleSide side) {
        String color = String.format("#%06X", 0xFFFFFF & android.support.v4.content.ContextCompat.getColor(context, side.headerColorRes));
        switch (message.type) {
            case ListCommentPost:
                return context.getString(R.string.group_log_list_comment, colored(color, message.title), colored(color, message.commentText));
            case ListItemNew:
                return context.getString(R.string.group_log_list_item_new, colored(color, message.title), colored(color, message.commentText));
            case ListItemChange:
                return context.getString(R.string.group_log_list_item_change, colored(color, message.itemText));
            case ListItemCompleted:
                return context.getString(R.string.group_log_list_item_completed, colored(color, message.itemText));
            case ListItemDeleted:
                return context.getString(R.string.group_log_list_item_deleted, colored(color, message.itemText));
            case CalendarEventNew:
                return context.getString(R.string.group_update_message_appointment_add, colored(color, message.eventTitle));
            case CalendarEventChange:
                return context.getString(R.string.group_log_event_change, colored(color, message.eventTitle));
            case PicturePost:
                return context.getString(R.string.group_log_picture_post);
            case PictureLike:
                return context.getString(R.string.group_log_picture_like);
            case PictureCommentPost:
                return context.getString(R.string.group_log_picture_comment, colored(color, message.text));
            case PictureCaptionChange:
                return context.getString(R.string.group_log_picture_caption, colored(color, message.pictureCaption));
            case MemberJoin:
                return context.getString(R.string.group_log_member_join, colored(color, message.text));
            case MemberLeft:
                return context.getString(R.string.group_log_member_left, colored(color, message.text));
            default:
                return android.text.TextUtils.htmlEncode(message.text);
        }
    }

    private static String colored(String color, String text) {
        return "<font color=\"" + color + "\">" + android.text.TextUtils.htmlEncode(text == null ? "" : text) + "</font>";
    }

    /**
     * Opens the list item a log entry is about; a deleted item's list, since the item is gone.
     */
    public static void startListUpdate(Context context, String groupUri, String listUri, String itemId, ChatMessage.ChatMessageType type) {
        if (type == ChatMessage.ChatMessageType.ListItemDeleted) {
            openList(context, groupUri, "", listUri, type);
        } else {
            open(context, "EditListItemActivity", new Intent().putExtra("groupUri", groupUri).putExtra("listUri", listUri).putExtra("itemId", itemId));
        }
    }

    /**
     * The uri of a group's first chat, once the core has it: the chat the group opens on.
     */
    public static com.google.common.util.concurrent.ListenableFuture<String> loadChatLog(final String groupUri) {
        final com.google.common.util.concurrent.SettableFuture<String> future = com.google.common.util.concurrent.SettableFuture.create();
        new com.welbetia.async.TaskRunner() {
            @Override
            protected boolean runUntilTrue() throws com.welbetia.async.TaskException {
                for (com.welbetia.calendar.ContactRecord chat : com.zennonix.app.Alaska.getBbidModel().getGroupConversations(groupUri).get()) {
                    if (chat.defaultChat) {
                        future.set(chat.uri);
                        return true;
                    }
                }
                return false;
            }
        }.start();
        return future;
    }

    /**
     * The loader of the small pictures of a group screen (thumbnails, avatars), sized to a chat
     * bubble's picture.
     */
    public static com.welbetia.util.image.ImageLoader createImageLoader(Activity activity) {
        return new com.welbetia.util.image.ImageLoader(activity,
                activity.getResources().getDimensionPixelSize(R.dimen.new_conversation_chat_bubble_image_holder_width));
    }

    /**
     * The loader of a group picture shown whole (not scaled down).
     */
    public static com.welbetia.util.image.ImageLoader createPictureLoader(Activity activity) {
        return new com.welbetia.util.image.ImageLoader(activity, -1);
    }

    /**
     * The chat list's line for a group's last message: the text given, or when there is none the
     * message's own text or chat log entry (as formatUpdate gives it); "" without a message.
     */
    public static String formatGroupMessage(Context context, Message2 message, String text) {
        if (text != null && !text.isEmpty()) {
            return text;
        }
        return message == null ? "" : formatUpdate(context, message);
    }

    /** The text the core gives a chat log entry instead of content. */
    static final String CHAT_LOG_MARKER = "ChatLog";

    /** Whether a message's text is a chat log entry (shown as getChatLogText). */
    public static boolean isChatLog(String text) {
        return text != null && text.trim().equals(CHAT_LOG_MARKER);
    }

    /** A quoted text as the quote shows it: plain text, trimmed; a chat log entry as its text. */
    public static String formatQuote(Resources resources, String text) {
        return isChatLog(text) ? getChatLogText(resources) : formatMessageBody(resources, text);
    }

    /**
     * A group's last message as the chats widget shows it: "sender: text" when the sender is
     * named, else the text (see formatGroupMessage).
     */
    public static String describeMessage(Context context, Message2 message, String sender) {
        String text = formatGroupMessage(context, message, message == null ? null : message.text);
        return sender == null || sender.isEmpty() ? text : sender + ": " + text;
    }

    /**
     * The line under a group chat in the chats list: its last message as the chat log shows it,
     * or the text the chat's record carries while the message is not loaded.
     */
    public static String getMessagePreview(Context context, Message2 lastMessage, String lastMessageInfo) {
        if (lastMessage == null || lastMessage.exists != com.welbetia.util.TriState.YES) {
            return lastMessageInfo;
        }
        if (isChatLog(lastMessage.text)) {
            return getChatLogText(context.getResources());
        }
        return formatGroupMessage(context, lastMessage, null);
    }
}
