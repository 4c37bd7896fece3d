/*
 * Supplies the rows of a home-screen chat list widget, merging ordinary conversations and group
 * chat records into one ranked list of at most twelve entries. The loader built in createLoader
 * reads both sources, ranks every entry by one sort value and returns ChatListItem objects. The
 * base class then calls populateView for each item on a fresh row from createRowViews.
 * populateView fills the title, avatar tiles, preview text, status icon and date, taking one of
 * two paths depending on whether the item is a group chat record. While either source reports a
 * pending state, the list is neither loaded nor refreshed.
 */
package com.welbetia.ui.widget;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.zennonix.app.Alaska;
import com.zennonix.app.R;
import com.welbetia.async.QueryResult;
import com.welbetia.async.Result;
import com.welbetia.async.TaskException;
import com.welbetia.calendar.ContactRecord;
import com.welbetia.calendar.ContactStore;
import com.welbetia.calendar.Group;
import com.welbetia.call.CallManager;
import com.welbetia.model.Contact2;
import com.welbetia.model.Conversation;
import com.welbetia.model.DataStore;
import com.welbetia.model.Message2;
import com.welbetia.model.Message2.DeliveryState;
import com.welbetia.model.Message2.MessageState;
import com.welbetia.model.Message2.MessageType;
import com.welbetia.conversation.format.CachedLoader;
import com.welbetia.conversation.format.MessageFormatter;
import com.welbetia.ui.activities.ChatListItem;
import com.welbetia.util.ChatLogUtils;
import com.welbetia.util.StringUtils;
import com.welbetia.util.TimeFormatter;
import com.welbetia.util.TriState;
import com.welbetia.util.image.ImageUtil;
import com.google.common.base.Optional;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;

public final class ChatsWidgetFactory extends ListWidgetFactory<ChatListItem, Object> {
 private final Context context;
 /**
  * Caps how many entries the loader takes from the ranked queue; lower-ranked entries past this
  * count are dropped rather than paged.
  */
 private static final int MAX_LIST_ITEMS = 12;
 /**
  * Drawable resource ids for the status icon beside the preview text; they are fixed in the
  * constructor, and populateView picks one per row.
  */
 private final int        unreadIcon;
 private final int        readIcon;
 private final int        draftIcon;
 private final int        pingIcon;
 private final int        fileIcon;
 private final int        sentIcon;
 private final int        deliveredIcon;
 private final int        failIcon;
 private final int        pendingIcon;
 private final int        seenIcon;
 private final int        availableIcon;
 private final int        broadcastReadIcon;
 private final int        broadcastUnreadIcon;
 private final int        sendingIcon;
 /**
  * Cached main DataStore, filled on first use by getDataStore.
  */
 private DataStore engine;

 public ChatsWidgetFactory(final Context context, final int widgetId) {
  super(context, widgetId);
  this.context = context;

  unreadIcon = R.drawable.ic_item_message_unread;
  readIcon = R.drawable.ic_item_message_read;
  draftIcon = R.drawable.ic_item_message_draft;
  pingIcon = R.drawable.ic_item_message_ping;
  fileIcon = R.drawable.ic_item_message_file;
  sentIcon = R.drawable.ic_item_message_sent;
  deliveredIcon = R.drawable.ic_item_message_delivered;
  failIcon = R.drawable.ic_item_message_fail;
  pendingIcon = R.drawable.ic_item_message_clock;
  seenIcon = R.drawable.ic_item_message_r;
  availableIcon = R.drawable.ic_item_message_available;
  broadcastReadIcon = R.drawable.ic_item_message_broadcast_read;
  broadcastUnreadIcon = R.drawable.ic_item_message_broadcast_unread;
  sendingIcon=R.drawable.ic_item_message_sending;
 }

 @Override
 protected boolean isUpdateBlocked() throws TaskException {
  // Uses the same two pending checks as compute; while this returns true, the base class skips the
  // refresh and keeps the previous rows.
  DataStore mainModel = Alaska.getMainModel();
  return Alaska.getBbidModel().getGroupConversations().isPending() || mainModel.getSyncState().isPending();
 }

