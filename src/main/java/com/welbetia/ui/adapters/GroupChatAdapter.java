/*
 * Feeds a RecyclerView with the messages of one group conversation, held in an
 * ObservableMessageList whose keys combine the conversation id's last path segment with each
 * message id. The constructor attaches a change listener to that list, starts a background task
 * that sets the list's id range from the conversation record, and reads the flag that picks
 * between two sets of grouping rules and row holders. For each row, getItemViewType maps the
 * message to a ViewType ordinal and createItem turns that ordinal back into a holder. getItem
 * wraps the message in a DecoratedMessage whose grouping flags depend on the nearest visible
 * neighbours. The listener turns list changes into adapter notifications, widens them to
 * neighbouring rows whose grouping may shift, and scrolls to the end under set conditions.
 */
package com.welbetia.ui.adapters;

import android.app.Activity;
import android.graphics.Bitmap;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppLogger;
import com.welbetia.model.DataStore;
import com.welbetia.model.query.ApiQuery;
import com.welbetia.model.api.cache.ApiObjectCache;
import com.welbetia.model.api.lists.ListChangeListener;
import com.welbetia.model.api.lists.ObservableMessageList;
import com.welbetia.conversation.format.MessageFormatter;
import com.welbetia.messages.validation.SafeValidator;
import com.welbetia.messages.viewholders.group.GroupAssetImageHolder;
import com.welbetia.messages.viewholders.group.GroupEventViewHolder;
import com.welbetia.messages.viewholders.group.GroupListCommentViewHolder;
import com.welbetia.messages.viewholders.group.GroupListItemViewHolder;
import com.welbetia.messages.viewholders.group.GroupLogHolder;
import com.welbetia.messages.viewholders.group.GroupPictureUpdateViewHolder;
import com.welbetia.messages.viewholders.group.GroupStickerViewHolder;
import com.welbetia.messages.viewholders.group.GroupTextViewHolder;
import com.welbetia.messages.viewholders.group.GroupTextViewHolder2;
import com.welbetia.messages.viewholders.group.GroupUpdateViewHolder;
import com.welbetia.messages.viewholders.group.NewGroupPictureHolder;
import com.welbetia.messages.viewholders.group.VideoChatViewHolder;
import com.welbetia.calendar.ContactStore;
import com.welbetia.calendar.ContactRecord;
import com.welbetia.model.Message2;
import com.welbetia.models.ChatMessage;
import com.welbetia.async.BackgroundTask;
import com.welbetia.async.Result;
import com.welbetia.async.TaskException;
import com.welbetia.ui.activities.ChatActivityConfig;
import com.welbetia.ui.messages.BubbleStyle;
import com.welbetia.ui.messages.DecoratedMessage;
import com.welbetia.ui.messages.GroupPictureHolder;
import com.welbetia.ui.messages.IncomingVideoHolder;
import com.welbetia.ui.messages.MessageActionListener;
import com.welbetia.ui.messages.OutgoingVideoHolder;
import com.welbetia.ui.messages.QuoteMessageHolder;
import com.welbetia.ui.messages.SpacerViewAdapter;
import com.welbetia.ui.messages.StickerHolder;
import com.welbetia.ui.messages.SystemMessageHolder;
import com.welbetia.ui.messages.SystemMessageHolder2;
import com.welbetia.ui.messages.TextHolder;
import com.welbetia.ui.messages.TextMessageHolder;
import com.welbetia.ui.views.BbmBubbleListView;
import com.welbetia.util.ChatLogUtils;
import com.welbetia.util.TriState;
import com.welbetia.util.cache.BitmapCacheFactory;
import com.welbetia.util.image.ImageCache;
import com.welbetia.util.image.ImageLoader;

import java.util.Arrays;
import java.util.List;

/**
 * The rows come from the messages list alone. Each row is rebuilt on request from the message and
 * its neighbours, so nothing per row is stored here.
 */
