/*
 * Lists the conversations of the current channel in a one-column sticky-header grid, split into an
 * active section (key 0) and an inactive section (key 1). The anonymous SectionedList filters the
 * data store's conversations by channel URI and builds the sections. The StickyGridAdapter pulls
 * those sections, creates rows that carry a view holder, and binds each row from the
 * conversation's last message, draft and typing state. onResume and onPause start and stop the
 * toolbar observer, the adapter and the empty-state task as a group. Selection callbacks from
 * ContextualMenuHandler drive the contextual delete menu, and a confirmed delete sends one
 * listRemove request per selected conversation.
 */
package com.welbetia.ui.activities;

import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppLogger;
import com.zennonix.app.R;
import com.welbetia.bali.ui.channels.ChannelActivity;
import com.welbetia.bali.ui.channels.ChannelsMainToolbar;
import com.welbetia.model.Channel;
import com.welbetia.model.Contact2;
import com.welbetia.model.Conversation;
import com.welbetia.model.DataStore;
import com.welbetia.model.Message2;
import com.welbetia.conversation.format.MessageFormatter;
import com.welbetia.conversation.format.SectionedList;
import com.welbetia.async.BackgroundTask;
import com.welbetia.async.TaskException;
import com.welbetia.ui.ContextualMenuHandler;
import com.welbetia.ui.InlineImageTextView;
import com.welbetia.ui.ListHeaderView;
import com.welbetia.ui.MultiAvatarView;
import com.welbetia.ui.Section;
import com.welbetia.ui.StickyGridAdapter;
import com.welbetia.util.ChannelUtils;
import com.welbetia.util.HandlerExecutor;
import com.welbetia.util.TimeFormatter;
import com.welbetia.util.TriState;
import com.welbetia.util.dialog.ConfirmationDialog;
import com.google.common.collect.Lists;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Displays a list of conversations for a given channel
 */
public class ChannelChatListActivity extends ChannelActivity implements ContextualMenuHandler.ActionCallback {

    /**
     * Taken from Alaska.getMainModel() when the activity is constructed; the loader, the adapter,
     * the enable button and the empty-state task all read and send through this reference.
     */
    final DataStore service = Alaska.getMainModel();

    StickyGridHeadersGridView chatsList;
    View emptyLayout;

    ChannelsMainToolbar toolbar;

    /**
     * Keys rows by ChatItem.getKey() and headers by the Integer section key (0 active, 1 inactive)
     * built in the loader.
     */
    private StickyGridAdapter<ChatItem, String, Integer> adapter;
    private SectionedList<Section<ChatItem, Integer>> loader;
    /**
     * Created after the adapter is attached; onPause ends its action mode and onDestroy releases
     * it.
     */
    private ContextualMenuHandler<ChatItem> selectionHelper;