 @Override
 protected Result<List<ChatListItem>> createLoader() {
  return new CachedLoader<ChatListItem>() {
   @Override
   protected List<ChatListItem> compute() throws TaskException {
    final DataStore mainModel = Alaska.getMainModel();
    final Result<List<Conversation>> chatListResult = mainModel.getConversations();
    final QueryResult blockedContacts = Alaska.getBbidModel().getGroupConversations();
    final List<ContactRecord> blockedBbids = (List<ContactRecord>)blockedContacts.get();
    final List<Conversation> conversations = chatListResult.get();
    // Capacity covers every entry of both sources, although at most MAX_LIST_ITEMS are added.
    final List<ChatListItem> changedConversations = new ArrayList<ChatListItem>(conversations.size() + blockedBbids.size());

    // while updates are pending, don't load anything for now
    if (blockedContacts.isPending() || mainModel.getSyncState().isPending()) {
     // The list is still empty here, so a pending state yields no rows from this call.
     return changedConversations;
    }

    // Indexes 0 to size-1 of ids belong to conversations and indexes size to k-1 to group chat
    // records, so one array ranks both sources.
    final int k = conversations.size() + blockedBbids.size();
    if (k ==0) {
        // This is an immutable empty list, unlike the ArrayList returned on the other paths.
        return Collections.emptyList();
    }
    final int size = conversations.size();
    final long ids[]=new long[k];

    //put all latest times in
        String localUri = CallManager.getInstance(context).getActiveCallUri();
        for (int i = 0; i < size; i++) {
                Conversation conversation = conversations.get(i);
                // A conversation matches the active call only when it is neither group nor
                // broadcast and its first participant equals the call's URI.
                if(localUri != null && !conversation.isGroup && !conversation.isBroadcast && conversation.participants != null && conversation.participants.size() > 0 && localUri.equals(conversation.participants.get(0))){
                    ids[i] = Long.MAX_VALUE; //We want ongoing calls to be at the top of the list
                } else if(conversation.pending && conversation.lastMessageIndex == 0){
                    ids[i] = Long.MAX_VALUE-1; //Just below an ongoing call, above all other chats
                }
                else {
                    ids[i] = conversations.get(i).lastActivity;
                }
           }
    for (int i = 0; i < blockedBbids.size(); i++) {
     // Group chat records are ranked by lastUpdated, on the same scale as a conversation's
     // lastActivity.
     ids[i+size] = blockedBbids.get(i).lastUpdated;
    }
    Comparator<Integer> idcomp = new Comparator<Integer>() {
                @Override
                public int compare(Integer lhs, Integer rhs) {
                 // The operands are swapped so that larger values sort first: PriorityQueue
                 // removes the element smallest by this comparator, which is the one with the
                 // largest value. Example: ids {5, 9, 7} come out as indexes 1, 2, 0.
                 long a = ids[rhs], b = ids[lhs];
                 return a > b ? 1 : b > a ? -1 : 0;
                }
           };
    PriorityQueue<Integer> pq = new PriorityQueue<Integer>(k, idcomp);
        //put all conversations in, and the group chats that have a time
        for (int i = 0; i < size; i++) {
                pq.add(i);
        }
        for (int i = size; i < k; i++) {
            // Group records whose lastUpdated is not positive are never queued, while every
            // conversation is queued whatever its time.
            if(ids[i] > 0){
                    pq.add(i);
            }
        }
    //now go through and actually get conversations and group chats
    for (int i = 0; i < MAX_LIST_ITEMS && !pq.isEmpty(); i++) {
     // An index below size names a conversation; any other index names the group record at j -
     // size.
     int j = pq.remove();
     if (j < size) {
      final Conversation conversation = conversations.get(j);
      String userUri = null;
      if (conversation.participants != null && conversation.participants.size() > 0) {
       userUri = conversation.participants.get(0);
      }
      // The typing state is keyed by the first participant's URI, "|" and the conversation URI;
      // only TriState.YES counts, and with no participant the flag is false.
      final boolean convPending = userUri != null && getDataStore().getTypingState(userUri +"|"+conversation.uri) == TriState.YES;
      if (conversation.isGroup) {
       // Group conversations also carry the group's avatar from the data store; populateView uses
       // it for the first tile.
       changedConversations.add(new ChatListItem(conversation, getDataStore().getGroupAvatar(conversation.groupUri), convPending));
      } else {
       changedConversations.add(new ChatListItem(conversation, convPending));
      }
     } else {
      changedConversations.add(new ChatListItem(blockedBbids.get(j - size)));
     }
    }
    return changedConversations;
   }
  };
 }