public final class GroupChatAdapter extends BaseListAdapter {
    /**
     * In new-bubble mode, a message of either of these content types never groups with its
     * neighbours, whoever sent it.
     */
    private final List<Message2.ContentType> standaloneTypes;
    /**
     * In new-bubble mode, a message whose view type is in this list is never grouped. These are
     * the member, calendar and list change log lines.
     */
    private final List<ViewType> groupedViewTypes;
    public final Activity activity;
    final ObservableMessageList<Message2> messages;
    private final ChatActivityConfig chatHelper;
    private final String contactName;
    /**
     * Taken from the list view once in the constructor, then handed to every DecoratedMessage that
     * getMessageViewModel builds.
     */
    private Result<Float> scaleFactor;
    /**
     * Gets a config with a memory fraction of 0.25 in the constructor. Update, video,
     * picture-update, list, calendar and asset-image holders use it.
     */
    public ImageLoader mediaLoader;
    /**
     * Built by ChatLogUtils. Text, photo, quote and new-style sticker holders use it, and
     * old-style update rows use it as their second loader.
     */
    public ImageLoader thumbnailLoader;
    public android.support.v4.util.LruCache<String, Bitmap> bitmapCache;
    /**
     * Within this class, only the asset-image branch of createItem reads this. Changing it
     * therefore affects only holders created after the change.
     */
    private BubbleStyle bubbleStyle;
    private final ListChangeListener listChangeListener;
    /**
     * Passed to the video holders when createItem builds them. Set it before rows are created, or
     * those holders keep the earlier value.
     */
    public MessageActionListener listener;
    /**
     * Set to null in the constructor. Old-style sticker holders receive whatever value this field
     * has when createItem builds them.
     */
    public StickerHolder.StickerClickListener rowListener;
    /**
     * The list the adapter fills (the screen drops it when it goes away), and whether new rows
     * scroll it to the end.
     */
    public RecyclerView listView;
    /**
     * The same view object as listView. The change listener reads its layout manager and scrolls
     * it.
     */
    RecyclerView recyclerView;
    /**
     * Starts as true. Even then, a change only smooth-scrolls when the last visible row sat
     * directly above the first changed position.
     */
    boolean autoScroll;
    /**
     * Loads the conversation record through the contact store and, when its history state is YES,
     * sets the id window of messages.
     */
    public final BackgroundTask refreshTask;
    /**
     * Read by refreshTask to look up the group conversation. Its last path segment is also the
     * prefix of every message key.
     */
    final String conversationId;
    /**
     * Read once in the constructor. It picks both the grouping rules and the holder classes, so
     * viewTypeOf and createItem always agree for the life of the adapter.
     */
    private boolean newBubbleEnabled;

    /**
     * Builds a new DecoratedMessage on every call rather than returning a stored one.
     */
    @Override
    public final Object getItem(int position) {
        return this.getMessageViewModel(position);
    }