    /**
     * Loaded once in onCreate and shared by every row; bindItemView picks one of these per row
     * from the last message's direction, delivery state and draft.
     */
    Drawable readIcon;
    Drawable draftIcon;
    Drawable sentIcon;
    Drawable deliveredIcon;
    Drawable failedIcon;
    Drawable pendingIcon;
    Drawable readReceiptIcon;
    Drawable availableIcon;
    Drawable sendingIcon;
    Drawable unreadIcon;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_channel_chat_list);
        getWindow();
        toolbar = (ChannelsMainToolbar) findViewById(R.id.channels_main_toolbar);
        setToolbarTitle(toolbar, "");
        // Binds the toolbar to this channel; its observer only runs between onResume and onPause.
        toolbar.bind(this, getChannelUri());

        readIcon = getResources().getDrawable(R.drawable.ic_item_message_read);
        draftIcon = getResources().getDrawable(R.drawable.ic_item_message_draft);
        sentIcon = getResources().getDrawable(R.drawable.ic_item_message_sent);
        deliveredIcon =  getResources().getDrawable(R.drawable.ic_item_message_delivered);
        failedIcon =  getResources().getDrawable(R.drawable.ic_item_message_fail);
        pendingIcon =  getResources().getDrawable(R.drawable.ic_item_message_clock);
        readReceiptIcon = getResources().getDrawable(R.drawable.ic_item_message_r);
        availableIcon = getResources().getDrawable(R.drawable.ic_item_message_available);
        sendingIcon = getResources().getDrawable(R.drawable.ic_item_message_sending);
        unreadIcon = getResources().getDrawable(R.drawable.ic_item_message_unread);

        chatsList = (StickyGridHeadersGridView) findViewById(R.id.channel_chats_list);
        emptyLayout = findViewById(R.id.chats_empty_layout);

        loader = new SectionedList<Section<ChatItem, Integer>>() {
            @Override
            public boolean isPending() throws TaskException {
                // The adapter can ask this before computing; it forwards the pending flag of the
                // conversation list, so sections wait for the first full load.
                return service.getConversations().isPending();
            }

            @Override
            protected List<Section<ChatItem, Integer>> compute() throws TaskException {
                final List<Section<ChatItem, Integer>> sections = new ArrayList<>();

                // While conversations are still loading this returns an empty section list rather
                // than throwing.
                if (!service.getConversations().isPending()) {
                    final Section<ChatItem, Integer> activeSection = new Section<>(0);
                    final Section<ChatItem, Integer> inactiveSection = new Section<>(1);

                    final List<Conversation> conversations = (List<Conversation>) service.getConversations().get();
                    for (int i = 0; i < conversations.size(); ++i) {
                        final Conversation conv = conversations.get(i);

                        // Keeps only channel conversations of this activity's channel. channelUri
                        // is dereferenced here, so every conversation flagged isChannel must carry
                        // one.
                        if (conv.isChannel && conv.channelUri.equals(getChannelUri())) {
                            String firstParticipant = null;
                            if (conv.participants != null && conv.participants.size() > 0) {
                                firstParticipant = conv.participants.get(0);
                            }

                            boolean typing = false;
                            if (firstParticipant != null) {
                                // The typing-state key joins participant and conversation URI with
                                // a pipe, e.g. participant "p1" and conversation "c1" give
                                // "p1|c1". Only TriState.YES counts as typing; NO and MAYBE both
                                // show the last message instead.
                                typing = (service.getTypingState(firstParticipant + "|" + conv.uri) == TriState.YES);
                            }

                            final Channel c = service.getChannel(conv.channelUri);
                            final ChatItem item = new ChatItem(conv, c, typing);
                            // ChannelUtils.isInactive alone decides the section, so each matching
                            // conversation lands in exactly one of the two.
                            if (!ChannelUtils.isInactive(conv)) {
                                activeSection.items.add(item);
                            } else {
                                inactiveSection.items.add(item);
                            }
                        }
                    }

                    if (activeSection.items.isEmpty() && inactiveSection.items.isEmpty()) {
                        // The empty view is installed only once; later empty results find it
                        // already set and skip this block. Once sections become non-empty the grid
                        // itself hides the empty view.
                        if (chatsList.getEmptyView() == null) {
                            // no active nor inactive conversations, show channel empty chats view
                            emptyLayout.setVisibility(View.VISIBLE);
                            chatsList.setEmptyView(emptyLayout);
                        }
                    } else {
                        // Only non-empty sections are returned, so the grid shows zero, one or two
                        // headers and never a header with no rows under it.
                        if (!activeSection.items.isEmpty()) {
                            sections.add(activeSection);
                        }
                        if (!inactiveSection.items.isEmpty()) {
                            sections.add(inactiveSection);
                        }
                    }
                }

                return sections;
            }
        };

        adapter = new StickyGridAdapter<ChatItem, String, Integer>(this, loader, HandlerExecutor.getInstance()) {


            @Override
            public String getItemKey(final ChatItem item) {
                return item.getKey();
            }

            @Override
            public void bindHeaderView(final View view, final Integer section) throws TaskException {
                final ListHeaderView header = (ListHeaderView) view;
                // Section key 0 gives the "active" title; any other key, in practice 1, gives the
                // "inactive" one.
                final int leftTitleId = section.intValue() == 0 ? R.string.channel_chat_header_active : R.string.channel_chat_header_inactive;
                final String leftTitle = getResources().getString(leftTitleId);
                header.setLeftLabel(leftTitle);
                // The right-hand label is the number of rows currently in that section.
                header.setRightLabel(getSectionCount(section));

                header.findViewById(R.id.list_header_content);
                getResources().getColor(R.color.my_channels_sticky_header_background);
            }

            @Override
            public void bindItemView(final View view, final ChatItem item) throws TaskException {

                final ChatViewHolder holder = (ChatViewHolder) view.getTag();
                final Conversation conversation = item.conversation;

                // The last message is looked up by the last path segment of the conversation URI
                // plus lastMessageId. Its sender only supplies the title when the conversation has
                // no participants.
                final Message2 lastMessage = service.getMessage(MessageFormatter.lastPathSegment(conversation.uri), conversation.lastMessageId);
                final Contact2 sender = service.getContact(lastMessage.senderUri);
                // The first participant supplies the avatar and the title. As in compute, a null
                // participants list is treated as empty.
                if (conversation.participants != null && conversation.participants.size() > 0) {
                    final Contact2 friend = service.getContact(conversation.participants.get(0));
                    holder.avatar.setContent(friend);
                    holder.titleView.setText(friend.displayName);
                } else {
                    // Can this still happen? Are conversations without participants deleted automatically?
                    holder.avatar.setContent(R.drawable.default_avatar);
                    holder.titleView.setText(sender.displayName);
                }

                // Message line precedence: typing indicator, then participant-left messages
                // rendered as HTML, then the normal formatted text. A draft set just below
                // overrides all three.
                if (item.isTyping) {
                    holder.messageView.setText(getResources().getString(R.string.conversation_is_writing_a_message));
                } else if (lastMessage.type == Message2.MessageType.ChannelParticipantLeft) {
                    holder.messageView.setHtmlText(MessageFormatter.buildMessageSpanned(ChannelChatListActivity.this, service, lastMessage));
                } else {
                    holder.messageView.setText(MessageFormatter.buildMessageSpanned(ChannelChatListActivity.this, service, lastMessage));
                }

                // optString returns an empty string when the draft has no "message" key, so an
                // empty draft keeps the text chosen above. The draft object itself is dereferenced
                // and must not be null.
                String messageText = conversation.draft.optString("message");
                if (!TextUtils.isEmpty(messageText)) {
                    holder.messageView.setText(messageText);
                }

                Drawable messageStateIcon;
                boolean isIncoming = lastMessage.incoming;
                // Incoming: a pending draft shows the draft icon, otherwise Read shows readIcon
                // and any other state unreadIcon. The title is bold for every state except Read.
                if (isIncoming) {
                    boolean isRead = lastMessage.deliveryState == Message2.DeliveryState.Read;
                    messageStateIcon = TextUtils.isEmpty(messageText) ? (isRead ? readIcon : unreadIcon) : draftIcon;
                    if (lastMessage.deliveryState != Message2.DeliveryState.Read) {
                        holder.titleView.setTypeface(null, Typeface.BOLD);
                    } else {
                        holder.titleView.setTypeface(null, Typeface.NORMAL);
                    }
                } else {
                    // Outgoing: a draft wins first, then the delivery state maps to its icon; a
                    // state matched by none of the branches falls through to availableIcon. For
                    // example Delivered with no draft gives deliveredIcon.
                    messageStateIcon = !TextUtils.isEmpty(messageText) ? draftIcon :
                            (lastMessage.deliveryState == Message2.DeliveryState.Sending ? sendingIcon :
                                    (lastMessage.deliveryState == Message2.DeliveryState.Sent ? sentIcon :
                                            (lastMessage.deliveryState == Message2.DeliveryState.Read ? readReceiptIcon :
                                                    (lastMessage.deliveryState == Message2.DeliveryState.Delivered ? deliveredIcon :
                                                            (lastMessage.deliveryState == Message2.DeliveryState.Failed ? failedIcon :
                                                                    (lastMessage.deliveryState == Message2.DeliveryState.Pending ? pendingIcon : availableIcon))))));
                }

                // The state icon is drawn at the start edge of the message line; the other three
                // edges are cleared.
                holder.messageView.setCompoundDrawablesWithIntrinsicBounds(messageStateIcon, null, null, null);

                // A zero or negative timestamp clears the date so a recycled row does not keep the
                // previous conversation's time.
                if (lastMessage.timestamp > 0) {
                    holder.dateView.setText(TimeFormatter.format(ChannelChatListActivity.this, lastMessage.timestamp));
                } else {
                    holder.dateView.setText("");
                }
            }

            @Override
            public View newItemView(final ViewGroup parent, final int viewType) {
                // Inflated against the parent but not attached, so the grid receives correct
                // layout params and attaches the row itself.
                final View convertView = LayoutInflater.from(ChannelChatListActivity.this)
                        .inflate(R.layout.list_item_channel_chat, parent, false);

                final ChatViewHolder newHolder = new ChatViewHolder();
                newHolder.avatar = (MultiAvatarView) convertView.findViewById(R.id.chat_photo);
                newHolder.titleView = (InlineImageTextView) convertView.findViewById(R.id.chat_title);
                newHolder.messageView = (InlineImageTextView) convertView.findViewById(R.id.chat_message);
                newHolder.dateView = (TextView) convertView.findViewById(R.id.chat_date);
                // bindItemView reads this holder back from the tag, so every row it binds must
                // have been created here.
                convertView.setTag(newHolder);

                return convertView;
            }

            @Override
            public View newHeaderView() {
                return new ListHeaderView(ChannelChatListActivity.this);
            }

            // Caches the four child views of a row so bindItemView avoids a findViewById per bind.
            final class ChatViewHolder {
                MultiAvatarView avatar;
                InlineImageTextView titleView;  // chat with
                InlineImageTextView messageView;  // last message
                TextView dateView;  // last message time
            }
        };

        // A single column with no spacing makes the sticky-header grid behave like a plain list.
        chatsList.setNumColumns(1);
        chatsList.setHorizontalSpacing(0);
        chatsList.setVerticalSpacing(0);
        chatsList.setAdapter(adapter);

        // This activity serves as both context and ActionCallback, so selection events come back
        // to onItemClicked, populateMenu and onMenuItemClicked.
        selectionHelper = new ContextualMenuHandler<>(this, this, chatsList, R.id.channels_main_toolbar);

        emptyLayout.findViewById(R.id.enable_channel_chat_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                try {
                    final JSONObject channelObj = new JSONObject();
                    channelObj.put("chatEnabled", true);
                    channelObj.put("uri", getChannelUri());

                    final List<JSONObject> updatedChannel = new LinkedList<>();
                    updatedChannel.add(channelObj);

                    service.send(DataStore.AppRequestFactory.listChange(updatedChannel, "channel"));
                } catch (JSONException e) {
                    AppLogger.logError(e);
                }
            }
        });
    }

    @Override
    public void onItemClicked(Object itemPayload) {
        final ChatItem item = (ChatItem) itemPayload;
        if (item != null && !item.isHeader) {
            final Intent intent = new Intent(this, ConversationActivity.class);
            intent.putExtra("conversation_uri", item.conversation.uri);
            startActivity(intent);

            AppLogger.logPerformance("open", "Conversation");
            overridePendingTransition(R.anim.fade_and_scale_in, R.anim.fade_out);
        }
    }

    @Override
    public String itemKey(final Object item) {
        return null;
    }


    @Override
    public void onResume() {
        toolbar.observer.start();
        adapter.resume();
        emptyStateUpdater.start();
        super.onResume();
    }

    @Override
    public void onPause() {
        // Ending the action mode first keeps a selection from surviving into the paused state.
        if (selectionHelper != null) {
            selectionHelper.finishActionMode();
        }
        toolbar.observer.stop();
        adapter.pause();
        emptyStateUpdater.stop();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // The selection helper is released only after super.onDestroy has run.
        super.onDestroy();
        selectionHelper.release();
    }

    /**
     * Updates the empty layout only when the channel is known to exist. If chat is disabled, it
     * shows the enable button and the "turned off" label and icon; otherwise it hides the button
     * and shows the "no chats" label and icon. MAYBE or NO leaves the layout untouched.
     */
    private final BackgroundTask emptyStateUpdater = new BackgroundTask((byte) 0) {
        @Override
        protected final void run() throws TaskException {
            Channel c = service.getChannel(getChannelUri());
            if (c.exists == TriState.YES) {
                if (!ChannelUtils.isChatEnabled(c.chatSettings)) {
                    final View enableButton = emptyLayout.findViewById(R.id.enable_channel_chat_button);
                    enableButton.setVisibility(View.VISIBLE);
                    TextView state = (TextView) emptyLayout.findViewById(R.id.chats_empty_label);
                    state.setText(R.string.channel_chat_turned_off);
                    ImageView chatIcon = (ImageView) emptyLayout.findViewById(R.id.chats_empty_icon);
                    chatIcon.setImageResource(R.drawable.ca_chat_disabled);
                } else {
                    emptyLayout.findViewById(R.id.enable_channel_chat_button).setVisibility(View.GONE);
                    ((TextView) emptyLayout.findViewById(R.id.chats_empty_label)).setText(R.string.channel_chats_status_no_chats);
                    ((ImageView) emptyLayout.findViewById(R.id.chats_empty_icon)).setImageResource(R.drawable.no_chats_guy);
                }
            }
        }
    };

    @Override
    public boolean onMenuItemClicked(final MenuItem menuItem, final ArrayList list) {

        boolean handled = false;

        if (!list.isEmpty() && list.size() > 0) {
            int menuItemId = menuItem.getItemId();

            if (menuItemId == R.id.contextual_delete) {
                if (list != null && !list.isEmpty()) {
                    new ConfirmationDialog(ChannelChatListActivity.this, false, false, false, false, false, false, new ConfirmationDialog.Callback() {
                        @Override
                        public void onConfirm(final boolean disableEmail, final boolean disableSms, final boolean disableFavorite) {

                            for (final ChatItem item : (ArrayList<ChatItem>) list) {
                                try {
                                    final ArrayList<JSONObject> payload = Lists.newArrayList(new JSONObject().put("conversationUri", item.conversation.uri));
                                    service.send(DataStore.AppRequestFactory.listRemove(payload, "conversation"));
                                } catch (JSONException e) {
                                    AppLogger.logError(e);
                                }
                            }

                        }
                    }).show();
                }
                handled = true;
            }
        }
        return handled;
    }

    @Override
    public void populateMenu(final ActionMode mode, final Menu menu, final ArrayList items) {
        final int count = items.size();
        if (!items.isEmpty() && count > 0) {

            Integer[] menuIds = {R.menu.delete_menu};
            selectionHelper.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);

            // With several rows selected, the title is the count formatted for the current locale,
            // e.g. 1234 becomes "1,234" in an English locale.
            if (count != 1) {
                ContextualMenuHandler.inflateMenu(menuIds, mode, menu);
                NumberFormat instance = NumberFormat.getNumberInstance();
                selectionHelper.setHeaderTitle(instance.format(count));
            } else {
                final ChatItem chat = (ChatItem) items.get(0);

                // A single selection gets the contact's name as title and the delete menu only
                // when it is a conversation row with exactly one participant. Otherwise no menu is
                // inflated.
                if (!chat.isHeader) {
                    List<String> participants = chat.conversation.participants;
                    if (participants.size() == 1) {
                        Contact2 c = Alaska.getMainModel().getContact(participants.get(0));
                        String title = MessageFormatter.rawDisplayName(c);
                        selectionHelper.setHeaderTitle(title);
                        ContextualMenuHandler.inflateMenu(menuIds, mode, menu);
                    }
                }
            }
        }
    }
}
