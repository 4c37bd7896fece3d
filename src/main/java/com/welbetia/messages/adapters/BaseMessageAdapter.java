/*
 * Supplies a RecyclerView with the rows of one conversation's messages, read through an observable
 * window over the shared message cache. RefreshTask sizes that window from the conversation's last
 * message index and message count. DataObserver turns the window's insert, remove and change
 * events into RecyclerView notifications, widening changed ranges to neighbouring rows and
 * scrolling to the end when the user was already there or sent a message. getViewType maps each
 * message, with its context or file transfer record, to the row kind that subclasses build in
 * createItem. A shred message arriving at the end raises a flag that ShredStatsTask turns into a
 * background stats request, ReadTracker marks the conversation read, and release and clearState
 * stop the tasks and the voice player.
 */
package com.welbetia.messages.adapters;

import android.app.Activity;
import android.os.AsyncTask;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppLogger;
import com.welbetia.analytics.AnalyticsTracker;
import com.welbetia.messages.validation.SafeValidator;
import com.welbetia.model.Appointment;
import com.welbetia.model.Conversation;
import com.welbetia.model.DataStore;
import com.welbetia.model.FileTransfer;
import com.welbetia.model.Message2;
import com.welbetia.model.Message2.MessageState;
import com.welbetia.model.Message2.MessageType;
import com.welbetia.model.MessageContext;
import com.welbetia.model.MessageContext.MessageContextType;
import com.welbetia.model.ProtocolMessages;
import com.welbetia.model.query.ApiQuery;
import com.welbetia.model.api.cache.ApiObjectCache;
import com.welbetia.model.api.cache.CachedItem;
import com.welbetia.model.api.lists.ListChangeListener;
import com.welbetia.model.api.lists.ObservableMessageList;
import com.welbetia.conversation.format.MessageFormatter;
import com.welbetia.async.BackgroundTask;
import com.welbetia.async.MutableValue;
import com.welbetia.async.TaskException;
import com.welbetia.ui.activities.EphemeralViewActivity;
import com.welbetia.ui.adapters.BaseListAdapter;
import com.welbetia.ui.adapters.BindableItem;
import com.welbetia.ui.adapters.MessageListAdapter.ViewType;
import com.welbetia.ui.adapters.VoiceNoteAdapter;
import com.welbetia.ui.messages.ApprovalMessageView;
import com.welbetia.ui.messages.ChannelInviteBubble;
import com.welbetia.ui.messages.MessageBubble;
import com.welbetia.ui.messages.MessageItem;
import com.welbetia.ui.messages.MessageListView;
import com.welbetia.ui.messages.MessageListener2;
import com.welbetia.ui.messages.StickerMessageHolder;
import com.welbetia.ui.messages.TimedMessageController;
import com.welbetia.ui.views.BbmBubbleListView;
import com.welbetia.util.Cancelable;
import com.welbetia.util.Cancelables;
import com.welbetia.util.ObservableValue;
import com.welbetia.util.PassphraseUtil;
import com.welbetia.util.StorageUtil;
import com.welbetia.util.StringUtils;
import com.welbetia.util.TriState;
import com.welbetia.util.VoicePlayerState;
import com.welbetia.util.image.ImageLoader;
import com.welbetia.util.image.ImageRecycler;
import com.welbetia.util.image.ImageUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseMessageAdapter extends BaseListAdapter<MessageItem> implements VoiceNoteAdapter {
    /**
     * Window of messages looked up in the shared message cache by key; its size and firstId drive
     * getItemCount and getItemId, and its change events reach DataObserver.
     */
    protected final ObservableMessageList<Message2> messageList;
    protected final String conversationId;
    /**
     * Last path segment of conversationId; it builds each message's cache key in buildKey and the
     * conversation URI of the shred stats request.
     */
    final String conversationKey;
    protected final DataStore conversationManager;
    /**
     * Set by requestRefresh; the next onItemsChanged then does one full notifyDataSetChanged
     * instead of a ranged update and clears it, and release clears it as well.
     */
    boolean dataSetChangePending;
    /**
     * Controller of timed (ephemeral) messages: it holds the header, footer, pressed and viewing
     * observables plus the expiry timers, running tasks and tracked message sets that clearState
     * empties.
     */
    protected final TimedMessageController messageCache;
    protected MessageBubble.MessageActions headerListener;
    protected ChannelInviteBubble.ChannelInviteListener contextListener;
    protected PassphraseUtil.JoinPolicy menuListener;
    protected StickerMessageHolder.StickerClickListener bubbleListener;
    protected ImageRecycler viewListener;
    protected ImageRecycler scrollListener;
    protected ImageLoader sizeListener;
    /**
     * Registered on messageList in the constructor; it translates the window's events into adapter
     * notifications and scrolling.
     */
    private final ListChangeListener dataChangeObserver = new DataObserver();
    private final BackgroundTask refreshTask = new RefreshTask();
    /**
     * Raised by onItemsInserted when the new last row is a shred message; ShredStatsTask sends the
     * stats request and lowers it again.
     */
    protected final ObservableValue<Boolean> needsStatsRequest = new ObservableValue<>(false);
    public final BackgroundTask shredStatsTask = new ShredStatsTask();
    protected final AnalyticsTracker resources;
    /**
     * Last shredEnabled value seen by RefreshTask; when the conversation's value differs, it is
     * copied here and every row is rebound.
     */
    protected boolean shredFlag;
    /**
     * Stats request running in the background, kept so that release can cancel it.
     */
    AsyncTask<Void, Void, Void> statsAsyncTask;
    /**
     * Starts empty; getAudioPlayer creates the player on first use, and release and clearState set
     * it back to null so the next call makes a fresh one.
     */
    private final MutableValue<VoicePlayerState> audioPlayer = new MutableValue<>(null);
    /**
     * Starts as a no-op listener, and setBubbleStyle replaces a null argument with a new no-op
     * listener, so assignments in this class never leave it null.
     */
    protected MessageListener2 bubbleStyle = new MessageListener2.NoOpMessageListener();
    /**
     * Read once, at construction, from the validator's chat_new_bubble_enabled check; it does not
     * follow later changes.
     */
    protected final boolean newBubbleEnabled;
    protected final Activity activity;
    /** Whether new messages at the end scroll the list to them while the end is shown. */
    protected boolean autoScrollEnabled;

    public BaseMessageAdapter(Activity activity, BbmBubbleListView recyclerView, DataStore conversationManager, String conversationId, AnalyticsTracker resources, SafeValidator safeValidator) {
        super(activity, recyclerView);
        this.conversationManager = conversationManager;
        this.conversationId = conversationId;
        // The key is used both for message cache keys and for the conversation URI, so it must be
        // set before messageList is built below.
        this.conversationKey = MessageFormatter.lastPathSegment(conversationId);
        this.resources = resources;
        // The window reads from the cache behind the message collection of the store; the raw cast
        // gives the typed cache the list is constructed with.
        final ApiObjectCache<Message2> msgCache = (ApiObjectCache) conversationManager.getCollection(new ApiQuery("message"), Message2.class).getCache();
        // The anonymous subclass supplies buildKey, so offset n in the window maps to this
        // conversation's key for message n.
        this.messageList = new ObservableMessageList<Message2>(msgCache) {
            @Override
            public final String buildKey(long offset) {
                return DataStore.messageKey(conversationKey, offset);
            }
        };
        // From here on every change to the window reaches DataObserver, including the first range
        // set by RefreshTask.
        this.messageList.addListener(this.dataChangeObserver);
        this.messageCache = new TimedMessageController(activity);
        // Stable ids let RecyclerView keep row identity across full refreshes; getItemId derives
        // them from the window's firstId.
        setHasStableIds(true);
        // New messages follow the end of the list by default; DataObserver reads this flag before
        // smooth scrolling.
        this.autoScrollEnabled = true;
        this.activity = activity;
        this.newBubbleEnabled = safeValidator.check("chat_new_bubble_enabled");
    }

    /** Creates the holder of a row of this view type (a {@link ViewType} ordinal). */
    public abstract BindableItem<MessageItem> createItem(int viewType);

    public final void setHeaderListener(MessageBubble.MessageActions headerListener) {
        this.headerListener = headerListener;
    }

    public final void setContextListener(ChannelInviteBubble.ChannelInviteListener contextListener) {
        this.contextListener = contextListener;
    }

    public final void setMenuListener(PassphraseUtil.JoinPolicy menuListener) {
        this.menuListener = menuListener;
    }

    public final void setBubbleListener(StickerMessageHolder.StickerClickListener bubbleListener) {
        this.bubbleListener = bubbleListener;
    }

    public final void setViewListener(ImageRecycler viewListener) {
        this.viewListener = viewListener;
    }

    public final void setScrollListener(ImageRecycler scrollListener) {
        this.scrollListener = scrollListener;
    }

    public final void setSizeListener(ImageLoader sizeListener) {
        this.sizeListener = sizeListener;
    }

    public final void setBubbleStyle(MessageListener2 messageListener) {
        // A null argument is swapped for a no-op listener, so code calling bubbleStyle needs no
        // null check.
        if (messageListener == null) {
            messageListener = new MessageListener2.NoOpMessageListener();
        }
        this.bubbleStyle = messageListener;
    }

    public final void requestRefresh() {
        // The flag is set before the task starts so the change event the refresh produces is
        // handled as a full rebind.
        this.dataSetChangePending = true;
        // Starts RefreshTask only when it is not already active, so repeated requests while it
        // runs only set the flag again.
        if (!this.refreshTask.active) {
            this.refreshTask.start();
        }
    }

    @Override
    public final int getItemCount() {
        // The row count is the window's size; position 0 is the window's first message.
        return this.messageList.size;
    }

    @Override
    public final long getItemId(int position) {
        // The id is the window's firstId plus the position: with firstId 41, position 3 gives id
        // 44, and the same message keeps its id as long as firstId stays put.
        return this.messageList.firstId + ((long) position);
    }

    /**
     * Returns the controller's own observable, so observers see its later changes; getFooterState
     * does the same for the footer.
     */
    public final ObservableValue<Boolean> getHeaderState() {
        return this.messageCache.headerState;
    }

    public final ObservableValue<Boolean> getFooterState() {
        return this.messageCache.footerState;
    }

    @Override
    public final MutableValue<VoicePlayerState> getAudioPlayer() {
        // The player is made lazily on first request and reused until release or clearState drops
        // it.
        if (this.audioPlayer.get() == null) {
            this.audioPlayer.set(new VoicePlayerState());
        }
        return this.audioPlayer;
    }

    public final void release() {
        // Stops and releases the voice player before dropping it, so the next getAudioPlayer
        // builds a new one.
        if (!(this.audioPlayer == null || this.audioPlayer.get() == null)) {
            ((VoicePlayerState) this.audioPlayer.get()).stop();
            ((VoicePlayerState) this.audioPlayer.get()).release();
            this.audioPlayer.set(null);
        }
        // Each task is stopped only if it is active; the stats AsyncTask is cancelled with
        // interruption allowed and forgotten.
        if (this.refreshTask.active) {
            this.refreshTask.stop();
        }
        if (this.shredStatsTask.active) {
            this.shredStatsTask.stop();
        }
        if (this.statsAsyncTask != null) {
            this.statsAsyncTask.cancel(true);
            this.statsAsyncTask = null;
        }
        // A pending full-rebind request is dropped, so a later onItemsChanged does a ranged update
        // again.
        this.dataSetChangePending = false;
    }

    public final void clearState() {
        // Both tasks are stopped without checking whether they are active, then the timed-message
        // controller is emptied.
        this.refreshTask.stop();
        this.shredStatsTask.stop();
        // Stop pending expiry timers and drop everything the controller tracks
        TimedMessageController controller = this.messageCache;
        // Each pending expiry timer gets position -1 and is removed from the controller's handler
        // before the list of timers is cleared.
        for (TimedMessageController.ExpiryRunnable timer : controller.pendingTimers) {
            TimedMessageController.ExpiryRunnable.setPosition(timer, -1);
            controller.handler.removeCallbacks(timer);
        }
        controller.pendingTimers.clear();
        // Running tasks are cancelled before their map is cleared, so none of them is left running
        // untracked.
        for (Cancelable task : controller.runningTasks.values()) {
            Cancelables.cancel(task);
        }
        controller.runningTasks.clear();
        // The expired and tracked message sets are emptied after the timers and tasks are stopped.
        controller.expiredMessages.clear();
        controller.trackedMessages.clear();
        EphemeralViewActivity.clear();
        // The voice player is stopped, released and dropped the same way release does.
        if (!(this.audioPlayer == null || this.audioPlayer.get() == null)) {
            ((VoicePlayerState) this.audioPlayer.get()).stop();
            ((VoicePlayerState) this.audioPlayer.get()).release();
            this.audioPlayer.set(null);
        }
        // Subclass hook, called last, after the tasks, controller and player have been reset.
        onReset();
    }

    /**
     * Does nothing by default; subclasses override it to reset their own state.
     */
    protected void onReset() {
    }

    /**
     * Picks the row kind in a fixed order: existence, then deletion or recall, then the message
     * type and, for most types, the direction. Some types look up a context or file transfer in
     * the store, and missing data there can also give DATA_NOT_AVAILABLE or OTHER.
     */
    public static ViewType getViewType(DataStore store, Message2 msg, boolean isGroupConv) {
        // An absent message becomes OTHER and one whose data is still unknown (MAYBE) becomes
        // DATA_NOT_AVAILABLE before any other field is read.
        if (msg.exists == TriState.NO) {
            return ViewType.ITEM_VIEW_TYPE_OTHER;
        }
        if (msg.exists == TriState.MAYBE) {
            return ViewType.ITEM_VIEW_TYPE_DATA_NOT_AVAILABLE;
        }
        // isRecalledMessage covers outgoing recalled messages and recalled HD picture requests in
        // either direction; these, and deleted messages, all show as deleted.
        if (msg.deleted || isRecalledMessage(msg)) {
            return ViewType.ITEM_VIEW_TYPE_DATA_DELETED;
        }
        // Any recalled message left at this point is incoming and not an HD picture request, so it
        // shows as incoming text whatever its type.
        if (msg.incoming && msg.state == MessageState.Recalled) {
            return ViewType.ITEM_VIEW_TYPE_TEXT_INCOMING;
        }
        ViewType viewType;
        switch (msg.type) {
            // Broadcasts use the plain text rows, chosen by direction.
            case Broadcast:
                if (!msg.incoming) {
                    viewType = ViewType.ITEM_VIEW_TYPE_TEXT_OUTGOING;
                    break;
                } else {
                    viewType = ViewType.ITEM_VIEW_TYPE_TEXT_INCOMING;
                    break;
                }
            // Pings get their own rows only in group conversations; in other conversations they
            // show as text.
            case Ping:
                if (isGroupConv) {
                    viewType = msg.incoming ? ViewType.ITEM_VIEW_TYPE_PING_INCOMING : ViewType.ITEM_VIEW_TYPE_PING_OUTGOING;
                    break;
                }
                viewType = msg.incoming ? ViewType.ITEM_VIEW_TYPE_TEXT_INCOMING : ViewType.ITEM_VIEW_TYPE_TEXT_OUTGOING;
                break;
            // HD picture requests have separate incoming and outgoing request rows.
            case HighQualityPictureReq:
                if (!msg.incoming) {
                    viewType = ViewType.ITEM_VIEW_TYPE_REQUEST_HD_OUTGOING;
                    break;
                } else {
                    viewType = ViewType.ITEM_VIEW_TYPE_REQUEST_HD_INCOMING;
                    break;
                }
            // Conference invite requests use one row kind for both directions.
            case ConfIncomingInviteReq:
                viewType = ViewType.ITEM_VIEW_TYPE_INVITE_REQUEST;
                break;
            // Text splits first on whether the message is ephemeral, then on direction: an
            // incoming ephemeral text gives TEXT_EPHEMERAL_INCOMING.
            case Text:
                if (!MessageFormatter.isEphemeral(msg)) {
                    if (!msg.incoming) {
                        viewType = ViewType.ITEM_VIEW_TYPE_TEXT_OUTGOING;
                        break;
                    } else {
                        viewType = ViewType.ITEM_VIEW_TYPE_TEXT_INCOMING;
                        break;
                    }
                } else if (!msg.incoming) {
                    viewType = ViewType.ITEM_VIEW_TYPE_TEXT_EPHEMERAL_OUTGOING;
                    break;
                } else {
                    viewType = ViewType.ITEM_VIEW_TYPE_TEXT_EPHEMERAL_INCOMING;
                    break;
                }
            // Needs the message's context from the store. Avatar, DisplayName, Buttons,
            // PersonalMessage, NowPlayingMessage and SharedPhoto give the text-with-context rows;
            // Link, SharedUrl, RealtimeLocation, RealtimeLocationRequest, SharedChannelPost,
            // PartnerAppContent, SharedService, LargeMessage, Image, Video, AssetImage and Quote
            // each have their own rows; Screencap has a single row kind; any other context type
            // shows as plain text.
            case TextWithContext:
                MessageContext context = store.getMessageContext(msg.contextId);
                if (context.exists != TriState.MAYBE) {
                    if (context.type != MessageContextType.Avatar) {
                        if (context.type != MessageContextType.DisplayName) {
                            if (context.type != MessageContextType.Buttons) {
                                if (context.type != MessageContextType.PersonalMessage) {
                                    if (context.type != MessageContextType.NowPlayingMessage) {
                                        if (context.type != MessageContextType.Link) {
                                            if (context.type != MessageContextType.SharedPhoto) {
                                                // SharedService is tested twice. When
                                                // hasPreviousVersion() is true it becomes
                                                // BLOCKED_BY_IT_POLICY here. Otherwise it passes on
                                                // to the later SharedService check and gets the
                                                // shared service content rows.
                                                if (context.type != MessageContextType.SharedService || !Alaska.getMainModel().hasPreviousVersion()) {
                                                    if (context.type != MessageContextType.SharedUrl) {
                                                        if (context.type != MessageContextType.RealtimeLocation) {
                                                            if (context.type != MessageContextType.RealtimeLocationRequest) {
                                                                if (context.type != MessageContextType.SharedChannelPost) {
                                                                    if (context.type != MessageContextType.PartnerAppContent) {
                                                                        if (context.type != MessageContextType.SharedService) {
                                                                            if (context.type != MessageContextType.Screencap) {
                                                                                if (context.type != MessageContextType.LargeMessage) {
                                                                                    if (context.type != MessageContextType.Image) {
                                                                                        if (context.type != MessageContextType.Video) {
                                                                                            if (context.type != MessageContextType.AssetImage) {
                                                                                                if (context.type != MessageContextType.Quote) {
                                                                                                    if (!msg.incoming) {
                                                                                                        viewType = ViewType.ITEM_VIEW_TYPE_TEXT_OUTGOING;
                                                                                                        break;
                                                                                                    } else {
                                                                                                        viewType = ViewType.ITEM_VIEW_TYPE_TEXT_INCOMING;
                                                                                                        break;
                                                                                                    }
                                                                                                } else if (!msg.incoming) {
                                                                                                    viewType = ViewType.ITEM_VIEW_TYPE_QUOTE_OUTGOING;
                                                                                                    break;
                                                                                                } else {
                                                                                                    viewType = ViewType.ITEM_VIEW_TYPE_QUOTE_INCOMING;
                                                                                                    break;
                                                                                                }
                                                                                            } else if (!msg.incoming) {
                                                                                                viewType = ViewType.ITEM_VIEW_TYPE_ASSET_IMAGE_OUTGOING;
                                                                                                break;
                                                                                            } else {
                                                                                                viewType = ViewType.ITEM_VIEW_TYPE_ASSET_IMAGE_INCOMING;
                                                                                                break;
                                                                                            }
                                                                                        }
                                                                                        // Reached for a Video context.
                                                                                        if (!msg.incoming) {
                                                                                            viewType = ViewType.ITEM_VIEW_TYPE_VIDEO_OUTGOING;
                                                                                            break;
                                                                                        } else {
                                                                                            viewType = ViewType.ITEM_VIEW_TYPE_VIDEO_INCOMING;
                                                                                            break;
                                                                                        }
                                                                                    }
                                                                                    // Reached for an Image context, which uses the
                                                                                    // channel service picture rows.
                                                                                    if (!msg.incoming) {
                                                                                        viewType = ViewType.ITEM_VIEW_TYPE_CHANNEL_SERVICE_PICTURE_OUTGOING;
                                                                                        break;
                                                                                    } else {
                                                                                        viewType = ViewType.ITEM_VIEW_TYPE_CHANNEL_SERVICE_PICTURE_INCOMING;
                                                                                        break;
                                                                                    }
                                                                                } else if (!msg.incoming) {
                                                                                    viewType = ViewType.ITEM_VIEW_TYPE_LARGE_TEXT_OUTGOING;
                                                                                    break;
                                                                                } else {
                                                                                    viewType = ViewType.ITEM_VIEW_TYPE_LARGE_TEXT_INCOMING;
                                                                                    break;
                                                                                }
                                                                            } else {
                                                                                // Screencap has one row kind for both directions.
                                                                                viewType = ViewType.ITEM_VIEW_TYPE_SCREENCAP_DETECTED;
                                                                                break;
                                                                            }
                                                                        }
                                                                        if (!msg.incoming) {
                                                                            viewType = ViewType.ITEM_VIEW_TYPE_SHARED_SERVICE_CONTENT_OUTGOING;
                                                                            break;
                                                                        } else {
                                                                            viewType = ViewType.ITEM_VIEW_TYPE_SHARED_SERVICE_CONTENT_INCOMING;
                                                                            break;
                                                                        }
                                                                    } else if (!msg.incoming) {
                                                                        // PartnerAppContent uses the TPA content rows.
                                                                        viewType = ViewType.ITEM_VIEW_TYPE_TPA_CONTENT_OUTGOING;
                                                                        break;
                                                                    } else {
                                                                        viewType = ViewType.ITEM_VIEW_TYPE_TPA_CONTENT_INCOMING;
                                                                        break;
                                                                    }
                                                                } else if (!msg.incoming) {
                                                                    viewType = ViewType.ITEM_VIEW_TYPE_CHANNEL_POST_OUTGOING;
                                                                    break;
                                                                } else {
                                                                    viewType = ViewType.ITEM_VIEW_TYPE_CHANNEL_POST_INCOMING;
                                                                    break;
                                                                }
                                                            } else if (!msg.incoming) {
                                                                // RealtimeLocationRequest uses the REQUEST_GLYMPSE
                                                                // rows, while RealtimeLocation, one test further
                                                                // out, uses the GLYMPSE rows.
                                                                viewType = ViewType.ITEM_VIEW_TYPE_REQUEST_GLYMPSE_OUTGOING;
                                                                break;
                                                            } else {
                                                                viewType = ViewType.ITEM_VIEW_TYPE_REQUEST_GLYMPSE_INCOMING;
                                                                break;
                                                            }
                                                        } else if (!msg.incoming) {
                                                            viewType = ViewType.ITEM_VIEW_TYPE_GLYMPSE_OUTGOING;
                                                            break;
                                                        } else {
                                                            viewType = ViewType.ITEM_VIEW_TYPE_GLYMPSE_INCOMING;
                                                            break;
                                                        }
                                                    } else if (!msg.incoming) {
                                                        viewType = ViewType.ITEM_VIEW_TYPE_SHAREDURL_OUTGOING;
                                                        break;
                                                    } else {
                                                        viewType = ViewType.ITEM_VIEW_TYPE_SHAREDURL_INCOMING;
                                                        break;
                                                    }
                                                }
                                                // Reached only for a SharedService context when
                                                // hasPreviousVersion() is true.
                                                viewType = ViewType.ITEM_VIEW_TYPE_BLOCKED_BY_IT_POLICY;
                                                break;
                                            }
                                            // Reached for a SharedPhoto context, which shares the
                                            // text-with-context rows with Avatar, DisplayName,
                                            // Buttons, PersonalMessage and NowPlayingMessage.
                                            if (!msg.incoming) {
                                                viewType = ViewType.ITEM_VIEW_TYPE_TEXT_WITH_CONTEXT_OUTGOING;
                                                break;
                                            } else {
                                                viewType = ViewType.ITEM_VIEW_TYPE_TEXT_WITH_CONTEXT_INCOMING;
                                                break;
                                            }
                                        } else if (!msg.incoming) {
                                            viewType = ViewType.ITEM_VIEW_TYPE_LINK_OUTGOING;
                                            break;
                                        } else {
                                            viewType = ViewType.ITEM_VIEW_TYPE_LINK_INCOMING;
                                            break;
                                        }
                                    } else if (!msg.incoming) {
                                        viewType = ViewType.ITEM_VIEW_TYPE_TEXT_WITH_CONTEXT_OUTGOING;
                                        break;
                                    } else {
                                        viewType = ViewType.ITEM_VIEW_TYPE_TEXT_WITH_CONTEXT_INCOMING;
                                        break;
                                    }
                                } else if (!msg.incoming) {
                                    viewType = ViewType.ITEM_VIEW_TYPE_TEXT_WITH_CONTEXT_OUTGOING;
                                    break;
                                } else {
                                    viewType = ViewType.ITEM_VIEW_TYPE_TEXT_WITH_CONTEXT_INCOMING;
                                    break;
                                }
                            } else if (!msg.incoming) {
                                viewType = ViewType.ITEM_VIEW_TYPE_TEXT_WITH_CONTEXT_OUTGOING;
                                break;
                            } else {
                                viewType = ViewType.ITEM_VIEW_TYPE_TEXT_WITH_CONTEXT_INCOMING;
                                break;
                            }
                        } else if (!msg.incoming) {
                            viewType = ViewType.ITEM_VIEW_TYPE_TEXT_WITH_CONTEXT_OUTGOING;
                            break;
                        } else {
                            viewType = ViewType.ITEM_VIEW_TYPE_TEXT_WITH_CONTEXT_INCOMING;
                            break;
                        }
                    } else if (!msg.incoming) {
                        viewType = ViewType.ITEM_VIEW_TYPE_TEXT_WITH_CONTEXT_OUTGOING;
                        break;
                    } else {
                        viewType = ViewType.ITEM_VIEW_TYPE_TEXT_WITH_CONTEXT_INCOMING;
                        break;
                    }
                }
                // Reached only when the context's data is still unknown (MAYBE); a context
                // reported absent (NO) goes through the type tests above instead.
                viewType = ViewType.ITEM_VIEW_TYPE_DATA_NOT_AVAILABLE;
                break;
            // Location messages have their own rows, chosen by direction.
            case Location:
                if (!msg.incoming) {
                    viewType = ViewType.ITEM_VIEW_TYPE_LOCATION_OUTGOING;
                    break;
                } else {
                    viewType = ViewType.ITEM_VIEW_TYPE_LOCATION_INCOMING;
                    break;
                }
            // Contact invites and re-invites each use a single row kind for both directions.
            case ContactInvite:
                viewType = ViewType.ITEM_VIEW_TYPE_OC_CONTACT_INVITE_REQUEST;
                break;
            case ContactReInvite:
                viewType = ViewType.ITEM_VIEW_TYPE_REINVITE_REQUEST;
                break;
            case PictureTransfer:
                // An incoming picture whose transfer record exists and is a TIFF image shows as an
                // incoming file transfer; every other picture, including outgoing TIFFs and
                // transfers whose record is not yet known, uses the picture rows.
                if (msg.incoming && !TextUtils.isEmpty(msg.pictureTransferId)) {
                    FileTransfer fx = store.getFileTransfer(msg.pictureTransferId);
                    if (fx.exists == TriState.YES && ImageUtil.isTiffImage(fx)) {
                        viewType = ViewType.ITEM_VIEW_TYPE_FILE_TRANSFER_INCOMING;
                        break;
                    }
                }
                // The picture rows split on ephemeral first, then direction, as for text.
                if (!MessageFormatter.isEphemeral(msg)) {
                    if (!msg.incoming) {
                        viewType = ViewType.ITEM_VIEW_TYPE_PICTURE_OUTGOING;
                        break;
                    } else {
                        viewType = ViewType.ITEM_VIEW_TYPE_PICTURE_INCOMING;
                        break;
                    }
                } else if (!msg.incoming) {
                    viewType = ViewType.ITEM_VIEW_TYPE_PICTURE_EPHEMERAL_OUTGOING;
                    break;
                } else {
                    viewType = ViewType.ITEM_VIEW_TYPE_PICTURE_EPHEMERAL_INCOMING;
                    break;
                }
            // Call events, key exchanges, rejected protected messages, shreds and expired messages
            // each use one row kind for both directions.
            case CallEvent:
                viewType = ViewType.ITEM_VIEW_TYPE_CALL_EVENT;
                break;
            case Sticker:
                if (!msg.incoming) {
                    viewType = ViewType.ITEM_VIEW_TYPE_STICKER_OUTGOING;
                    break;
                } else {
                    viewType = ViewType.ITEM_VIEW_TYPE_STICKER_INCOMING;
                    break;
                }
            case KeyExchange:
                viewType = ViewType.ITEM_VIEW_TYPE_KEY_EXCHANGE;
                break;
            case FileTransfer:
                // A file transfer row needs its transfer record: no id or unknown data gives
                // DATA_NOT_AVAILABLE, an absent record gives OTHER. The remaining tests run in the
                // order voice note, vCard, vCalendar, video, so a file passing two of them takes
                // the first.
                if (TextUtils.isEmpty(msg.fileTransferId)) {
                    viewType = ViewType.ITEM_VIEW_TYPE_DATA_NOT_AVAILABLE;
                    break;
                }
                FileTransfer appt = store.getFileTransfer(msg.fileTransferId);
                if (appt.exists == TriState.NO) {
                    viewType = ViewType.ITEM_VIEW_TYPE_OTHER;
                    break;
                } else if (appt.exists == TriState.MAYBE) {
                    viewType = ViewType.ITEM_VIEW_TYPE_DATA_NOT_AVAILABLE;
                    break;
                } else if (StorageUtil.isVoiceNote(appt)) {
                    if (msg.incoming) {
                        viewType = ViewType.ITEM_VIEW_TYPE_VOICE_NOTE_INCOMING;
                        break;
                    } else {
                        viewType = ViewType.ITEM_VIEW_TYPE_VOICE_NOTE_OUTGOING;
                        break;
                    }
                } else {
                    boolean contactType;
                    // vCard is recognised by the transfer's declared MIME type alone, in either of
                    // its two spellings.
                    if ("text/x-vcard".equals(appt.mimeType) || "text/vcard".equals(appt.mimeType)) {
                        contactType = true;
                    } else {
                        contactType = false;
                    }
                    if (contactType) {
                        if (msg.incoming) {
                            viewType = ViewType.ITEM_VIEW_TYPE_SHARE_CONTACT_INCOMING;
                            break;
                        } else {
                            viewType = ViewType.ITEM_VIEW_TYPE_SHARE_CONTACT_OUTGOING;
                            break;
                        }
                    }
                    boolean isVCal;
                    String mime = "";
                    // The extension comes from fileName, or from the last path element when
                    // fileName is empty; Guava's getFileExtension returns the text after the last
                    // dot, so "a.b.c" gives "c" and a name without a dot gives "".
                    String extension = com.google.common.io.Files.getFileExtension(appt.fileName.isEmpty() ? new File(appt.path).getName() : appt.fileName);
                    // An appointment row needs the file to exist on disk at path, MimeTypeMap to
                    // map the extension to text/x-vcalendar, and a status other than Aborted. With
                    // an empty extension the compared value is the empty mime, so such a file
                    // never qualifies.
                    if (new File(appt.path).exists() && "text/x-vcalendar".equals(extension.isEmpty() ? mime : MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)) && appt.status != FileTransfer.Status.Aborted) {
                        isVCal = true;
                    } else {
                        isVCal = false;
                    }
                    if (isVCal) {
                        if (msg.incoming) {
                            viewType = ViewType.ITEM_VIEW_TYPE_SHARE_APPOINTMENT_INCOMING;
                            break;
                        } else {
                            viewType = ViewType.ITEM_VIEW_TYPE_SHARE_APPOINTMENT_OUTGOING;
                            break;
                        }
                    }
                    boolean isVideo;
                    String mimeType = appt.mimeType;
                    // matches() must cover the whole string and \w takes only letters, digits and
                    // underscore, so "video/mp4" counts as video while "video/x-msvideo", a null
                    // or an empty type does not.
                    if (StringUtils.isEmpty(mimeType) || !mimeType.matches("video/\\w*")) {
                        isVideo = false;
                    } else {
                        isVideo = true;
                    }
                    if (isVideo) {
                        if (msg.incoming) {
                            viewType = ViewType.ITEM_VIEW_TYPE_FT_VIDEO_INCOMING;
                            break;
                        } else {
                            viewType = ViewType.ITEM_VIEW_TYPE_FT_VIDEO_OUTGOING;
                            break;
                        }
                    } else if (msg.incoming) {
                        viewType = ViewType.ITEM_VIEW_TYPE_FILE_TRANSFER_INCOMING;
                        break;
                    } else {
                        viewType = ViewType.ITEM_VIEW_TYPE_FILE_TRANSFER_OUTGOING;
                        break;
                    }
                }
            // Channel invitations have their own rows, chosen by direction.
            case ChannelInvitation:
                if (msg.incoming) {
                    viewType = ViewType.ITEM_VIEW_TYPE_CHANNEL_INVITATION_INCOMING;
                    break;
                } else {
                    viewType = ViewType.ITEM_VIEW_TYPE_CHANNEL_INVITATION_OUTGOING;
                    break;
                }
            case ProtectedMessageRejected:
                viewType = ViewType.ITEM_VIEW_TYPE_PROTECTED_MESSAGE_REJECTED;
                break;
            case Shred:
                viewType = ViewType.ITEM_VIEW_TYPE_DATA_SHRED;
                break;
            case Expired:
                viewType = ViewType.ITEM_VIEW_TYPE_EXPIRED;
                break;
            // Any other message type shows as OTHER.
            default:
                viewType = ViewType.ITEM_VIEW_TYPE_OTHER;
                break;
        }
        return viewType;
    }

    public static boolean isRecalledMessage(Message2 message) {
        // Incoming recalled Text gives false, outgoing recalled Text gives true, and a recalled
        // HighQualityPictureReq gives true in either direction; a message that is not recalled
        // always gives false.
        return (!message.incoming || message.type == MessageType.HighQualityPictureReq) && message.state == MessageState.Recalled;
    }

    /**
     * Resizes the message window to the conversation's current messages and follows the
     * conversation's shred setting.
     */
    private final class RefreshTask extends BackgroundTask {
        private RefreshTask() {
            super((byte) 0);
        }

        @Override
        protected final void run() throws TaskException {
            Conversation conversation = BaseMessageAdapter.this.conversationManager.getConversation(BaseMessageAdapter.this.conversationId);
            // Nothing happens until the conversation record exists; an unknown or absent one
            // leaves the window as it was.
            if (conversation.exists == TriState.YES) {
                long lastIndex = conversation.lastMessageIndex;
                int messageCount = (int) conversation.messageCount;
                // The window ends at lastMessageIndex and holds messageCount messages: last index
                // 50 with 10 messages gives start 41 and indexes 41 to 50. messageCount is
                // narrowed to int first.
                BaseMessageAdapter.this.messageList.setRange(lastIndex - ((long) messageCount) + 1L, messageCount);
                // A changed shred setting is stored before the full rebind, so rows bound during
                // that rebind can read the new value, and later runs with the same setting do not
                // rebind again.
                if (BaseMessageAdapter.this.shredFlag != conversation.shredEnabled) {
                    BaseMessageAdapter.this.shredFlag = conversation.shredEnabled;
                    BaseMessageAdapter.this.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Sends one stats request for the cached incoming messages after a shred message has been
     * inserted at the end.
     */
    private final class ShredStatsTask extends BackgroundTask {
        private ShredStatsTask() {
            super((byte) 0);
        }

        @Override
        protected final void run() throws TaskException {
            // Acts only while the flag is raised; the flag is lowered right after the AsyncTask is
            // started, not when it finishes, so a shred insertion during the send raises it again.
            if (BaseMessageAdapter.this.needsStatsRequest.get().booleanValue()) {
                BaseMessageAdapter.this.statsAsyncTask = new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected final Void doInBackground(Void... params) {
                        AppLogger.logDebugWithClass("getting requestListElements", getClass(), new Object[0]);
                        List<JSONObject> selectedMessages = new ArrayList<>();
                        // Walks every cached item of the window and keeps incoming, not deleted
                        // messages, each as a JSON object with "id" set to its messageId as a
                        // string; a JSONException skips just that message after logging.
                        for (CachedItem<Message2> itemModel : BaseMessageAdapter.this.messageList.items.values()) {
                            Message2 msg = itemModel.get();
                            if (msg.incoming && !msg.deleted) {
                                try {
                                    JSONObject jsonid = new JSONObject();
                                    jsonid.put("id", String.valueOf(msg.messageId));
                                    selectedMessages.add(jsonid);
                                } catch (JSONException jEx) {
                                    AppLogger.logError(jEx.toString(), new Object[0]);
                                }
                            }
                        }
                        // No request is sent when no such message is cached.
                        if (selectedMessages.size() > 0) {
                            AppLogger.logDebug("send msgStatsRequest for shred conversation, size: %d", selectedMessages.size(), getClass());
                            // The request is built from the collected ids with the "message" type,
                            // addressed to this conversation's URI, and sent through the main
                            // model.
                            ProtocolMessages.Outgoing.CopyRequest s = DataStore.AppRequestFactory.createMsgStatsRequest(selectedMessages, "message");
                            s.setConversationUri(MessageFormatter.conversationUri(conversationKey));
                            Alaska.getMainModel().send(s);
                        }
                        return null;
                    }
                };
                // Started with no parameters; the reference is kept in statsAsyncTask so release
                // can cancel it.
                BaseMessageAdapter.this.statsAsyncTask.execute(new Void[0]);
                BaseMessageAdapter.this.needsStatsRequest.set(false);
            }
        }
    }

    /**
     * Turns the window's change events into adapter notifications, refreshing neighbouring rows
     * along with the changed ones and deciding whether the list should move to its end.
     */
    private final class DataObserver implements ListChangeListener {
        private DataObserver() {
        }

        @Override
        public final void onItemsInserted(int positionStart, int itemCount) {
            // While RecyclerView is computing a layout the event is only logged and the method
            // returns without notifying the adapter.
            if (BaseMessageAdapter.this.listView.isComputingLayout()) {
                AppLogger.logDebug("onItemsInserted is computing layout");
                return;
            }
            int prevNotGoingToDeleted;
            // With positionStart 5 and row 3 the nearest earlier incoming, not deleted row, rows 3
            // and 4 are refreshed; when none is found the scan ends at -1, which is raised to 0,
            // and rows 0 to 4 are refreshed.
            if (positionStart > 0) {
                // Nearest earlier incoming, not deleted item, or -1 when there is none
                int i = positionStart - 1;
                while (i >= 0) {
                    MessageItem item = (MessageItem) BaseMessageAdapter.this.getItem(i);
                    if (item.message.incoming && !item.message.deleted) {
                        break;
                    }
                    i--;
                }
                prevNotGoingToDeleted = Math.max(i, 0);
                if (prevNotGoingToDeleted < positionStart) {
                    BaseMessageAdapter.this.notifyItemRangeChanged(prevNotGoingToDeleted, positionStart - prevNotGoingToDeleted);
                }
            }
            // The insertion itself is notified after the rows above it are marked changed.
            BaseMessageAdapter.this.notifyItemRangeInserted(positionStart, itemCount);
            int newLastItemPosition = BaseMessageAdapter.this.getItemCount() - 1;
            try {
                // When the new last row is a shred message the list jumps straight to it and
                // requests stats; the auto-scroll rules below are skipped.
                if (BaseMessageAdapter.this.messageList.get(newLastItemPosition).type == MessageType.Shred) {
                    BaseMessageAdapter.this.listView.scrollToPosition(newLastItemPosition);
                    BaseMessageAdapter.this.needsStatsRequest.set(true);
                    return;
                }
                RecyclerView.LayoutManager layoutManager = BaseMessageAdapter.this.listView.getLayoutManager();
                // Auto-scroll happens only when the row just above the inserted block was the last
                // visible one: with rows shown through position 9, inserting 2 rows at 10
                // smooth-scrolls to 11.
                if (BaseMessageAdapter.this.autoScrollEnabled && (layoutManager instanceof LinearLayoutManager) && ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition() == positionStart - 1) {
                    BaseMessageAdapter.this.listView.smoothScrollToPosition(newLastItemPosition);
                } else if (positionStart + itemCount == BaseMessageAdapter.this.getItemCount()) {
                    boolean hasNewRead = false;
                    for (int start = positionStart; start < positionStart + itemCount; start++) {
                        if (BaseMessageAdapter.this.messageList.get(start).exists == TriState.YES && !BaseMessageAdapter.this.messageList.get(start).incoming) {
                            hasNewRead = true;
                            break;
                        }
                    }
                    if (hasNewRead) {
                        BaseMessageAdapter.this.listView.scrollToPosition(newLastItemPosition);
                    }
                }
            } catch (Exception ex) {
                // A failure in the scrolling step is logged as a warning; the insertion has
                // already been notified by then.
                AppLogger.logWarning(ex, "Warning request to draw before laid out", new Object[0]);
            }
            AppLogger.logDebug("onItemsInserted(fromPosition " + positionStart + ", itemCount " + itemCount + ")");
        }

        @Override
        public final void onItemsRemoved(int positionStart, int itemCount) {
            if (positionStart > 0) {
                // The row just above the removed block is rebound, since the row that followed it
                // has changed.
                BaseMessageAdapter.this.notifyItemRangeChanged(positionStart - 1, 1);
            }
            BaseMessageAdapter.this.notifyItemRangeRemoved(positionStart, itemCount);
            AppLogger.logDebug("onItemsRemoved(fromPosition " + positionStart + ", itemCount " + itemCount + ")");
        }

        @Override
        public final void onItemsChanged(int positionStart, int itemCount) {
            int nextNotReadMessagePosition;
            int i;
            Message2 message;
            // A refresh requested through requestRefresh turns this one event into a full rebind
            // and clears the request.
            if (BaseMessageAdapter.this.dataSetChangePending) {
                BaseMessageAdapter.this.notifyDataSetChanged();
                BaseMessageAdapter.this.dataSetChangePending = false;
                return;
            }
            // Widen the range by one neighbour on each side
            int rangeStart = positionStart;
            int rangeCount = itemCount;
            if (positionStart > 0) {
                rangeStart = positionStart - 1;
                rangeCount = itemCount + 1;
            }
            if (positionStart + itemCount < BaseMessageAdapter.this.getItemCount()) {
                rangeCount++;
            }
            // Extend the refreshed span to the nearest visible (not deleted, not recalled) messages
            int rangeStartMessagePosition;
            int changedCount;
            // Searches backwards from the row above the widened range for the nearest message that
            // is neither deleted nor recalled; when there is none the start stays at rangeStart.
            if (rangeStart > 0) {
                i = rangeStart - 1;
                while (i >= 0) {
                    message = BaseMessageAdapter.this.messageList.get(i);
                    if (!(message.deleted || message.state == MessageState.Recalled)) {
                        break;
                    }
                    i--;
                }
                rangeStartMessagePosition = i;
                if (rangeStartMessagePosition == -1) {
                    rangeStartMessagePosition = rangeStart;
                }
                changedCount = (rangeStart + rangeCount) - rangeStartMessagePosition;
            } else {
                changedCount = rangeCount;
                rangeStartMessagePosition = rangeStart;
            }
            // When rows follow the widened range, the end extends to the first later message that
            // is neither deleted nor recalled.
            if (rangeStart + rangeCount < BaseMessageAdapter.this.getItemCount()) {
                nextNotReadMessagePosition = -1;
                for (i = rangeStart + rangeCount; i < BaseMessageAdapter.this.messageList.size; i++) {
                    message = BaseMessageAdapter.this.messageList.get(i);
                    if (!(message.deleted || message.state == MessageState.Recalled)) {
                        nextNotReadMessagePosition = i;
                        break;
                    }
                }
                // When every later message is deleted or recalled, the end stays at the widened
                // range's end.
                if (nextNotReadMessagePosition == -1) {
                    nextNotReadMessagePosition = rangeStart + rangeCount - 1;
                }
                // Continuing the example: if row 3 is deleted and row 2 visible, the start is 2;
                // if row 8 is recalled and row 9 visible, the end is 9, giving a count of 9 - 2 +
                // 1 = 8.
                changedCount = (nextNotReadMessagePosition - rangeStartMessagePosition) + 1;
            }
            BaseMessageAdapter.this.notifyItemRangeChanged(rangeStartMessagePosition, changedCount);
            AppLogger.logVerbose("onItemsChanged(fromPosition " + rangeStart + ", itemCount " + rangeCount + ")");
            // i is reused to hold the last row's position for the scrolling below.
            i = BaseMessageAdapter.this.getItemCount() - 1;
            RecyclerView.LayoutManager layoutManager = BaseMessageAdapter.this.listView.getLayoutManager();
            // The same end-following rule as for insertions, tested against the row above the
            // widened range.
            if (BaseMessageAdapter.this.autoScrollEnabled && (layoutManager instanceof LinearLayoutManager) && ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition() == rangeStart - 1) {
                BaseMessageAdapter.this.listView.smoothScrollToPosition(i);
            } else if (rangeStart + rangeCount == BaseMessageAdapter.this.getItemCount()) {
                int outgoingPosition = -1;
                nextNotReadMessagePosition = rangeStart;
                while (nextNotReadMessagePosition < rangeStart + rangeCount) {
                    if (BaseMessageAdapter.this.messageList.get(nextNotReadMessagePosition).exists != TriState.YES || BaseMessageAdapter.this.messageList.get(nextNotReadMessagePosition).incoming) {
                        nextNotReadMessagePosition++;
                    } else {
                        outgoingPosition = nextNotReadMessagePosition;
                        break;
                    }
                }
                if (outgoingPosition != -1) {
                    BaseMessageAdapter.this.listView.scrollToPosition(i);
                }
            }
        }

        @Override
        public final void onDataSetChanged() {
            // Rebinds everything and jumps to the last row; an empty list skips the jump, since
            // position -1 is not a row.
            BaseMessageAdapter.this.notifyDataSetChanged();
            if (BaseMessageAdapter.this.getItemCount() > 0) {
                BaseMessageAdapter.this.listView.scrollToPosition(BaseMessageAdapter.this.getItemCount() - 1);
            }
            AppLogger.logDebug("onDataSetChanged()");
        }
    }

    /** The loader of the pictures the bubbles show; null while the screen is going away. */
    public final void setImageRecycler(ImageRecycler imageRecycler) {
        // The same loader object is stored as both viewListener and scrollListener.
        setViewListener(imageRecycler);
        setScrollListener(imageRecycler);
    }

    /** Stops the voice note playing while the screen is away. */
    public final void pause() {
        // The player is stopped but kept, unlike release, so getAudioPlayer returns the same
        // player afterwards.
        if (this.audioPlayer.get() != null) {
            this.audioPlayer.get().stop();
        }
    }

    /** A timed message is held, and its content shown. */
    public final ObservableValue<Boolean> getEphemeralPressed() {
        return this.messageCache.pressed;
    }

    public final ObservableValue<Boolean> getEphemeralViewing() {
        return this.messageCache.viewing;
    }

    public final ObservableValue<Boolean> getEphemeralRevealed() {
        return this.messageCache.viewing;
    }

    // ---- What the conversation screen listens to and reads

    /** A tap on a message's row (outside the views of its bubble that handle taps themselves). */
    public interface MessageClickListener {
        void onMessageClicked(Message2 message);
    }

    /** The number of selected messages changed. */
    public interface SelectionListener {
        void onSelectionChanged(int selectedCount);
    }

    private MessageClickListener messageClickListener;
    private SelectionListener selectionListener;
    /**
     * Both start false and are handed out as live observables through selectionModeActive and
     * actionModeActive.
     */
    private final ObservableValue<Boolean> selectionMode = new ObservableValue<>(Boolean.FALSE);
    private final ObservableValue<Boolean> actionMode = new ObservableValue<>(Boolean.FALSE);

    public final void setMessageClickListener(MessageClickListener messageClickListener) {
        this.messageClickListener = messageClickListener;
    }

    public final void setSelectionListener(SelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    /** Whether messages are being selected, and whether the action mode of a selection is on. */
    public final ObservableValue<Boolean> selectionModeActive() {
        return this.selectionMode;
    }

    public final ObservableValue<Boolean> actionModeActive() {
        return this.actionMode;
    }

    @Override
    public void onBindViewHolder(final ItemHolder<MessageItem> holder, int position) {
        // The base class binds the row first; the click listener is added on top of that binding.
        super.onBindViewHolder(holder, position);
        // Only a screen that listens takes the row's taps (bubbles keep their own otherwise).
        if (this.messageClickListener == null) {
            return;
        }
        holder.itemView.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                // The position is read at click time because the row may have moved since it was
                // bound; a click while the row reports NO_POSITION, or after the listener was set
                // back to null, is ignored.
                int at = holder.getAdapterPosition();
                if (BaseMessageAdapter.this.messageClickListener != null && at != RecyclerView.NO_POSITION) {
                    BaseMessageAdapter.this.messageClickListener.onMessageClicked(BaseMessageAdapter.this.getItem(at).message);
                }
            }
        });
    }

    /**
     * Marks the conversation read while its messages are shown: the screen activates it when it
     * gets the focus; it runs again whenever messages come in unread.
     */
    public final BackgroundTask readTracker = new ReadTracker();

    /**
     * Checks the conversation each time it runs and marks it read only when there is something
     * unread.
     */
    private final class ReadTracker extends BackgroundTask {
        private ReadTracker() {
            super((byte) 0);
        }

        @Override
        protected final void run() throws TaskException {
            Conversation conversation = BaseMessageAdapter.this.conversationManager.getConversation(BaseMessageAdapter.this.conversationId);
            // markRead is called only for an existing conversation with a positive unreadCount, so
            // runs with nothing unread do not send a read request.
            if (conversation.exists == TriState.YES && conversation.unreadCount > 0) {
                BaseMessageAdapter.this.conversationManager.markRead(BaseMessageAdapter.this.conversationId);
            }
        }
    }
}