    public GroupChatAdapter(Activity activity, BbmBubbleListView listView, String conversationId, String contactName, SafeValidator featureRouter) {
        super(activity, listView);
        this.listView = listView;
        this.recyclerView = listView;
        this.standaloneTypes = Arrays.asList(Message2.ContentType.Sticker, Message2.ContentType.System);
        this.groupedViewTypes = Arrays.asList(ViewType.ITEM_VIEW_TYPE_UPDATES_TEXT_MESSAGE);
        this.bubbleStyle = new BubbleStyle.DefaultBubbleStyle();
        this.listChangeListener = new ListChangeListener() {
            // Index of the nearest earlier message that is neither deleted nor recalled, or -1.
            private int findPreviousVisibleIndex(int itemIndex) {
                for (int index = itemIndex - 1; index >= 0; index--) {
                    Message2.ChatItemType chatItemType = GroupChatAdapter.this.messages.get(index).chatItemType;
                    if (chatItemType != Message2.ChatItemType.Deleted && chatItemType != Message2.ChatItemType.Recalled) {
                        return index;
                    }
                }
                return -1;
            }

            @Override
            public final void onItemsInserted(int fromPosition, int count) {
                // Inserting after an incoming message that closed a group can change how the nearest
                // visible row above the insert groups, so that row is rebound as well as the new ones.
                if (fromPosition > 0) {
                    int previousIndex = findPreviousVisibleIndex(fromPosition);
                    if (previousIndex != -1) {
                        DecoratedMessage previous = GroupChatAdapter.this.getMessageViewModel(previousIndex);
                        if (previous.message.incoming && previous.isGroupEnd) {
                            GroupChatAdapter.this.notifyItemChanged(previousIndex);
                        }
                    }
                }
                GroupChatAdapter.this.notifyItemRangeInserted(fromPosition, count);
                // Example: 50 rows were shown and one is inserted at 50. If the last visible row
                // is 49 and autoScroll is on, the list smooth-scrolls to 50.
                int itemCount = GroupChatAdapter.this.getItemCount();
                try {
                    int lastPosition = itemCount - 1;
                    RecyclerView.LayoutManager layoutManager = GroupChatAdapter.this.recyclerView.getLayoutManager();
                    if (GroupChatAdapter.this.autoScroll && (layoutManager instanceof LinearLayoutManager) && ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition() == fromPosition - 1) {
                        GroupChatAdapter.this.recyclerView.smoothScrollToPosition(lastPosition);
                    } else if (fromPosition + count == GroupChatAdapter.this.getItemCount()) {
                        for (int position = fromPosition; position < fromPosition + count; position++) {
                            if (GroupChatAdapter.this.messages.get(position).syncState == TriState.YES && !GroupChatAdapter.this.messages.get(position).incoming) {
                                GroupChatAdapter.this.recyclerView.scrollToPosition(lastPosition);
                                // Returning here also skips the debug log below.
                                return;
                            }
                        }
                    }
                } catch (Exception e) {
                    // scrolling failures are ignored
                }
                AppLogger.logDebug("onItemsInserted(fromPosition " + fromPosition + ", itemCount " + count + ")");
            }

            @Override
            public final void onItemsRemoved(int fromPosition, int count) {
                GroupChatAdapter.this.notifyItemRangeRemoved(fromPosition, count);
                AppLogger.logDebug("onItemsRemoved(fromPosition " + fromPosition + ", itemCount " + count + ")");
            }

            @Override
            public final void onItemsChanged(int fromPosition, int count) {
                // The notified range grows to take in the nearest visible rows on either side,
                // because their grouping flags depend on the changed row.
                int changedCount = 1;
                int startPosition;
                if (fromPosition > 0) {
                    startPosition = findPreviousVisibleIndex(fromPosition);
                    if (startPosition == -1) {
                        startPosition = fromPosition;
                    }
                    // Example: row 10 changes, rows 8 and 9 are deleted, and row 7 is visible.
                    // Then start is 7 and the count so far is 4.
                    changedCount = (fromPosition + 1) - startPosition;
                } else {
                    startPosition = fromPosition;
                }
                // If the changed row is not the last one, the count is recomputed so that it
                // reaches the next visible row. Continuing the example with row 11 visible gives
                // 11 - 7 + 1 = 5, which covers rows 7 to 11.
                if (fromPosition + 1 < GroupChatAdapter.this.getItemCount()) {
                    int nextVisibleIndex = -1;
                    for (int index = fromPosition + 1; index < GroupChatAdapter.this.messages.size; index++) {
                        Message2.ChatItemType chatItemType = GroupChatAdapter.this.messages.get(index).chatItemType;
                        if (chatItemType != Message2.ChatItemType.Deleted && chatItemType != Message2.ChatItemType.Recalled) {
                            nextVisibleIndex = index;
                            break;
                        }
                    }
                    // When every later message is deleted or recalled, the end stays at this row.
                    if (nextVisibleIndex == -1) {
                        nextVisibleIndex = fromPosition;
                    }
                    changedCount = (nextVisibleIndex - startPosition) + 1;
                }
                GroupChatAdapter.this.notifyItemRangeChanged(startPosition, changedCount);
                // The log shows the widened start and count, not the values the list reported.
                AppLogger.logDebug("onItemsChanged(fromPosition " + startPosition + ", itemCount " + changedCount + ")");
                int lastPosition = GroupChatAdapter.this.getItemCount() - 1;
                RecyclerView.LayoutManager layoutManager = GroupChatAdapter.this.recyclerView.getLayoutManager();
                // The same scroll rules as for inserts, applied to the single row at fromPosition.
                // Unlike the insert path, no try/catch guards them.
                if (GroupChatAdapter.this.autoScroll && (layoutManager instanceof LinearLayoutManager) && ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition() == fromPosition - 1) {
                    GroupChatAdapter.this.recyclerView.smoothScrollToPosition(lastPosition);
                } else if (fromPosition + 1 == GroupChatAdapter.this.getItemCount()) {
                    for (int position = fromPosition; position < fromPosition + 1; position++) {
                        if (GroupChatAdapter.this.messages.get(position).syncState == TriState.YES && !GroupChatAdapter.this.messages.get(position).incoming) {
                            GroupChatAdapter.this.recyclerView.scrollToPosition(lastPosition);
                            return;
                        }
                    }
                }
            }

            @Override
            public final void onDataSetChanged() {
                // A full reset jumps straight to the last row without animation, and only when the
                // list has rows.
                GroupChatAdapter.this.notifyDataSetChanged();
                if (GroupChatAdapter.this.getItemCount() > 0) {
                    GroupChatAdapter.this.recyclerView.scrollToPosition(GroupChatAdapter.this.getItemCount() - 1);
                }
                AppLogger.logDebug("onDataSetChanged()");
            }
        };
        this.rowListener = null;
        this.refreshTask = new BackgroundTask((byte) 0) {
            @Override
            protected final void run() throws TaskException {
                ContactStore apiModel = Alaska.getBbidModel();
                ContactRecord contactRecord = apiModel.getGroupConversation(GroupChatAdapter.this.conversationId);
                if (contactRecord.historyState == TriState.YES) {
                    // contactRecord.id is parsed as the newest message id, and Long.parseLong
                    // throws if it is not a decimal number. Example: id "120" with count 20 gives
                    // setRange(101, 20), the ids 101 to 120.
                    long parseLong = Long.parseLong(contactRecord.id);
                    int count = (int) contactRecord.count;
                    GroupChatAdapter.this.messages.setRange((parseLong - count) + 1L, count);
                }
            }
        };
        this.activity = activity;
        this.contactName = contactName;
        this.conversationId = conversationId;
        this.chatHelper = Alaska.getAppModels().getChatActivityConfig();
        // Stored in a final local so the anonymous list below can build its keys from it.
        final String lastPathSegment = MessageFormatter.lastPathSegment(conversationId);
        ContactStore apiModel = Alaska.getBbidModel();
        // Backed by the cache of the "groupChat" collection. buildKey turns a numeric id into the
        // store key for this conversation.
        this.messages = new ObservableMessageList<Message2>((ApiObjectCache) apiModel.getCollection(new ApiQuery("groupChat"), Message2.class).getCache()) {
            @Override
            public final String buildKey(long id) {
                return DataStore.messageKey(lastPathSegment, id);
            }
        };
        // The listener is attached before the task starts, so changes the list reports while the
        // range is being set reach the adapter.
        this.messages.addListener(this.listChangeListener);
        this.refreshTask.start();
        this.mediaLoader = new ImageLoader(this.activity, -1);
        this.thumbnailLoader = ChatLogUtils.createImageLoader(this.activity);
        ImageCache.ImageLoaderConfig imageLoaderConfig = new ImageCache.ImageLoaderConfig();
        imageLoaderConfig.setMemoryFraction(0.25f);
        this.mediaLoader.setConfig(imageLoaderConfig);
        this.scaleFactor = listView.getScaleFactor();
        this.autoScroll = true;
        this.bitmapCache = BitmapCacheFactory.create(this.context);
        this.newBubbleEnabled = featureRouter.check("chat_new_bubble_enabled");
    }