 /**
  * Fetches the main DataStore once and reuses it for later rows.
  */
 private DataStore getDataStore() {
  if (engine == null) {
   engine = Alaska.getMainModel();
  }
  return engine;
 }

 @Override
 public RemoteViews getLoadingView() {
  // Returning null lets the widget host show its default loading view.
  return null;
 }

 @Override
 public int getViewTypeCount() {
  // Every row uses the single chat-row layout from createRowViews.
  return 1;
 }

 @Override
 protected RemoteViews createRowViews() {
  return new RemoteViews(context.getPackageName(), R.layout.view_appwidget_chat_row);
 }

 @Override
 protected Object getItemKey(ChatListItem data) {
     // Group chat records are keyed by group URI followed by conversation URI, and plain
     // conversations by their URI. The base class turns these keys into stable row IDs.
     return (data.isGroupChat) ? data.groupChat.groupUri + data.groupChat.conversationUri : data.conversation.uri;
 }

 @Override
 protected void populateView(RemoteViews listRow, ChatListItem data) throws TaskException {
  DataStore engine = getDataStore();

  // Sets the defaults: date and normal title shown, bold title and call icon hidden, secondary
  // text color. The branches below override these per state.
  listRow.setViewVisibility(R.id.chat_date, View.VISIBLE);
  listRow.setViewVisibility(R.id.chat_title_normal, View.VISIBLE);
  listRow.setViewVisibility(R.id.chat_title_bold, View.GONE);
  listRow.setViewVisibility(R.id.is_in_call_widget_icon, View.GONE);
  listRow.setTextColor(R.id.chat_message, context.getResources().getColor(R.color.brightstyle_secondaryTextColor));

  final Intent intent = new Intent(); // the 'fill in' intent that will be applied to the 'merge' intent when an item is
                                      // clicked
  if (data.isGroupChat) {
   intent.putExtra("groupConversationUri", data.groupChat.conversationUri);
   intent.putExtra("groupUri", data.groupChat.groupUri);
  } else {
   intent.putExtra("conversation_uri", data.conversation.uri);
  }
  listRow.setOnClickFillInIntent(R.id.view_appwidget_chat_row, intent);
  if (!data.isGroupChat) {
   final Conversation thisConversation = data.conversation;
   final List<String> participantsFromConversation = thisConversation.participants;
   // This is true when the conversation has a subject, and then the subject alone becomes the
   // title.
   final boolean isPersonalChat = !StringUtils.isEmpty(thisConversation.subject);

   final Message2 msg =
     engine.getMessage(MessageFormatter.lastPathSegment(thisConversation.uri), thisConversation.lastMessageId);

   StringBuilder title = new StringBuilder();
   if (isPersonalChat) {
    title.append(thisConversation.subject);
   } else {
    // Without a subject, participant names are joined with ", ", leaving out the separator before
    // an empty name. Example: names "A", "", "C" give "A, C".
    for (int i = 0; i < participantsFromConversation.size(); i++) {
     final String participant = participantsFromConversation.get(i);    // the contact
     String name = MessageFormatter.displayName(engine.getContact(participant)); // the contact's name
     if (i > 0 && !TextUtils.isEmpty(name)) {
      title.append(", ");
     }
     title.append(name);
    }
   }
   final Resources res = context.getResources();
   // With no participants the row shows one default avatar tile and the empty-chat string, unless
   // there is a subject.
   if (participantsFromConversation.size() == 0) {
    applyPhotoLayout(listRow, participantsFromConversation.size(), ImageUtil.toAvatarBitmap(context.getResources().getDrawable(R.drawable.default_avatar)),
      null, null, null);
    listRow.setTextViewText(R.id.chat_title_normal, isPersonalChat ? title.toString() : res.getString(R.string.chats_empty_chat));
    listRow.setTextViewText(R.id.chat_title_bold, isPersonalChat ? title.toString() : res.getString(R.string.chats_empty_chat));
   } else {
    int count = participantsFromConversation.size();
    Bitmap upperLeft = null;
    Bitmap upperRight = null;
    Bitmap lowerRight = null;
    Bitmap lowerLeft = null;
    // An avatar is loaded for each participant. Indexes 0 to 3 fill upperLeft, upperRight,
    // lowerRight and lowerLeft in that order, and later avatars are loaded but not placed. A
    // missing avatar leaves its slot null, which hides that tile.
    for (int i = 0; i < participantsFromConversation.size(); i++) {
     final Contact2 participant = engine.getContact(participantsFromConversation.get(i));    // the contact
     final Optional<Bitmap> bm;
     // For a group conversation without a participant avatar, the first tile shows the group
     // avatar instead.
     if (i == 0 && thisConversation.isGroup && !thisConversation.hasParticipantAvatar) {//group chat - pull the photo from the group
         bm = ImageUtil.loadAvatarBitmap(engine.getAvatar(data.groupAvatar, thisConversation.groupUri).get());
     } else {
         bm = ImageUtil.loadAvatarBitmap(engine.getAvatar(participant.avatarHash, participant.uri).get());
     }
     if (bm.isPresent()) {
      if (i == 0) {
       upperLeft = bm.get();
      } else if (i == 1) {
       upperRight = bm.get();
      } else if (i == 2) {
       lowerRight = bm.get();
      } else if (i == 3) {
       lowerLeft = bm.get();
      }
     }
    }
    // The full count is passed, so with more than four participants the lower-right tile gives way
    // to a number.
    applyPhotoLayout(listRow, count, upperLeft, lowerLeft, upperRight, lowerRight);
    listRow.setTextViewText(R.id.chat_title_normal, title.toString());
    listRow.setTextViewText(R.id.chat_title_bold, title.toString());
   }

   int icon = 0;
   // There are three cases we support
   // 1. There is a typing message
   // 2. There is a draft
   // 3. There is a message.
   if (!thisConversation.isBroadcast) {
    // Typing text is shown only outside broadcasts; broadcast rows always preview the last
    // message.
    if(data.typing){ //typing
     String typing = res.getString(R.string.conversation_is_writing_a_message);
     listRow.setTextViewText(R.id.chat_message, typing);
    } else {
    // A high-priority message that has not expired switches the preview to the alert text color.
    if (msg.type != MessageType.Expired
      && msg.priority == Message2.Priority.High) {
        listRow.setTextColor(R.id.chat_message, context.getResources().getColor(R.color.chat_bubble_alert_text_incoming));
    }
    listRow.setTextViewText(R.id.chat_message, MessageFormatter.buildMessageSpanned(context, engine, msg));
    }
   } else {
    if (msg.type != MessageType.Expired
      && msg.priority == Message2.Priority.High) {
        listRow.setTextColor(R.id.chat_message, context.getResources().getColor(R.color.chat_bubble_alert_text_incoming));
    }
       listRow.setTextViewText(R.id.chat_message, MessageFormatter.buildMessageSpanned(context, engine, msg));
   }

   // draft
   String draft_message = thisConversation.draft.optString("message");
   if (!TextUtils.isEmpty(draft_message)) {
    listRow.setTextViewText(R.id.chat_message, draft_message);
   }

   // last message state
   if (msg.incoming) {
    // incoming message; a draft takes precedence over the message icons
    if (TextUtils.isEmpty(draft_message)) {
     // Incoming icons are checked in this order: ping, call event, picture or file transfer, then
     // read or unread split by broadcast type. Example: an incoming Broadcast message in state
     // Read gets broadcastReadIcon.
     icon = msg.type == MessageType.Ping ? pingIcon :
         msg.type == MessageType.CallEvent ?  availableIcon :
           msg.type == MessageType.PictureTransfer || msg.type == MessageType.FileTransfer ?
       fileIcon
               : msg.deliveryState == DeliveryState.Read ?
                      (msg.type == MessageType.Broadcast ? broadcastReadIcon : readIcon)
                       : msg.type == MessageType.Broadcast ? broadcastUnreadIcon : unreadIcon;
    } else {
     icon = draftIcon;
    }

    // The bold title marks any incoming last message that is not Read, even when a draft set the
    // icon.
    if (msg.deliveryState != DeliveryState.Read) {
     listRow.setViewVisibility(R.id.chat_title_normal, View.GONE);
     listRow.setViewVisibility(R.id.chat_title_bold, View.VISIBLE);
    } else {
     listRow.setViewVisibility(R.id.chat_title_normal, View.VISIBLE);
     listRow.setViewVisibility(R.id.chat_title_bold, View.GONE);
    }
   } else {
    // outgoing message: the icon shows its delivery state
    if (!TextUtils.isEmpty(draft_message)) {
     // Outgoing icons go by draft first, then recalled or call-event messages, then delivery
     // state. Broadcast conversations show readIcon for both Read and Delivered, and any unlisted
     // state falls back to availableIcon. Outgoing rows keep the normal title.
     icon = draftIcon;
    } else if (msg.state == MessageState.Recalled || msg.type == MessageType.CallEvent) {
     icon = availableIcon;
    } else if (msg.deliveryState == DeliveryState.Sending) {
            icon = msg.type == MessageType.Broadcast ? broadcastUnreadIcon : 
                msg.type == MessageType.PictureTransfer || msg.type == MessageType.FileTransfer ? fileIcon
                        : sendingIcon;
    } else if (msg.deliveryState == DeliveryState.Sent) {
     icon = sentIcon;
    } else if (msg.deliveryState == DeliveryState.Read) {
     icon = thisConversation.isBroadcast ? readIcon : seenIcon;
    } else if (msg.deliveryState == DeliveryState.Delivered) {
     icon = thisConversation.isBroadcast ? readIcon : deliveredIcon;
    } else if (msg.deliveryState == DeliveryState.Failed) {
     icon = failIcon;
    } else if (msg.deliveryState == DeliveryState.Pending) {
     icon = pendingIcon;
    } else {
     icon = availableIcon;
    }
   }

   listRow.setImageViewResource(R.id.chat_message_icon, icon);
   // A timestamp of zero or less leaves the date blank.
   if (msg.timestamp > 0) {
    listRow.setTextViewText(R.id.chat_date, TimeFormatter.format(context, msg.timestamp));
   } else {
    listRow.setTextViewText(R.id.chat_date, "");
   }
   // Only a one-to-one chat with exactly one participant is checked for a call with that contact.
   if (!thisConversation.isBroadcast && !thisConversation.isGroup && participantsFromConversation.size() == 1) {
    Contact2 contact = engine.getContact(participantsFromConversation.get(0));
    CallManager callManager = CallManager.getInstance(context);
    boolean isOnBbmCall = callManager.isInBbmCall(contact);
    boolean isOnPstnCall = callManager.isInPstnCall(contact);
    // During a call the preview, icon and date are overridden, draft included. State 2 shows the
    // calling text, 3 the connecting text and any other value the ongoing-call text. The call icon
    // is shown and the date is hidden.
    if (isOnBbmCall || isOnPstnCall){
        String subTitle;
        int state = callManager.getState();
        switch (state) {
            case 2:subTitle = context.getString(R.string.voicecall_status_calling); break;
            case 3:subTitle = context.getString(R.string.voicecall_status_connecting); break;
            default: subTitle = context.getString(R.string.bbm_voice_ongoing_call);
        }
        listRow.setViewVisibility(R.id.is_in_call_widget_icon, View.VISIBLE);
        listRow.setTextViewText(R.id.chat_message, subTitle);
        listRow.setImageViewResource(R.id.chat_message_icon, availableIcon);
        listRow.setViewVisibility(R.id.chat_date, View.GONE);
        
    }
   }
  } else {
   // Group chat records take their group, status and messages from the ContactStore instead of the
   // main DataStore.
   ContactRecord contactRecord = data.groupChat;
   final ContactStore contacts = Alaska.getBbidModel();
   Group group = contacts.getGroup(contactRecord.groupUri);
   Bitmap bm = null;
   Resources res = context.getResources();

   Drawable groupPhoto = null;
   // The group photo comes from its avatar file. When there is no path, or loading returns null,
   // it falls back to the group_icons resource array indexed by group.icon.
   if (!group.avatarPath.isEmpty()) {
       groupPhoto = ImageUtil.loadDrawable(group.avatarPath);
   }
   if (groupPhoto == null) {
       TypedArray array = res.obtainTypedArray(R.array.group_icons);
       groupPhoto = array.getDrawable((int) group.icon);
       // A TypedArray must be recycled after reading so that its resources are released.
       array.recycle();
   }
   bm = ImageUtil.drawSquare(groupPhoto);
   applyPhotoLayout(listRow, 1, bm, null, null, null);

   // The default chat is titled with the group name alone; other chats combine the group name and
   // subject in one formatted string.
   if (!contactRecord.defaultChat) {
    listRow.setTextViewText(R.id.chat_title_normal, res.getString(R.string.chats_group_chat_item_title, group.name, contactRecord.subject));
    listRow.setTextViewText(R.id.chat_title_bold, res.getString(R.string.chats_group_chat_item_title, group.name, contactRecord.subject));
   } else {
    listRow.setTextViewText(R.id.chat_title_normal, group.name);
    listRow.setTextViewText(R.id.chat_title_bold, group.name);
   }

   String groupStatusMessage = contacts.getGroupStatusMessage(contactRecord.conversationUri);
   // A non-empty group status message takes the place of the last-message description.
   if (!TextUtils.isEmpty(groupStatusMessage)) {
    listRow.setTextViewText(R.id.chat_message, groupStatusMessage);
   } else {
    final Message2 msg = Alaska.getBbidModel().getMessage(
      DataStore.messageKey(MessageFormatter.lastPathSegment(contactRecord.conversationUri), Long.parseLong(contactRecord.lastMessageId)));
    listRow.setTextViewText(R.id.chat_message, ChatLogUtils.describeMessage(context, msg, contactRecord.lastSender));
   }
   // The unread flag alone picks both the icon and the bold or normal title.
   if (contactRecord.unread) {
    listRow.setImageViewResource(R.id.chat_message_icon, unreadIcon);
    listRow.setViewVisibility(R.id.chat_title_normal, View.GONE);
    listRow.setViewVisibility(R.id.chat_title_bold, View.VISIBLE);
   } else {
    listRow.setImageViewResource(R.id.chat_message_icon, readIcon);
    listRow.setViewVisibility(R.id.chat_title_normal, View.VISIBLE);
    listRow.setViewVisibility(R.id.chat_title_bold, View.GONE);
   }

   if (contactRecord.lastUpdated > 0) {
    listRow.setTextViewText(R.id.chat_date, TimeFormatter.format(context, contactRecord.lastUpdated));
   } else {
    listRow.setTextViewText(R.id.chat_date, "");
   }
  }
 }
 /**
  * Shows up to four avatar tiles in two columns and hides every tile, or whole column, that has
  * nothing to show. The argument order is upperLeft, lowerLeft, upperRight, lowerRight. Example:
  * six participants with four bitmaps show both left tiles, the upper-right tile and "6" in place
  * of the lower-right tile.
  */
 private static void applyPhotoLayout(RemoteViews view, int numberOfParticipants, Bitmap photoUpperLeft, Bitmap photoLowerLeft, Bitmap photoUpperRight, Bitmap photoLowerRight) {
  // apply visibility to the views
  // the left panel is hidden if it has no photo
  view.setViewVisibility(R.id.chat_photo_left_top, photoUpperLeft != null ? View.VISIBLE : View.GONE);
  view.setViewVisibility(R.id.chat_photo_left_bottom, photoLowerLeft != null ? View.VISIBLE : View.GONE);
  // The left column is hidden only when both left photos are null.
  view.setViewVisibility(R.id.chat_photo_container_left, photoUpperLeft != null || photoLowerLeft != null ? View.VISIBLE : View.GONE);
  // The right photo panel supports summary mode returning number of participants if > view capacity
  view.setViewVisibility(R.id.chat_photo_right_top, photoUpperRight != null ? View.VISIBLE : View.GONE);
  if (numberOfParticipants > 4) {
   view.setViewVisibility(R.id.chat_photo_right_bottom, View.GONE);
   view.setViewVisibility(R.id.chat_photo_participants, View.VISIBLE);
   view.setTextViewText(R.id.chat_photo_participants, Integer.toString(numberOfParticipants));
  } else {
   view.setViewVisibility(R.id.chat_photo_participants, View.GONE);
   view.setViewVisibility(R.id.chat_photo_right_bottom, photoLowerRight != null ? View.VISIBLE : View.GONE);
  }
  // The right column stays visible for the participant count even when it has no photos.
  view.setViewVisibility(R.id.chat_photo_container_right, photoUpperRight != null || photoLowerRight != null || numberOfParticipants > 4 ? View.VISIBLE : View.GONE);
  // apply photos to the views
  view.setImageViewBitmap(R.id.chat_photo_left_top, photoUpperLeft);
  view.setImageViewBitmap(R.id.chat_photo_left_bottom, photoLowerLeft);
  view.setImageViewBitmap(R.id.chat_photo_right_top, photoUpperRight);
  view.setImageViewBitmap(R.id.chat_photo_right_bottom, photoLowerRight);
 }}