    /**
     * A null argument falls back to the default style, so bubbleStyle is never null.
     */
    public final void setBubbleStyle(BubbleStyle bubbleStyle2) {
        if (bubbleStyle2 == null) {
            bubbleStyle2 = new BubbleStyle.DefaultBubbleStyle();
        }
        this.bubbleStyle = bubbleStyle2;
    }

    /**
     * Decides whether two messages share one bubble group. getMessageViewModel calls it with the
     * row's message first and a neighbour second.
     */
    private boolean shouldGroup(Message2 first, Message2 second) {
        boolean grouped = true;
        Message2.ContentType firstType = first.contentType;
        Message2.ContentType secondType = second.contentType;
        // New-bubble mode ignores time and deletion. It splits only on excluded view types,
        // sticker or system content, a sender id that differs ignoring case, or a change of
        // direction.
        if (this.newBubbleEnabled) {
            if (this.groupedViewTypes.contains(viewTypeOf(first)) || this.groupedViewTypes.contains(viewTypeOf(second)) || this.standaloneTypes.contains(first.contentType) || this.standaloneTypes.contains(second.contentType) || !first.senderId.equalsIgnoreCase(second.senderId) || first.incoming != second.incoming) {
                grouped = false;
            }
        } else if (firstType != secondType || isRecalled(first) || isRecalled(second) || first.chatItemType == Message2.ChatItemType.Deleted || second.chatItemType == Message2.ChatItemType.Deleted || firstType != Message2.ContentType.Text || !first.senderId.equalsIgnoreCase(second.senderId) || first.incoming != second.incoming || Math.abs(first.timestamp - second.timestamp) >= 300L) {
            // Old mode groups only text messages of one sender and one direction, neither deleted
            // nor recalled, whose timestamps differ by less than 300. So 100 and 399 group, but
            // 100 and 400 do not.
            grouped = false;
        }
        return grouped;
    }

    private static boolean isRecalled(Message2 message) {
        return message.chatItemType == Message2.ChatItemType.Recalled;
    }

    /**
     * Maps a message to its row kind, using sync state first, then deletion, then content type and
     * direction.
     */
    private ViewType viewTypeOf(Message2 message) {
        ViewType viewType;
        // Checked before deletion, so a message whose sync state is MAYBE shows the unavailable
        // placeholder even when it is marked deleted or recalled.
        if (message.syncState == TriState.MAYBE) {
            viewType = ViewType.ITEM_VIEW_TYPE_DATA_NOT_AVAILABLE;
        } else if (message.chatItemType == Message2.ChatItemType.Deleted || isRecalled(message)) {
            viewType = ViewType.ITEM_VIEW_TYPE_DATA_DELETED;
        } else {
            contentSwitch:
            switch (message.contentType) {
                case Update: {
                    // Update messages are converted on every call, and getItemViewType reaches
                    // this for each bound row.
                    ChatMessage chatMessage = ChatLogUtils.toChatMessage(message);
                    switch (chatMessage.type) {
                        case ListItemNew:
                            viewType = message.incoming ? ViewType.ITEM_VIEW_TYPE_LIST_ITEM_INCOMING : ViewType.ITEM_VIEW_TYPE_LIST_ITEM_OUTGOING;
                            break contentSwitch;
                        case MemberJoin:
                        case MemberLeft:
                        case CalendarEventChange:
                        case ListItemChange:
                        case ListItemCompleted:
                        case ListItemDeleted:
                            viewType = ViewType.ITEM_VIEW_TYPE_UPDATES_TEXT_MESSAGE;
                            break contentSwitch;
                        case PicturePost:
                            viewType = message.incoming ? ViewType.ITEM_VIEW_TYPE_PHOTO_INCOMING : ViewType.ITEM_VIEW_TYPE_PHOTO_OUTGOING;
                            break contentSwitch;
                        case CalendarEventNew:
                            viewType = message.incoming ? ViewType.ITEM_VIEW_TYPE_CALENDAR_INCOMING : ViewType.ITEM_VIEW_TYPE_CALENDAR_OUTGOING;
                            break contentSwitch;
                        case ListCommentPost:
                            // With the flag off, this case and the two below all fall through to
                            // the plain break and end up as generic update rows.
                            if (this.newBubbleEnabled) {
                                viewType = message.incoming ? ViewType.ITEM_VIEW_TYPE_LIST_COMMENT_INCOMING : ViewType.ITEM_VIEW_TYPE_LIST_COMMENT_OUTGOING;
                                break contentSwitch;
                            }
                            // falls through
                        case PictureLike:
                            if (this.newBubbleEnabled) {
                                viewType = message.incoming ? ViewType.ITEM_VIEW_TYPE_PICTURE_LIKE_INCOMING : ViewType.ITEM_VIEW_TYPE_PICTURE_LIKE_OUTGOING;
                                break contentSwitch;
                            }
                            // falls through
                        case PictureCommentPost:
                            if (this.newBubbleEnabled) {
                                viewType = message.incoming ? ViewType.ITEM_VIEW_TYPE_PICTURE_COMMENT_POST_INCOMING : ViewType.ITEM_VIEW_TYPE_PICTURE_COMMENT_POST_OUTGOING;
                                break contentSwitch;
                            }
                            break;
                        default:
                            break;
                    }
                    // Reached by the default case, by the flag-off comment and like cases, and by
                    // update types not listed. The labeled breaks above skip it.
                    viewType = message.incoming ? ViewType.ITEM_VIEW_TYPE_UPDATES_INCOMING : ViewType.ITEM_VIEW_TYPE_UPDATES_OUTGOING;
                    break;
                }
                case Sticker:
                    if (message.incoming) {
                        viewType = ViewType.ITEM_VIEW_TYPE_STICKER_INCOMING;
                        break;
                    } else {
                        viewType = ViewType.ITEM_VIEW_TYPE_STICKER_OUTGOING;
                        break;
                    }
                case Photo:
                    if (message.incoming) {
                        viewType = ViewType.ITEM_VIEW_TYPE_PHOTO_INCOMING;
                        break;
                    } else {
                        viewType = ViewType.ITEM_VIEW_TYPE_PHOTO_OUTGOING;
                        break;
                    }
                case Quote:
                    if (message.incoming) {
                        viewType = ViewType.ITEM_VIEW_TYPE_QUOTE_INCOMING;
                        break;
                    } else {
                        viewType = ViewType.ITEM_VIEW_TYPE_QUOTE_OUTGOING;
                        break;
                    }
                case System:
                    // System rows have no incoming or outgoing variant.
                    viewType = ViewType.ITEM_VIEW_TYPE_SYSTEM_MESSAGE;
                    break;
                case Video:
                    if (message.incoming) {
                        viewType = ViewType.ITEM_VIEW_TYPE_VIDEO_INCOMING;
                        break;
                    } else {
                        viewType = ViewType.ITEM_VIEW_TYPE_VIDEO_OUTGOING;
                        break;
                    }
                case AssetImage:
                    if (message.incoming) {
                        viewType = ViewType.ITEM_VIEW_TYPE_ASSET_IMAGE_INCOMING;
                        break;
                    } else {
                        viewType = ViewType.ITEM_VIEW_TYPE_ASSET_IMAGE_OUTGOING;
                        break;
                    }
                // Text and any content type not listed above become plain text rows.
                default:
                    if (message.incoming) {
                        viewType = ViewType.ITEM_VIEW_TYPE_TEXT_INCOMING;
                        break;
                    } else {
                        viewType = ViewType.ITEM_VIEW_TYPE_TEXT_OUTGOING;
                        break;
                    }
            }
        }
        return viewType;
    }

    /**
     * Finds the nearest visible message before and after row i, skipping deleted and recalled
     * ones, and records whether the row groups with each of them.
     */
    public final DecoratedMessage getMessageViewModel(int i) {
        Message2 message = this.messages.get(i);
        boolean shouldGroup = false;
        if (i > 0) {
            Message2 previous = null;
            for (int index = i - 1; index >= 0; index--) {
                Message2 candidate = this.messages.get(index);
                if (candidate.chatItemType != Message2.ChatItemType.Deleted && candidate.chatItemType != Message2.ChatItemType.Recalled) {
                    previous = candidate;
                    break;
                }
            }
            if (previous != null) {
                shouldGroup = shouldGroup(message, previous);
            }
        }
        boolean groupedWithNext = false;
        // The last row has no next neighbour, so groupedWithNext stays false for it.
        if (i < this.messages.size - 1) {
            Message2 next = null;
            for (int index = i + 1; index < this.messages.size; index++) {
                Message2 candidate = this.messages.get(index);
                if (candidate.chatItemType != Message2.ChatItemType.Deleted && candidate.chatItemType != Message2.ChatItemType.Recalled) {
                    next = candidate;
                    break;
                }
            }
            // A following message only counts when its sync state is YES, so a row is not joined
            // to a message that is still loading.
            if (next != null && next.syncState == TriState.YES) {
                groupedWithNext = shouldGroup(message, next);
            }
        }
        ChatActivityConfig.BubbleSide bubbleSide;
        if (message.incoming) {
            // Incoming bubbles get their side from the chat config for each sender. Outgoing ones
            // always use the OUTGOING side.
            bubbleSide = this.chatHelper.styleFor(message.senderId);
        } else {
            bubbleSide = ChatActivityConfig.BubbleSide.OUTGOING;
        }
        return new DecoratedMessage(message, shouldGroup, groupedWithNext, this.contactName, bubbleSide, this.scaleFactor);
    }

    /**
     * Ids come from the list window. With firstId 101, position 4 gives id 105, so an id follows
     * its message only while the window start stays the same.
     */
    @Override
    public final long getItemId(int i) {
        return this.messages.firstId + i;
    }

    @Override
    public final int getItemCount() {
        return this.messages.size;
    }

    /**
     * The argument is a ViewType ordinal from getItemViewType. values()[i] throws for any number
     * outside the enum.
     */
    @Override
    public final BindableItem<DecoratedMessage> createItem(int i) {
        BindableItem<DecoratedMessage> bbmTextMessageHolder;
        ViewType viewType = ViewType.values()[i];
        switch (viewType) {
            // Each incoming and outgoing pair shares one holder class, and the boolean passed is
            // true only for the incoming constant.
            case ITEM_VIEW_TYPE_PHOTO_INCOMING:
            case ITEM_VIEW_TYPE_PHOTO_OUTGOING:
                if (this.newBubbleEnabled) {
                    bbmTextMessageHolder = new NewGroupPictureHolder(this.activity, viewType == ViewType.ITEM_VIEW_TYPE_PHOTO_INCOMING, this.thumbnailLoader);
                    break;
                } else {
                    bbmTextMessageHolder = new GroupPictureHolder(this.activity, viewType == ViewType.ITEM_VIEW_TYPE_PHOTO_INCOMING, this.thumbnailLoader);
                    break;
                }
            case ITEM_VIEW_TYPE_TEXT_OUTGOING:
            case ITEM_VIEW_TYPE_TEXT_INCOMING:
                if (this.newBubbleEnabled) {
                    bbmTextMessageHolder = new GroupTextViewHolder(this.activity, viewType == ViewType.ITEM_VIEW_TYPE_TEXT_INCOMING, this.thumbnailLoader);
                    break;
                } else {
                    bbmTextMessageHolder = new TextMessageHolder(viewType == ViewType.ITEM_VIEW_TYPE_TEXT_INCOMING, this.thumbnailLoader);
                    break;
                }
            case ITEM_VIEW_TYPE_DATA_DELETED:
                // Deleted and recalled rows get a spacer built with true. The default branch below
                // uses false.
                bbmTextMessageHolder = new SpacerViewAdapter<>(true);
                break;
            case ITEM_VIEW_TYPE_STICKER_INCOMING:
            case ITEM_VIEW_TYPE_STICKER_OUTGOING:
                if (this.newBubbleEnabled) {
                    Alaska.getInstance();
                    DataStore mainModel = Alaska.getMainModel();
                    bbmTextMessageHolder = new GroupStickerViewHolder(this.activity, viewType == ViewType.ITEM_VIEW_TYPE_STICKER_INCOMING, mainModel, this.thumbnailLoader);
                    break;
                } else {
                    // Gets the current rowListener, which is null unless a caller has assigned
                    // one.
                    bbmTextMessageHolder = new StickerHolder(this.activity, viewType == ViewType.ITEM_VIEW_TYPE_STICKER_INCOMING, this.rowListener);
                    break;
                }
            case ITEM_VIEW_TYPE_QUOTE_INCOMING:
            case ITEM_VIEW_TYPE_QUOTE_OUTGOING:
                if (this.newBubbleEnabled) {
                    bbmTextMessageHolder = new GroupTextViewHolder2(this.activity, viewType == ViewType.ITEM_VIEW_TYPE_QUOTE_INCOMING, this.thumbnailLoader);
                    break;
                } else {
                    bbmTextMessageHolder = new QuoteMessageHolder(viewType == ViewType.ITEM_VIEW_TYPE_QUOTE_INCOMING, this.thumbnailLoader);
                    break;
                }
            case ITEM_VIEW_TYPE_UPDATES_INCOMING:
            case ITEM_VIEW_TYPE_UPDATES_OUTGOING:
                if (this.newBubbleEnabled) {
                    bbmTextMessageHolder = new GroupUpdateViewHolder(this.activity, viewType == ViewType.ITEM_VIEW_TYPE_UPDATES_INCOMING, this.mediaLoader);
                    break;
                } else {
                    bbmTextMessageHolder = new TextHolder(this.context, viewType == ViewType.ITEM_VIEW_TYPE_UPDATES_INCOMING, this.mediaLoader, this.thumbnailLoader);
                    break;
                }
            case ITEM_VIEW_TYPE_SYSTEM_MESSAGE:
                bbmTextMessageHolder = new SystemMessageHolder2(this.activity);
                break;
            case ITEM_VIEW_TYPE_UPDATES_TEXT_MESSAGE:
                if (this.newBubbleEnabled) {
                    bbmTextMessageHolder = new GroupLogHolder(this.activity);
                    break;
                } else {
                    bbmTextMessageHolder = new SystemMessageHolder(this.activity);
                    break;
                }
            case ITEM_VIEW_TYPE_VIDEO_INCOMING:
            case ITEM_VIEW_TYPE_VIDEO_OUTGOING:
                if (this.newBubbleEnabled) {
                    // Receives the listener field as it stands when the holder is created.
                    bbmTextMessageHolder = new VideoChatViewHolder(this.activity, viewType == ViewType.ITEM_VIEW_TYPE_VIDEO_INCOMING, this.mediaLoader, this.listener);
                    break;
                } else if (viewType == ViewType.ITEM_VIEW_TYPE_VIDEO_INCOMING) {
                    bbmTextMessageHolder = new IncomingVideoHolder(this.activity, this.mediaLoader, this.listener);
                    break;
                } else {
                    bbmTextMessageHolder = new OutgoingVideoHolder(this.activity, this.mediaLoader, this.listener);
                    break;
                }
            case ITEM_VIEW_TYPE_PICTURE_COMMENT_POST_INCOMING:
            case ITEM_VIEW_TYPE_PICTURE_COMMENT_POST_OUTGOING:
            case ITEM_VIEW_TYPE_PICTURE_LIKE_INCOMING:
            case ITEM_VIEW_TYPE_PICTURE_LIKE_OUTGOING:
                // viewTypeOf only returns these four types when the flag is on, so this branch has
                // no old-style alternative.
                bbmTextMessageHolder = new GroupPictureUpdateViewHolder(this.activity, viewType == ViewType.ITEM_VIEW_TYPE_PICTURE_COMMENT_POST_INCOMING || viewType == ViewType.ITEM_VIEW_TYPE_PICTURE_LIKE_INCOMING, this.mediaLoader);
                break;
            case ITEM_VIEW_TYPE_LIST_COMMENT_INCOMING:
            case ITEM_VIEW_TYPE_LIST_COMMENT_OUTGOING:
                if (this.newBubbleEnabled) {
                    bbmTextMessageHolder = new GroupListCommentViewHolder(this.activity, viewType == ViewType.ITEM_VIEW_TYPE_LIST_COMMENT_INCOMING, this.mediaLoader);
                    break;
                } else {
                    bbmTextMessageHolder = new TextHolder(this.context, viewType == ViewType.ITEM_VIEW_TYPE_LIST_COMMENT_INCOMING, this.mediaLoader, this.thumbnailLoader);
                    break;
                }
            case ITEM_VIEW_TYPE_CALENDAR_INCOMING:
            case ITEM_VIEW_TYPE_CALENDAR_OUTGOING:
                if (this.newBubbleEnabled) {
                    bbmTextMessageHolder = new GroupEventViewHolder(this.activity, viewType == ViewType.ITEM_VIEW_TYPE_CALENDAR_INCOMING, this.mediaLoader);
                    break;
                } else {
                    bbmTextMessageHolder = new TextHolder(this.context, viewType == ViewType.ITEM_VIEW_TYPE_CALENDAR_INCOMING, this.mediaLoader, this.thumbnailLoader);
                    break;
                }
            case ITEM_VIEW_TYPE_LIST_ITEM_INCOMING:
            case ITEM_VIEW_TYPE_LIST_ITEM_OUTGOING:
                if (this.newBubbleEnabled) {
                    bbmTextMessageHolder = new GroupListItemViewHolder(this.activity, viewType == ViewType.ITEM_VIEW_TYPE_LIST_ITEM_INCOMING, this.mediaLoader);
                    break;
                } else {
                    bbmTextMessageHolder = new TextHolder(this.context, viewType == ViewType.ITEM_VIEW_TYPE_LIST_ITEM_INCOMING, this.mediaLoader, this.thumbnailLoader);
                    break;
                }
            case ITEM_VIEW_TYPE_ASSET_IMAGE_INCOMING:
            case ITEM_VIEW_TYPE_ASSET_IMAGE_OUTGOING:
                ContactStore bbidModel = Alaska.getBbidModel();
                // Passes the current bubbleStyle into the holder. Later calls to setBubbleStyle do
                // not reach holders that already exist.
                bbmTextMessageHolder = new GroupAssetImageHolder(this.activity, bbidModel, viewType == ViewType.ITEM_VIEW_TYPE_ASSET_IMAGE_INCOMING, this.bubbleStyle, this.mediaLoader);
                break;
            default:
                // Used for the DATA_NOT_AVAILABLE placeholder, and for any type without its own
                // case.
                bbmTextMessageHolder = new SpacerViewAdapter<>(false);
                break;
        }
        return bbmTextMessageHolder;
    }

    /**
     * viewTypeOf runs on every call, including the ChatMessage conversion for Update messages.
     */
    @Override
    public final int getItemViewType(int i) {
        // The view type is the ViewType ordinal, which createItem turns back into the enum
        // with values()[i].
        return viewTypeOf(this.messages.get(i)).ordinal();
    }

    /**
     * Constant order defines the integer view types. Both directions go through ordinal within the
     * same build, so getItemViewType and createItem must keep using this enum.
     */
    public enum ViewType {
        /**
         * Inserting or reordering constants shifts every later ordinal. That is harmless within
         * one run only because both getItemViewType and createItem read the same order.
         */
        ITEM_VIEW_TYPE_UPDATES_INCOMING,
        ITEM_VIEW_TYPE_UPDATES_OUTGOING,
        ITEM_VIEW_TYPE_PICTURE_CAPTION_CHANGE_INCOMING,
        ITEM_VIEW_TYPE_PICTURE_CAPTION_CHANGE_OUTGOING,
        ITEM_VIEW_TYPE_PICTURE_COMMENT_POST_INCOMING,
        ITEM_VIEW_TYPE_PICTURE_COMMENT_POST_OUTGOING,
        ITEM_VIEW_TYPE_PICTURE_LIKE_INCOMING,
        ITEM_VIEW_TYPE_PICTURE_LIKE_OUTGOING,
        ITEM_VIEW_TYPE_TEXT_OUTGOING,
        ITEM_VIEW_TYPE_TEXT_INCOMING,
        ITEM_VIEW_TYPE_STICKER_OUTGOING,
        ITEM_VIEW_TYPE_STICKER_INCOMING,
        ITEM_VIEW_TYPE_PHOTO_OUTGOING,
        ITEM_VIEW_TYPE_PHOTO_INCOMING,
        ITEM_VIEW_TYPE_QUOTE_OUTGOING,
        ITEM_VIEW_TYPE_QUOTE_INCOMING,
        ITEM_VIEW_TYPE_UPDATES_TEXT_MESSAGE,
        ITEM_VIEW_TYPE_SYSTEM_MESSAGE,
        /**
         * Returned when a message's sync state is MAYBE. createItem turns it into a spacer through
         * its default branch.
         */
        ITEM_VIEW_TYPE_DATA_NOT_AVAILABLE,
        /**
         * Used for both deleted and recalled messages.
         */
        ITEM_VIEW_TYPE_DATA_DELETED,
        ITEM_VIEW_TYPE_VIDEO_INCOMING,
        ITEM_VIEW_TYPE_VIDEO_OUTGOING,
        ITEM_VIEW_TYPE_LIST_COMMENT_INCOMING,
        ITEM_VIEW_TYPE_LIST_COMMENT_OUTGOING,
        /**
         * Unlike comments and likes, calendar rows are chosen whatever the flag says, and only the
         * holder class differs.
         */
        ITEM_VIEW_TYPE_CALENDAR_INCOMING,
        ITEM_VIEW_TYPE_CALENDAR_OUTGOING,
        ITEM_VIEW_TYPE_LIST_ITEM_INCOMING,
        ITEM_VIEW_TYPE_LIST_ITEM_OUTGOING,
        ITEM_VIEW_TYPE_ASSET_IMAGE_INCOMING,
        ITEM_VIEW_TYPE_ASSET_IMAGE_OUTGOING
    }
}
