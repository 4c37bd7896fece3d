/*
 * Shows a chat list for either a messages tab or a groups tab, chosen by the fragment's isMessages
 * argument. In the messages tab a header row holds system messages, a private chat entry and an
 * invites entry. Several background monitors and loaders keep the header rows, the empty-state
 * view and the inserted chat-list ads in step with the data models. enableMonitors starts these
 * from onViewCreated and onResume, and disableMonitors stops them from onPause and onStop. A
 * contextual action mode over the list lets the user open, delete, block, clear or leave chats and
 * groups, and it routes each choice by the concrete ListItem subtype. A second action mode does
 * the same for system messages, and the two modes block each other.
 */
package com.welbetia.ui.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppLogger;
import com.zennonix.app.AppModels;
import com.zennonix.app.R;
import com.welbetia.ads.AdConfigs;
import com.welbetia.ads.AdItem;
import com.welbetia.ads.AdsModel;
import com.welbetia.ads.ChatListAds;
import com.welbetia.ads.SponsoredAd;
import com.welbetia.bali.ui.main.MainFragment;
import com.welbetia.bali.ui.main.base.BaliWatchedActivity;
import com.welbetia.bali.ui.main.base.MonitoredFragment;
import com.welbetia.bali.ui.scroll.ScrollTracker;
import com.welbetia.calendar.ContactRecord;
import com.welbetia.calendar.ContactStore;
import com.welbetia.calendar.Group;
import com.welbetia.calendar.GroupInvite;
import com.welbetia.calendar.GroupRestoreStatus;
import com.welbetia.calendar.SyncScheduler;
import com.welbetia.calendar.dialog.ClearChatCancelListener;
import com.welbetia.calendar.dialog.ClearChatConfirmListener;
import com.welbetia.call.CallManager;
import com.welbetia.model.Contact2;
import com.welbetia.model.Conversation;
import com.welbetia.model.ConversationUtil;
import com.welbetia.model.DataStore;
import com.welbetia.conversation.GroupChatsLoader;
import com.welbetia.model.Message2;
import com.welbetia.conversation.MessageChatsLoader;
import com.welbetia.model.Protocol;
import com.welbetia.model.SystemMessage;
import com.welbetia.conversation.format.CachedLoader;
import com.welbetia.conversation.format.MessageFormatter;
import com.welbetia.invite.InviteHelper;
import com.welbetia.invite.InvitesActivity;
import com.welbetia.messages.validation.SafeValidator;
import com.welbetia.network.ConfigEntries;
import com.welbetia.async.BackgroundTask;
import com.welbetia.async.Loader;
import com.welbetia.async.TaskException;
import com.welbetia.async.TaskRunner;
import com.welbetia.ui.BbmWebView;
import com.welbetia.ui.ContextualMenuHandler;
import com.welbetia.ui.MemberListAdapter;
import com.welbetia.ui.activities.BroadcastActivity;
import com.welbetia.ui.activities.ConversationActivity;
import com.welbetia.ui.activities.GroupConversationActivity;
import com.welbetia.ui.activities.InAppSearchActivity;
import com.welbetia.ui.activities.MainActivity;
import com.welbetia.ui.activities.PrivateConversationActivity;
import com.welbetia.ui.activities.StartGroupChatActivity;
import com.welbetia.ui.activities.TeamChatSetupActivity;
import com.welbetia.ui.activities.ViewProfileActivity;
import com.welbetia.ui.adapters.ChatsFragmentListAdapter;
import com.welbetia.ui.dialogs.DialogSaveListener;
import com.welbetia.ui.dialogs.DialogWebViewClient;
import com.welbetia.ui.dialogs.InfoDialog;
import com.welbetia.ui.messages.SystemMessageAdapter;
import com.welbetia.ui.model.ListItem;
import com.welbetia.ui.model.ListItem.BannerItem;
import com.welbetia.ui.model.ListItem.ChatItem;
import com.welbetia.ui.model.ListItem.GroupItem;
import com.welbetia.ui.model.ListItem.MessageItem;
import com.welbetia.ui.model.ListItem.ProfileItem;
import com.welbetia.ui.model.ListItem.SummaryItem;
import com.welbetia.util.ChatLogUtils;
import com.welbetia.util.ContactNavigator;
import com.welbetia.util.ObservableValue;
import com.welbetia.util.StringUtils;
import com.welbetia.util.SystemMessageUtil;
import com.welbetia.util.TriState;
import com.welbetia.util.UiUtils;
import com.welbetia.util.cleanup.ConversationCleaner;
import com.welbetia.util.group.LeaveGroupDialog;
import com.welbetia.util.group.DeleteTopicDialog;
import com.welbetia.util.image.AvatarLoader;
import com.welbetia.util.image.ThumbnailCache;
import com.welbetia.util.prompts.ChatDeleteDialog;
import com.google.common.collect.Lists;

import id.delta.utils.main.Main;

import java.lang.ref.WeakReference;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class ChatsFragment extends MonitoredFragment implements ContextualMenuHandler.ActionCallback {

    /**
     * Static, so it is shared by every instance and outlives any one fragment. onDetach writes the
     * list's first visible position here, and onCreateView restores it only when it is greater
     * than zero.
     */
    private static int savedListPosition = 0;
    /**
     * Menu resource sets handed to ContextualMenuHandler.inflateMenu; multiSelectMenus adds
     * select-all to delete, while singleDeleteMenus offers delete alone.
     */
    final Integer[] multiSelectMenus = {R.menu.select_all_menu, R.menu.delete_menu};
    final Integer[] singleDeleteMenus = {R.menu.delete_menu};
    /**
     * Refers to the very same array as singleDeleteMenus; the system-message action mode inflates
     * it.
     */
    final Integer[] deleteMenus = singleDeleteMenus;
    /**
     * Passed to the chats list adapter together with chatRepository; chatRepository also goes to
     * the leave-group and delete-topic dialogs.
     */
    DataStore bbmCore;
    ContactStore chatRepository;
    /**
     * Only the "chat_new_bubble_enabled" check is read from it, and the result is passed to the
     * list adapter.
     */
    SafeValidator preferences;
    View systemMessageLayout;
    ExpandableListView systemMessageList;
    SystemMessageAdapter systemMessageAdapter;
    /**
     * Receives scroll-direction callbacks from the list's scroll tracker; while it is null,
     * scrolling notifies nobody.
     */
    ScrollListener scrollListener;
    private ContextualMenuHandler<Object> systemMessageActionMode;
    private AvatarLoader avatarLoader;
    private final AppModels settings = Alaska.getAppModels();
    /**
     * Counts the entries behind the invites header row: pending contacts, plus invite ads only
     * when the adsEnabled setting is on, plus group invites. For example, 2 pending contacts, ads
     * off and 3 group invites give 5. invitesMonitor and emptyStateLoader both read this value.
     */
    private final Loader<Integer> chatCountMonitor = new Loader<Integer>() {
        @Override
        protected Integer compute() throws TaskException {
            List<?> messageList = Alaska.getMainModel().getPendingContacts().get();

            int applicationLevel = 0;
            // optBoolean falls back to false, so a setting without a "value" key counts as ads
            // disabled and adds nothing.
            if (Alaska.getDataModel().getSetting("adsEnabled").data.optBoolean("value", false)) {
                applicationLevel = Alaska.getDataModel().getInviteAds().get().size();
            }

            int groupPoolCount;
            List<GroupInvite> pool = Alaska.getBbidModel().getGroupInvites().get();

            // A null group-invite list counts as zero instead of failing the sum.
            if (pool != null) {
                groupPoolCount = pool.size();
            } else {
                groupPoolCount = 0;
            }
            return messageList.size() + applicationLevel + groupPoolCount;
        }
    };
    /**
     * Shows the system-message header when at least one message is visible and none of the visible
     * ones is tied to a group whose existence is still MAYBE. If such a group is found, the
     * layout's visibility and list are left exactly as they were. An empty list hides the layout.
     * A null system-message model changes nothing.
     */
    private final BackgroundTask systemMessageMonitor = new BackgroundTask((byte) 0) {
        @Override
        protected void run() throws TaskException {
            if (Alaska.getMainModel().getSystemMessages() != null) {
                List<SystemMessage> messageList = Alaska.getMainModel().getSystemMessages().get();
                if (messageList != null && messageList.size() > 0) {
                    boolean haveSystemMessageNotification = false;
                    boolean haveSystemMessageToDisplay = false;
                    for (SystemMessage message : messageList) {
                        if (message.visible == TriState.YES) {
                            haveSystemMessageToDisplay = true;
                            // Only visible messages that carry a group id are checked against the
                            // group model.
                            if ((SystemMessageUtil.hasGroupId(message))) {
                                String gidblocksmack = SystemMessageUtil.getGroupId(message);
                                if (Alaska.getMainModel().getGroupInfo(gidblocksmack).exists == TriState.MAYBE) {
                                    haveSystemMessageNotification = true;
                                }
                            }
                        }
                    }

                    if (haveSystemMessageToDisplay && !haveSystemMessageNotification) {
                        systemMessageLayout.setVisibility(View.VISIBLE);
                        if (messageList == null) {
                            throw new NullPointerException("messageList can not be null");
                        }
                        // The adapter gets the model's list itself and is then told to redraw.
                        systemMessageAdapter.messages = messageList;
                        systemMessageAdapter.notifyChanged();
                        // The list is sized in avatar-height rows. When expanded it is one row per
                        // entry, so with an avatar_size of 48px and 3 entries it is 144px. When
                        // collapsed it is a single row.
                        if (systemMessageList.isGroupExpanded(0)) {
                            ViewGroup.LayoutParams params = systemMessageList.getLayoutParams();
                            params.height = getResources().getDimensionPixelSize(R.dimen.avatar_size) * systemMessageList.getCount();
                            systemMessageList.setLayoutParams(params);
                        } else {
                            ViewGroup.LayoutParams params = systemMessageList.getLayoutParams();
                            params.height = getResources().getDimensionPixelSize(R.dimen.avatar_size);
                            systemMessageList.setLayoutParams(params);
                        }
                    }
                } else {
                    systemMessageLayout.setVisibility(View.GONE);
                }
            }

        }
    };
    /**
     * Turns chatCountMonitor's total into the plural "invites received" label and shows the
     * invites row; a total of zero or less hides the row.
     */
    private final BackgroundTask invitesMonitor = new BackgroundTask((byte) 0) {
        @Override
        protected void run() throws TaskException {
            int invitesTotal = chatCountMonitor.get();
            if (invitesTotal > 0) {
                invitesCount.setText(getResources().getQuantityString(R.plurals.invites_received_chat_item_count, invitesTotal, invitesTotal));
                invitesItem.setVisibility(View.VISIBLE);
            } else {
                invitesItem.setVisibility(View.GONE);
            }

        }
    };
    /**
     * Gate read by privateChatMonitor; the private chat row can only show while this holds true.
     * onDestroy sets the field to null.
     */
    public ObservableValue<Boolean> privateChatReady = new ObservableValue<Boolean>(true);
    private ChatsFragmentListAdapter chatsAdapter;
    /**
     * Built in onCreateView; it delegates to a loader shared through DataStore, and getChatCount
     * reads its size.
     */
    private CachedLoader<ListItem> chatsLoader;
    private ListView chatsList;
    private View emptyLayout;
    private ScrollTracker chatListScrollListener;
    /**
     * Set true by enableMonitors when MainFragment reports a new chat list entry. adsMonitor then
     * records one visit and clears it, so each entry is counted once.
     */
    private boolean newChatListVisit;
    /**
     * enableMonitors resets this to false; adsMonitor sets it after purging browsed ads, so the
     * purge runs once per activation.
     */
    private boolean adsNeedReload;

    /**
     * Returns true if the list of ListItems contains a removable chat (SummaryItem, ProfileItem, or GroupItem).
     *
     * @param items - A list of ListItems to check.
     * @return true if the list contains a removable chat item, false otherwise.
     */
    private static boolean containsRemovableChat(final ArrayList<ListItem> items) {
        // A null list returns false. Ad items and banner items never count, so a contextual delete
        // that holds only those skips the confirmation dialog.
        if (items != null) {
            for (final ListItem i : items) {
                if (i instanceof SummaryItem || i instanceof ListItem.ProfileItem || i instanceof GroupItem) {
                    return true;
                }
            }
        }
        return false;
    }

    private Context context;
    private MemberListAdapter listAdapter;
    /**
     * Shows the private chat row only when every condition holds: the manager exists, its
     * conversation URI is non-empty, that conversation exists (YES), privateChatReady is true, and
     * the request state is ESTABLISHED. Any failed check falls through to the final line, which
     * hides the row.
     */
    private final BackgroundTask privateChatMonitor = new BackgroundTask((byte) 0) {
        @Override
        protected void run() throws TaskException {
            ConversationUtil conversationUtil = Alaska.getMainModel().privateChatManager;

            if (conversationUtil != null) {
                final String pcuri = conversationUtil.conversationUri.get();
                if (!TextUtils.isEmpty(pcuri)) {
                    Conversation pc = Alaska.getMainModel().getConversation(pcuri);
                    if (pc.exists == TriState.YES) {
                        final ConversationUtil.RequestInfo requestInfo = new ConversationUtil.RequestInfo(pc.privateChatData);
                        if (privateChatReady.get() && requestInfo.state == ConversationUtil.RequestState.STATE_ESTABLISHED) {
                            // The last message is looked up by the conversation URI's last path
                            // segment and the conversation's lastMessageId.
                            Message2 msg = Alaska.getMainModel().getMessage(MessageFormatter.lastPathSegment(pc.uri), pc.lastMessageId);
                            // An incoming message not yet Read makes the title bold and shows the
                            // notification subtitle; anything else restores the normal title and
                            // hides the subtitle.
                            if (msg.incoming && !(msg.status == Message2.DeliveryState.Read)) {
                                privateChatTitle.setTypeface(null, Typeface.BOLD);
                                privateChatSubtitle.setVisibility(View.VISIBLE);
                                privateChatSubtitle.setText(R.string.private_chat_message_notification_title);
                            } else {
                                privateChatTitle.setTypeface(null, Typeface.NORMAL);
                                privateChatSubtitle.setVisibility(View.GONE);
                            }
                            privateChatItem.setVisibility(View.VISIBLE);
                            return;
                        }
                    }
                }
            }

            privateChatItem.setVisibility(View.GONE);
        }
    };
    private DialogInterface.OnClickListener dialogDeleteListener;
    private ContextualMenuHandler<ListItem> chatsActionMode;
    /**
     * Determines whether the current fragment is Messages or Groups fragment.
     */
    private boolean isMessagesTab;
    private View invitesItem;
    private TextView invitesCount;
    private View privateChatItem;
    private TextView privateChatTitle;
    private TextView privateChatSubtitle;
    private AlertDialog systemMessageDialog;
    private SystemMessage selectedSystemMessage;

    /**
     * Decides whether to request chat-list ads. It returns false while a precondition is not met:
     * ads not ready, conversations or groups still pending, an ad just carried forward, or a
     * positioned ad not yet rendered. It returns true once it has either ruled ads out or handled
     * the fetch. enableMonitors starts it only when it is not already active.
     */
    private final TaskRunner adsMonitor = new TaskRunner() {
        @Override
        protected boolean runUntilTrue() throws TaskException {

            AppLogger.logDebug("Insert ChatList ads - ChatListInsertAdsMonitor running");
            // Check if ads are ready
            if (!Alaska.getDataModel().isChatListAdsReady()) {
                AppLogger.logDebug("Insert ChatList ads - ChatListInsertAdsMonitor: the  ads are not ready. Not going to insert Ads in ChatList");
                return false;
            }

            // Remove browsed ads, only once per activation of this monitor
            if (!adsNeedReload) {
                // Collects every chat-list ad marked browsed, cancels any prefetch in progress,
                // and deletes those ads before new ones are positioned.
                AdsModel adModel = Alaska.getDataModel();
                List<String> browsedAds = new ArrayList<String>();
                List<SponsoredAd> ads = adModel.getChatListAds().get();
                for (SponsoredAd ad : ads) {
                    if (ad.browsed) {
                        browsedAds.add(ad.adId);
                    }
                }
                if (browsedAds.size() > 0) {
                    adModel.prefetcher.cancelFetch();
                    AppLogger.logDebug(AdsModel.logTag + "Removing browsed ChatList ads " + browsedAds);
                    AdConfigs.deleteAds(browsedAds);
                }
                adsNeedReload = true;
            }

            // Check if chat lists are ready
            if (Alaska.getMainModel().getConversations().isPending() || Alaska.getBbidModel().getGroups().isPending()) {
                AppLogger.logDebug("Insert ChatList ads - ChatListInsertAdsMonitor: the chat lists are not ready. Not going to insert Ads in ChatList");
                return false;
            }

            int chatsCount = Alaska.getMainModel().getChatCount();

            if (!Alaska.getDataModel().isChatListAdsEnabled()) {
                AppLogger.logDebug("Insert ChatList ads - ChatListInsertAdsMonitor: the ads are not enabled. Not going to insert Ads in ChatList");

                // The same visit bookkeeping appears on each path that ends the run: the visit
                // counter goes up by one and the current chat count is added to the running chat
                // total. For example, two visits with 7 and 9 chats give visits 2 and total 16.
                // The flag is then cleared so a later run does not count the visit again.
                if (newChatListVisit) {
                    ConfigEntries tracker = Alaska.getEventTracker();
                    tracker.chatListVisits++;
                    tracker.chatListChats = tracker.chatListChats + chatsCount;
                    AppLogger.logDebug("Mixpanel Track Chat List Visits = " + tracker.chatListVisits + ", total = " + tracker.chatListChats);
                    newChatListVisit = false;
                }

                return true;
            }

            // While the prefetcher's cool-off flag is set, the run ends without inserting ads.
            if (Alaska.getDataModel().prefetcher.coolOff.get()) {
                AppLogger.logDebug("Insert ChatList ads - ChatListInsertAdsMonitor: CoolOff period is not expired. Not going to insert Ads in ChatList");

                if (newChatListVisit) {
                    ConfigEntries tracker = Alaska.getEventTracker();
                    tracker.chatListVisits++;
                    tracker.chatListChats = tracker.chatListChats + chatsCount;
                    AppLogger.logDebug("Mixpanel Track Chat List Visits = " + tracker.chatListVisits + ", total = " + tracker.chatListChats);
                    newChatListVisit = false;
                }

                return true;
            }

            int minChatsRequired = Alaska.getDataModel().getMinChatsRequired();
            int chatFreq = Alaska.getDataModel().getChatFreq();
            Alaska.getDataModel();
            AdsModel.getMaxChatListAds();
            // The result of getMaxChatListAds is not stored; this local value of 1 is what the
            // position arithmetic below uses.
            int maxChatListAds = 1;

            int firstChatListInsertPos = Alaska.getDataModel().getFirstChatListInsertPos();

            // With a pinned chat, an insert position of 1 or less moves down one place. For
            // example, 1 becomes 2, while a position of 3 is left unchanged.
            if ((firstChatListInsertPos <= 1) && Alaska.getMainModel().hasPinnedChat()) {
                firstChatListInsertPos++;
            }

            AppLogger.logDebug("Insert ChatList ads - chatFreq=%d, minChatsRequired=%d, maxChatListAds=%d, firstChatListInsertPos=%d, chats size=%d", chatFreq, minChatsRequired, maxChatListAds, firstChatListInsertPos, chatsCount);
            if (chatsCount < minChatsRequired) {
                AppLogger.logDebug("Insert ChatList ads - ChatListInsertAdsMonitor: The active chats are less then %d. Not going to insert Ads in ChatList.", minChatsRequired);

                if (newChatListVisit) {
                    ConfigEntries tracker = Alaska.getEventTracker();
                    tracker.chatListVisits++;
                    tracker.chatListChats = tracker.chatListChats + chatsCount;
                    AppLogger.logDebug("Mixpanel Track Chat List Visits = " + tracker.chatListVisits + ", total = " + tracker.chatListChats);
                    newChatListVisit = false;
                }

                return true;
            }

            // carryForwardAds is called on every run that gets this far; when it reports true, the
            // run returns false below and waits for the list change on the saved position.
            boolean carriedForward = Alaska.getDataModel().carryForwardAds(true);

            int maxAdsCount;
            // With chatsCount 10, first position 2 and frequency 4, the check is 10 >= 5, so
            // (10-2+1)/4 = 2, plus 1 gives 3, and min(1, 3) gives 1. With chatsCount 3 the check
            // fails and the else branch also gives 1. With maxChatListAds at 1, both branches
            // yield 1.
            if (chatsCount >= firstChatListInsertPos + chatFreq - 1) {
                maxAdsCount = Math.min(maxChatListAds, Math.max(0, (chatsCount - firstChatListInsertPos + 1) / chatFreq) + 1);
            } else {
                maxAdsCount = 1;
            }

            AppLogger.logDebug("Insert ChatList ads - ChatListInsertAdsMonitor: The max number of ads expected to be inserted in chats list: " + maxAdsCount);

            if (carriedForward) {
                AppLogger.logDebug("Insert ChatList ads - An ad is just positioned. Waiting for bbmcore to send listChange message on saved position.");
                return false;
            }

            // This path goes on to fetch ads, so the visit is counted here, after the
            // carried-forward wait has returned early.
            if (newChatListVisit) {
                ConfigEntries tracker = Alaska.getEventTracker();
                tracker.chatListVisits++;
                tracker.chatListChats = tracker.chatListChats + chatsCount;
                AppLogger.logDebug("Mixpanel Track Chat List Visits = " + tracker.chatListVisits + ", total = " + tracker.chatListChats);
                newChatListVisit = false;
            }

            // Check if all positioned ads are rendered
            boolean adsNeedsToBeFetchedAgain = false;
            List<SponsoredAd> ads = Alaska.getDataModel().getChatListAds().get();
            for (SponsoredAd ad : ads) {
                // An ad whose ordering index lies between 1 and maxAdsCount but that is not yet
                // rendered holds back the fetch, and the run returns false to try again.
                long pos = AdConfigs.getOrderingIndex(ad);
                if (pos > 0 && pos <= maxAdsCount && !ad.rendered) {
                    AppLogger.logDebug("Insert ChatList ads - The ad %s is not rendered yet", ad.adId);
                    adsNeedsToBeFetchedAgain = true;
                }
            }

            if (adsNeedsToBeFetchedAgain) {
                AppLogger.logDebug("Insert ChatList ads - Waiting ads to be rendered");
                return false;
            }

            ChatListAds prefetcher = Alaska.getDataModel().prefetcher;
            AppLogger.logDebug("Fetch chatlist ads");
            // A fetch starts only when no cool-off is in effect and no fetch task is active.
            // Either way the run ends with true.
            if (Alaska.getDataModel().prefetcher.coolOff.get()) {
                AppLogger.logDebug("Request ChatList Ads - not going to request batch of ads, the colloff is not expired");
            } else if (prefetcher.fetchTask.active) {
                AppLogger.logDebug("Request ChatList Ads - A fetch request already in progress.");
            } else {
                prefetcher.fetchTask.start();
            }
            return true;
        }
    };
    /**
     * The list counts as empty only when there are no chats, no system messages and no invites.
     */
    private Loader<Boolean> emptyStateLoader = new Loader<Boolean>() {
        @Override
        protected Boolean compute() throws TaskException {
            return getChatCount() <= 0 && Alaska.getMainModel().getSystemMessages().get().size() <= 0
                    && chatCountMonitor.get() <= 0;
        }
    };
    /**
     * Toggles the empty-state layout from emptyStateLoader on each run.
     */
    BackgroundTask emptyStateMonitor = new BackgroundTask((byte) 0) {
        @Override
        protected void run() throws TaskException {
            if (emptyStateLoader.get()) {
                emptyLayout.setVisibility(View.VISIBLE);
            } else {
                emptyLayout.setVisibility(View.GONE);
            }
        }
    };
    /**
     * Group count and group limit; enableMonitors activates both, disableMonitors disposes them,
     * and the join-group menu action compares them.
     */
    private final Loader<Integer> groupLimitCounter = Alaska.getBbidModel().getGroupCountLoader();
    private Loader<Integer> groupLimitMax = Alaska.getBbidModel().getMaxGroupCountLoader();

    @Override
    public final String itemKey(final Object object) {
        // Chat items are given no key; the system-message callback below uses the class name
        // instead.
        return null;
    }

    @Override
    public final void onItemClicked(final Object item) {
        // Taps on a chat list row go through the same routing as the contextual open actions.
        openChatItem((ListItem) item);
    }

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((BaliWatchedActivity) getActivity()).getComponent3().inject(this);
    }

    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        Alaska.getDataModel().isChatListAdsReady();

        context = inflater.getContext();
        setHasOptionsMenu(true);

        // The layout resource id comes from Main.setFragmentChat() instead of a fixed R.layout
        // entry.
        final View content = inflater.inflate(Main.setFragmentChat(), container, false);

        AppLogger.logLifecycle("onCreateView", ChatTabsFragment.class);
        emptyLayout = content.findViewById(R.id.chats_empty_layout);
        chatsList = (ListView) content.findViewById(R.id.chatslist);

        chatListScrollListener = new ScrollTracker();

        Bundle args = getArguments();
        // The fragment expects arguments; when the isMessages flag is missing it defaults to
        // false, which selects the groups tab.
        isMessagesTab = args.getBoolean(".extra.isMessages", false);
        // Accessibility description depends on the tab
        if (isMessagesTab) {
            chatsList.setContentDescription(getString(R.string.chat_list_messages_content_desc));
        } else {
            chatsList.setContentDescription(getString(R.string.chat_list_groups_content_desc));
        }

        // Reuses the chats loader that DataStore holds through a weak reference, one for messages
        // and one for groups, so instances can share it while it is still referenced. When the
        // reference has been cleared, a new loader is built and stored back.
        chatsLoader = new CachedLoader<ListItem>() {
            @Override
            protected List<ListItem> compute() throws TaskException {
                List<ListItem> chats;
                if (isMessagesTab) {
                    DataStore dataStore = Alaska.getMainModel();
                    CachedLoader loader = dataStore.messageChatsLoaderRef.get();
                    if (loader == null) {
                        loader = new MessageChatsLoader(dataStore);
                        dataStore.messageChatsLoaderRef = new WeakReference<>(loader);
                    }
                    chats = loader.get();
                } else {
                    DataStore dataStore = Alaska.getMainModel();
                    CachedLoader loader = dataStore.groupChatsLoaderRef.get();
                    if (loader == null) {
                        loader = new GroupChatsLoader(dataStore);
                        dataStore.groupChatsLoaderRef = new WeakReference<>(loader);
                    }
                    chats = loader.get();
                }

                return chats;
            }
        };

        // Only the first visible index is compared between callbacks: a larger index calls
        // onScrolledUp, a smaller one calls onScrolledDown, and an equal one calls neither. The
        // previous index is updated even when no listener is set.
        chatsList.setOnScrollListener(new ScrollTracker() {
            int previousFirstVisible = 0;

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
                if (scrollListener != null) {
                    if (firstVisibleItem > previousFirstVisible) {
                        scrollListener.onScrolledUp();
                    } else if (firstVisibleItem < previousFirstVisible) {
                        scrollListener.onScrolledDown();
                    }
                }
                previousFirstVisible = firstVisibleItem;
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                super.onScrollStateChanged(view, scrollState);
            }

        });

        // The header is inflated for both tabs but added to the list only in the messages tab; the
        // views below are looked up and written by the monitors in either tab.
        final View topHeaderLayout = inflater.inflate(R.layout.view_chat_header_items, chatsList, false);
        if (isMessagesTab) {
            chatsList.addHeaderView(topHeaderLayout);
        }

        systemMessageLayout = topHeaderLayout.findViewById(R.id.system_message_layout);
        systemMessageList = (ExpandableListView) topHeaderLayout.findViewById(R.id.system_message_list);
        privateChatItem = topHeaderLayout.findViewById(R.id.private_chat_item);
        privateChatTitle = (TextView) topHeaderLayout.findViewById(R.id.private_chat_title);
        privateChatSubtitle = (TextView) topHeaderLayout.findViewById(R.id.private_chat_subtitle);
        // Opens the private conversation for the current URI; an empty URI makes the tap do
        // nothing. NEW_TASK is added because the intent is started from the stored context.
        privateChatItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                String pcuri = Alaska.getMainModel().privateChatManager.conversationUri.get();
                if (!TextUtils.isEmpty(pcuri)) {
                    final Intent intent = new Intent(context, PrivateConversationActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("conversation_uri", pcuri);
                    context.startActivity(intent);
                }
            }
        });

        invitesItem = topHeaderLayout.findViewById(R.id.invites_item);
        invitesCount = (TextView) topHeaderLayout.findViewById(R.id.invites_count);
        // Opens the invites screen; the invites row is only visible when invitesMonitor finds a
        // total above zero.
        invitesItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                AppLogger.logLifecycle("Transition invite activity", ChatTabsFragment.class);
                Intent inviteIntent = new Intent(getActivity(), InvitesActivity.class);
                startActivity(inviteIntent);
            }
        });

        final int avatarImageSize = getResources().getDimensionPixelSize(R.dimen.updates_item_avatar_size);
        // Avatar loader for list rows: images fade in, the channel placeholder is set but not
        // shown, and the thumbnail memory cache is set to 1024.
        avatarLoader = new AvatarLoader(getActivity(), avatarImageSize);
        avatarLoader.fadeIn = true;
        avatarLoader.setPlaceholder(R.drawable.default_channel);
        ThumbnailCache.Params cacheParams = new ThumbnailCache.Params();
        cacheParams.memoryCacheSize = 1024;
        avatarLoader.setConfig(cacheParams);
        avatarLoader.showPlaceholder = false;

        chatsAdapter = new ChatsFragmentListAdapter(chatsLoader, getActivity(), bbmCore, chatRepository,
                avatarLoader, chatListScrollListener, preferences.check("chat_new_bubble_enabled"));
        // The chats adapter is wrapped by MemberListAdapter, and that wrapper is what the list
        // shows; resume, pause and dispose calls go to the wrapper.
        listAdapter = new MemberListAdapter(getActivity(), chatsAdapter);
        listAdapter.mode = 3;
        chatsList.setAdapter(listAdapter);
        // Chat selections call back into this fragment, and system-message selections call back
        // into the inner ActionCallback; both use the main toolbar.
        chatsActionMode = new ContextualMenuHandler<ListItem>(
                getActivity(), this, chatsList, R.id.main_toolbar);
        systemMessageActionMode = new ContextualMenuHandler<Object>(
                getActivity(), new ActionCallback(), systemMessageList, R.id.main_toolbar);

        // Don't allow both chat mode and system message mode
        systemMessageActionMode.setBlockingHandler(chatsActionMode);
        chatsActionMode.setBlockingHandler(systemMessageActionMode);

        systemMessageAdapter = new SystemMessageAdapter();
        systemMessageList.setAdapter(systemMessageAdapter);
        systemMessageList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(final ExpandableListView parent, final View v,
                                        final int groupPosition, final long id) {
                // While a chat action mode is active, group clicks are consumed so the
                // system-message list cannot expand or collapse.
                if (chatsActionMode.isInActionMode()) {
                    return true;
                }
                return false;
            }
        });

        systemMessageList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                // Expanding sizes the list to one avatar-height row per entry, matching
                // systemMessageMonitor's expanded branch.
                ViewGroup.LayoutParams params = systemMessageList.getLayoutParams();
                params.height = getResources().getDimensionPixelSize(R.dimen.avatar_size) * systemMessageList.getCount();
                systemMessageList.setLayoutParams(params);
                if (systemMessageAdapter.getChildrenCount(groupPosition) == 0) {
                    SystemMessage message = (SystemMessage) systemMessageAdapter.getChild(groupPosition, 0);
                    showSystemMessageDialog(message);
                }
            }
        });

        systemMessageList.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
            @Override
            public void onGroupCollapse(int groupPosition) {
                // Collapsing ends any system-message action mode before shrinking the list back to
                // one row.
                systemMessageActionMode.finishActionMode();
                ViewGroup.LayoutParams params = systemMessageList.getLayoutParams();
                params.height = getResources().getDimensionPixelSize(R.dimen.avatar_size);
                systemMessageList.setLayoutParams(params);
                if (systemMessageAdapter.getChildrenCount(groupPosition) == 0) {
                    SystemMessage message = (SystemMessage) systemMessageAdapter.getChild(groupPosition, 0);
                    showSystemMessageDialog(message);
                }
            }
        });

        systemMessageList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent,
                                        View v,
                                        int groupPosition,
                                        int childPosition,
                                        long id) {
                // A child tap opens the message dialog only when neither action mode is active. It
                // always returns true, so the tap is consumed either way.
                if (!chatsActionMode.isInActionMode() && !systemMessageActionMode.isInActionMode()) {
                    SystemMessage message = (SystemMessage) systemMessageAdapter.getChild(groupPosition, childPosition);
                    showSystemMessageDialog(message);
                }
                return true;
            }
        });

        // Restores the system message whose dialog was open when state was saved; onResume then
        // reopens the dialog for it.
        if (savedInstanceState != null) {
            String messageId = savedInstanceState.getString("SavedSystemMessageId");
            if (messageId != null && !TextUtils.isEmpty(messageId)) {
                selectedSystemMessage = Alaska.getMainModel().getSystemMessage(messageId);
            }

        }
        if (savedListPosition > 0) {
            chatsList.setSelection(savedListPosition);
        }

        return content;
    }

    @Override
    public final void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        // Both the chat and the groups menus are inflated into the same menu in both tabs.
        inflater.inflate(R.menu.menu_chat_fragment, menu);
        inflater.inflate(R.menu.menu_groups_fragment, menu);

        MenuItem globalSearchItem = menu.findItem(R.id.menu_global_search);
        // The search item may be absent from the inflated menus, so its click handler is attached
        // only when it is found.
        if (globalSearchItem != null) {
            globalSearchItem.setOnMenuItemClickListener(
                    new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            Intent intent = new Intent(getActivity(), InAppSearchActivity.class);
                            getActivity().startActivity(intent);
                            return true;
                        }
                    });
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public final void onPrepareOptionsMenu(final Menu menu) {
        if (menu != null) {
            MenuItem teamCareItem = menu.findItem(R.id.menu_bbm_team_care);
            if (teamCareItem != null) {
                // The team-care entry is shown only while the model reports it available, and this
                // is checked each time the menu is prepared.
                teamCareItem.setVisible(Alaska.getMainModel().isTeamCareAvailable());
            }
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public final boolean onOptionsItemSelected(final MenuItem item) {
        boolean isHandled = true;
        switch (item.getItemId()) {
            case R.id.menu_invite:
                ((MainActivity) getActivity()).showInviteMenu();
                break;
            case R.id.menu_start_chat:
                ContactNavigator.startNewChat((MainActivity) getActivity());
                break;
            case R.id.menu_bbm_group_chat:
                ((MainActivity) getActivity()).openActivity(StartGroupChatActivity.class);
                break;
            case R.id.menu_bbm_team_care:
                Intent intent = new Intent(getActivity(), TeamChatSetupActivity.class);
                getActivity().startActivity(intent);
                break;
            case R.id.menu_broadcast_message:
                ((MainActivity) getActivity()).openActivity(BroadcastActivity.class);
                break;
            case R.id.menu_join_group:
                // Joining is refused once the group count reaches the limit. The toast shows the
                // limit.
                if (groupLimitCounter.get() >= groupLimitMax.get()) {
                    UiUtils.showToast(getContext(), String.format(getString(R.string.group_max_limit), groupLimitMax.get()), Gravity.TOP, 0, 100, 1);
                } else {
                    FragmentActivity activity = this.getActivity();
                    // getActivity() can be null once the fragment is detached, so the scan is
                    // started only with a live activity.
                    if (activity != null) {
                        InviteHelper.startScan(activity, 1000, Alaska.getMainModel().localUri());
                    }
                }
                break;
            default:
                // Unmatched items go to the superclass, and its answer becomes the return value.
                isHandled = super.onOptionsItemSelected(item);
                break;
        }
        return isHandled;
    }

    private void showSystemMessageDialog(final SystemMessage message) {
        // Does nothing when the activity is gone or finishing. Otherwise any open dialog is
        // dismissed first, so only one system-message dialog exists at a time.
        if (getActivity() != null && !getActivity().isFinishing()) {
            if (systemMessageDialog != null && systemMessageDialog.isShowing()) {
                systemMessageDialog.dismiss();
                systemMessageDialog = null;
            }
            // Remembered so onSaveInstanceState and onResume can bring the dialog back; the
            // dismiss and cancel listeners clear it.
            selectedSystemMessage = message;
            final String messageId = message.id;

            // Deletion sends a listRemove request for the "systemMessage" list holding one object
            // with the message id; a JSON failure is only logged.
            dialogDeleteListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    try {
                        ArrayList<JSONObject> requestList = Lists.newArrayList(new JSONObject().put("id", messageId));
                        Alaska.getMainModel().send(DataStore.AppRequestFactory.listRemove(requestList, "systemMessage"));
                    } catch (JSONException e) {
                        AppLogger.logError(e, getClass());
                    }
                }
            };

            final Context dialogContext = this.context;
            final String content = message.content;
            final DialogInterface.OnClickListener deleteListener = dialogDeleteListener;
            final AlertDialog.Builder builder = new AlertDialog.Builder(dialogContext, R.style.BBMAppTheme_dialog);
            final View dialogView = ((LayoutInflater) dialogContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.alertdialog_system_message, null);
            final BbmWebView webView = (BbmWebView) dialogView.findViewById(R.id.system_message_webview);
            webView.setOption(210, false);
            BbmWebView.initSettings(webView);
            // When web views are deferred, the web view starts hidden and DialogWebViewClient
            // receives both the web view and the dialog view.
            if (UiUtils.isWebViewDeferred()) {
                webView.setVisibility(View.GONE);
                webView.setWebViewClient(new DialogWebViewClient(dialogContext, webView, dialogView));
            }
            if (!TextUtils.isEmpty(null)) {
                webView.loadUrl(null);
            } else {
                // The message body is rendered as HTML text with UTF-8 encoding and no base URL.
                webView.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null);
            }
            builder.setView(dialogView);
            if (deleteListener != null) {
                builder.setNegativeButton(dialogContext.getResources().getString(R.string.delete), deleteListener);
            }
            builder.setPositiveButton(dialogContext.getResources().getString(R.string.save), new DialogSaveListener());
            systemMessageDialog = builder.show();

            // An unread message is marked read by a listChange request carrying its id and read
            // set to true; a JSON failure here is ignored.
            if (!message.read) {
                try {
                    ArrayList<JSONObject> requestList = Lists.newArrayList(new JSONObject().put("id", messageId).put("read", true));
                    Alaska.getMainModel().send(DataStore.AppRequestFactory.listChange(requestList, "systemMessage"));
                } catch (JSONException e) {
                    // Do nothing.
                }
            }

            // Tells the notification manager which message is on screen and refreshes its
            // listeners; dismiss, cancel and onPause reset this to null.
            Alaska.getNotificationManager().setShownSystemMessage(messageId);
            Alaska.getNotificationManager().refreshListeners();

            // Dismiss and cancel both clear the dialog field and the selected message, so onResume
            // will not reopen a dialog the user closed.
            systemMessageDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    Alaska.getNotificationManager().setShownSystemMessage((String) null);
                    systemMessageDialog = null;
                    selectedSystemMessage = null;
                }
            });

            systemMessageDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    Alaska.getNotificationManager().setShownSystemMessage((String) null);
                    systemMessageDialog = null;
                    selectedSystemMessage = null;
                }
            });
        }
    }

    @Override
    public final void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Monitors start as soon as the view exists; onResume calls enableMonitors again.
        enableMonitors();
    }

    @Override
    public final void onStop() {
        super.onStop();
        // Pairs with the enableMonitors call in onViewCreated; onPause also calls disableMonitors.
        disableMonitors();
    }

    /**
     * Turns on ad prefetching and clears adsNeedReload first, so adsMonitor purges browsed ads
     * again on this activation. Then it records a new visit if MainFragment flagged one, starts
     * the tab timer, clears the new-message globals, and requests a chat list refresh. Only after
     * that are the adapter, monitors and loaders started.
     */
    @Override
    public final void enableMonitors() {
        // Enable ads prefetching
        Alaska.getDataModel().setPrefetchEnabled(true);
        // Reset reload flag
        adsNeedReload = false;

        // Prefetch post ads on a new visit to the list
        MainActivity activity = ((MainActivity) getActivity());

        boolean prefetchAds = false;

        // The activity is cast to MainActivity without a check. MainFragment's newChatListEntry
        // flag is read and then cleared, so only the first call after an entry is treated as a new
        // visit.
        if (activity.mMainFragment != null) {
            MainFragment mainFragment = activity.mMainFragment;
            prefetchAds = mainFragment.newChatListEntry == true;
            mainFragment.newChatListEntry = false;
        }

        if (prefetchAds) {
            newChatListVisit = true;
            UiUtils.prefetchPostAds(context, false);
            AppLogger.logDebug("Insert ChatList ads - New entry in Chats List, Prefetch Post ads.");
        } else {
            AppLogger.logDebug("Insert ChatList ads - Not a new entry in Chats List, not going to prefetch Post ads.");
        }

        Alaska.getEventTracker().startTimer(ConfigEntries.Metric.TimeInChatsTab);

        // Clear the new message flags
        Alaska.getMainModel().setGlobal("hasNewMessage", false);
        Alaska.getMainModel().setGlobal("hasNewSystemMessage", false);

        Alaska.getBbidModel().send(new SyncScheduler.SyncRequests.ChatListRefresh().build());

        listAdapter.resume();
        invitesMonitor.start();
        privateChatMonitor.start();
        systemMessageMonitor.start();
        emptyStateMonitor.start();
        // adsMonitor is started only when it is not already active.
        if (!adsMonitor.active) {
            adsMonitor.start();
        }
        groupLimitCounter.activate();
        groupLimitMax.activate();

        // chatsLoader is null until onCreateView has built it and after onDestroy has cleared it.
        if (chatsLoader != null) {
            chatsLoader.activate();
        }

    }

    @Override
    public final void disableMonitors() {
        // Any open action mode is ended before the monitors stop.
        if (chatsActionMode != null) {
            chatsActionMode.finishActionMode();
        }
        if (systemMessageActionMode != null) {
            systemMessageActionMode.finishActionMode();
        }
        listAdapter.pause();
        invitesMonitor.stop();
        privateChatMonitor.stop();
        systemMessageMonitor.stop();
        emptyStateMonitor.stop();
        AppLogger.logLifecycle("onPause", ChatTabsFragment.class);
        Alaska.getEventTracker().stopTimer(ConfigEntries.Metric.TimeInChatsTab);
        // Dismissing here triggers the dismiss listener, which clears selectedSystemMessage and
        // the shown-message marker.
        if (systemMessageDialog != null && systemMessageDialog.isShowing()) {
            systemMessageDialog.dismiss();
        }
        UiUtils.cancelToast();

        // Stops the ad monitor before prefetching is switched off.
        if (adsMonitor != null) adsMonitor.stop();
        // Disable ads prefetching
        Alaska.getDataModel().setPrefetchEnabled(false);

        // The group limit loaders are disposed here and activated again by the next
        // enableMonitors; chatsLoader is not touched and stays active until onDestroy.
        groupLimitCounter.dispose();
        groupLimitMax.dispose();
    }

    @Override
    public final void refreshData() {
        if (chatsList != null) {
            // Refreshing the tab only scrolls the list back to the top.
            chatsList.smoothScrollToPosition(0, 0);
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        AppLogger.logLifecycle("onResume", ChatTabsFragment.class);
        // The stored message is fetched again by id, so the dialog shows the model's current copy.
        if (selectedSystemMessage != null) {
            String messageId = selectedSystemMessage.id;
            if (!TextUtils.isEmpty(messageId)) {
                SystemMessage message = Alaska.getMainModel().getSystemMessage(messageId);
                showSystemMessageDialog(message);
            }
        }
        enableMonitors();
    }

    @Override
    public final void setMenuVisibility(final boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        // Hiding the menu, as when the tab leaves view, ends both action modes.
        if (!menuVisible) {
            if (chatsActionMode != null) {
                chatsActionMode.finishActionMode();
            }
            if (systemMessageActionMode != null) {
                systemMessageActionMode.finishActionMode();
            }
        }
    }

    @Override
    public final void onPause() {
        // Monitors stop before super.onPause, and the shown system message is cleared so
        // notifications no longer treat it as on screen.
        disableMonitors();
        Alaska.getNotificationManager().setShownSystemMessage((String) null);
        super.onPause();
    }

    @Override
    public final void onDestroy() {
        AppLogger.logLifecycle("onDestroy ", ChatTabsFragment.class);
        // Tears down in a fixed order: adapter monitors, invites monitor, loader, list views,
        // wrapper adapter, listeners, dialog, avatar cache, then both action modes.
        chatsAdapter.stopMonitors();

        invitesMonitor.stop();

        if (chatsLoader != null) {
            chatsLoader.dispose();
            chatsLoader = null;
        }

        chatsList.removeAllViewsInLayout();
        chatsList.clearFocus();

        if (listAdapter != null) {
            listAdapter.dispose();
            listAdapter = null;
        }

        invitesItem.setOnClickListener(null);

        systemMessageList.removeAllViewsInLayout();
        systemMessageList.setOnGroupExpandListener(null);
        systemMessageList.setOnGroupCollapseListener(null);
        systemMessageList.setOnLongClickListener(null);

        dialogDeleteListener = null;
        systemMessageAdapter = null;
        selectedSystemMessage = null;

        if (systemMessageDialog != null && systemMessageDialog.isShowing()) {
            systemMessageDialog.dismiss();
        }
        // The dialog field is cleared whether or not the dialog was showing.
        systemMessageDialog = null;

        if (avatarLoader != null) {
            avatarLoader.closeCache();
        }
        if (privateChatReady != null) {
            privateChatReady = null;
        }

        chatsActionMode.release();
        systemMessageActionMode.release();

        super.onDestroy();
    }

    /**
     * Returns the total count of chats that are visible in the Chats tab.  Returns zero if invoked before the loader has loaded.
     */
    private int getChatCount() {
        // Both the loader and its result can be null, and either case counts as zero chats.
        return chatsLoader != null && chatsLoader.get() != null ? chatsLoader.get().size() : 0;
    }

    @Override
    public final boolean onMenuItemClicked(final MenuItem menuItem, final ArrayList selectedItems) {
        // While the menu is hidden the click reports handled without acting.
        if (!isMenuVisible()) {
            return true;
        }
        // An empty selection is left unhandled.
        if (selectedItems.size() <= 0) {
            return false;
        }
        switch (menuItem.getItemId()) {
            case R.id.contextual_block_chat: {
                // Block goes through the same confirmation as delete, with block preset to true.
                confirmChatDeletion(selectedItems, true);
                break;
            }
            case R.id.actionmode_leave_group: {
                ListItem baseItem = (ListItem) selectedItems.get(0);
                // A restore banner is removed by sending a delete request for its restore status.
                // A group profile item opens the leave-group dialog for its group. Only the first
                // selected item is used.
                if (baseItem instanceof BannerItem) {
                    final BannerItem item = (BannerItem) baseItem;
                    final GroupRestoreStatus status = item.restoreStatus;
                    final ArrayList<JSONObject> restoreStatusGroupRequests = new ArrayList<JSONObject>();
                    try {
                        JSONObject j = new JSONObject().put("restoreStatusId", status.id);
                        restoreStatusGroupRequests.add(j);
                        Alaska.getBbidModel().send(ContactStore.GroupRequestBuilder.delete(restoreStatusGroupRequests, "groupRestoreStatus"));
                    } catch (JSONException e) {
                        AppLogger.logError(e);
                    }
                } else if (baseItem instanceof ProfileItem) {
                    Group group = Alaska.getBbidModel().getGroup(((ProfileItem) baseItem).record.groupUri);
                    new LeaveGroupDialog(getActivity(), group, LeaveGroupDialog.Mode.LEAVE_GROUP, chatRepository).dialog.showDialog(getActivity());
                }
                break;
            }
            case R.id.contextual_open_group:
            case R.id.contextual_chat_list_ad_open:
            case R.id.contextual_profile_screen: {
                // Can only open one item at a time
                if (!selectedItems.isEmpty() && selectedItems.size() != 1) {
                    break;
                }
                ListItem selectedItem = (ListItem) selectedItems.get(0);
                if (selectedItem == null) {
                    return false;
                }
                if (selectedItem instanceof MessageItem) {
                    openChatItem(selectedItem);
                } else if (selectedItem instanceof ChatItem) {
                    openChatItem(selectedItem);
                } else if (selectedItem instanceof ProfileItem) {
                    ContactRecord tci = ((ProfileItem) selectedItem).record;
                    // A profile item without a group URI throws IllegalStateException instead of
                    // opening a profile.
                    if (tci.groupUri == null || tci.groupUri.isEmpty()) {
                        AppLogger.logError("ChatTabFragment: Group URI is empty.");
                        throw new IllegalStateException("Group URI is empty.");
                    }

                    ChatLogUtils.openGroupProfile(getContext(), tci.groupUri);
                    getActivity().overridePendingTransition(R.anim.fade_and_scale_in, R.anim.fade_out);
                } else if (selectedItem instanceof SummaryItem) {
                    // The profile shown is that of the conversation's first participant.
                    String userUri = ((SummaryItem) selectedItem).conversation.participants.get(0);
                    Intent intent = new Intent(getActivity(), ViewProfileActivity.class);
                    intent.putExtra("user_uri", userUri);
                    getActivity().startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.fade_and_scale_in, R.anim.fade_out);
                }
                break;
            }
            case R.id.contextual_delete: {
                // If any selected item is a chat, group or summary, every item goes through the
                // confirmation dialog. Otherwise ads are hidden and restore banners deleted right
                // away, with no dialog.
                if (containsRemovableChat(selectedItems)) {
                    confirmChatDeletion(selectedItems, false);
                } else {
                    for (final ListItem item : (ArrayList<ListItem>) selectedItems) {
                        if (item instanceof MessageItem) {
                            // Don't end (delete) these.  Add the ad to the system so it won't be shown again.
                            final AdItem adItem = ((MessageItem) item).adItem;
                            Alaska.getDataModel().removeClientAd(adItem);
                            AppLogger.logDebug("Insert ads in Chat - Added to removedAds:" + adItem.adId);
                        } else if (item instanceof ChatItem) {
                            // Don't end (delete) these.  Add the ad to the system so it won't be shown again.
                            Alaska.getDataModel().hideChatListAd(((ChatItem) item).sponsoredAd);

                        } else if (item instanceof BannerItem) {
                            final ArrayList<JSONObject> restoreStatusGroupRequests = new ArrayList<JSONObject>();
                            final BannerItem bannerItem = (BannerItem) item;
                            try {
                                JSONObject j = new JSONObject().put("restoreStatusId", bannerItem.restoreStatus.id);
                                restoreStatusGroupRequests.add(j);
                                Alaska.getBbidModel().send(ContactStore.GroupRequestBuilder.delete(restoreStatusGroupRequests, "groupRestoreStatus"));
                            } catch (JSONException e) {
                                AppLogger.logError(e);
                            }
                        }
                    }
                }
                break;
            }
            case R.id.contextual_select_all: {
                final int chatCount = getChatCount();
                if (chatCount > 1) {
                    // In the messages tab, adapter index 0 is the header view, so checking starts
                    // at 1. For example, with 8 adapter rows, rows 1 to 7 are checked.
                    int startSelection = isMessagesTab ? 1 : 0;
                    int lastItemIndex = chatsList.getAdapter().getCount() - 1;
                    chatsActionMode.listController.checkRange(startSelection, lastItemIndex);
                } else {
                    AppLogger.logWarning("select all action happen when chat list size is %d", chatCount, getClass());
                }
                // This case returns false after checking the range, unlike the other handled
                // cases, which return true.
                return false;
            }
            case R.id.contextual_clear_group_chat: {
                final ListItem selectedItem = (ListItem) selectedItems.get(0);
                // Only a group profile item gets the end-chat confirmation;
                // ClearChatConfirmListener receives the repository and the record.
                if (selectedItem instanceof ProfileItem) {
                    final ProfileItem profileItem = (ProfileItem) selectedItem;
                    AppLogger.logGestureEvent("Group Clear Chat Clicked", GroupConversationActivity.class);

                    final FragmentActivity activity = getActivity();
                    final ContactStore contactRepository = Alaska.getBbidModel();
                    final ContactRecord contactRecord = profileItem.record;
                    final AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.BBMAppTheme_dialog);
                    builder.setTitle(R.string.conversation_activity_end_chat_warning_title)
                            .setMessage(R.string.conversation_activity_end_chat_warning_message)
                            .setNegativeButton(R.string.cancel, new ClearChatCancelListener())
                            .setPositiveButton(R.string.chats_end_chat, new ClearChatConfirmListener(contactRepository, contactRecord));
                    builder.create().show();
                }
                break;
            }
            case R.id.contextual_delete_topic: {
                ListItem baseItem = (ListItem) selectedItems.get(0);
                // Only a group profile item opens the delete-topic dialog, in DELETE_TOPIC mode.
                if (baseItem instanceof ProfileItem) {
                    ProfileItem profileItem = (ProfileItem) baseItem;
                    ContactRecord rec = profileItem.record;
                    new DeleteTopicDialog(getActivity(), rec, LeaveGroupDialog.Mode.DELETE_TOPIC, chatRepository).dialog.showDialog(getActivity());
                }
                break;
            }
            default:
                return false;
        }
        return true;
    }

    @Override
    public final void populateMenu(final ActionMode mode, final Menu menu, final ArrayList selectedItems) {
        // A single selection builds a type-specific menu and title; several selections get delete,
        // plus select-all when not everything is selected.
        final int selectedCount = selectedItems.size();
        if (selectedCount <= 0)
            return;
        final int chatCount = getChatCount();
        chatsActionMode.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
        if (selectedCount > 1) { //Handle multi-select
            // When every chat is already selected, select-all is dropped. For example, 5 chats
            // with 5 selected show only delete.
            if (chatCount == selectedItems.size()) {
                ContextualMenuHandler.inflateMenu(singleDeleteMenus, mode, menu);
            } else {
                ContextualMenuHandler.inflateMenu(multiSelectMenus, mode, menu);
            }

            // The header title is the selected count, formatted for the current locale.
            chatsActionMode.setHeaderTitle(NumberFormat.getNumberInstance().format(selectedCount));
            // proper label for multiselect delete
            menu.findItem(R.id.contextual_delete).setTitle(getResources().getString(R.string.delete));
        } else { //Handle single select
            ListItem selectedItem = (ListItem) selectedItems.get(0);

            if (selectedItem != null) {
                final StringBuilder headerTitle = new StringBuilder();
                // An in-list ad takes its title from the ad item and gets select-all and delete.
                if (selectedItem instanceof MessageItem) {
                    final MessageItem messageItem = (MessageItem) selectedItem;
                    headerTitle.append(messageItem.adItem.getTitle());
                    ContextualMenuHandler.inflateMenu(multiSelectMenus, mode, menu);

                } else if (selectedItem instanceof ChatItem) {
                    ChatItem chatItem = (ChatItem) selectedItem;
                    final SponsoredAd sponsoredAd = chatItem.sponsoredAd;
                    String adActionName = AdConfigs.getActionName(sponsoredAd, context);
                    // A sponsored chat ad uses its title, or the action name when the title is
                    // empty. A non-empty action name adds the ad-open menu to select-all and
                    // delete.
                    headerTitle.append(StringUtils.isEmpty(sponsoredAd.title) ? adActionName : sponsoredAd.title);

                    Integer[] menusToInflate;
                    if (StringUtils.isEmpty(adActionName)) {
                        menusToInflate = multiSelectMenus;
                    } else {
                        if (null != menu.findItem(R.menu.contextual_ad_open)) {
                            menu.findItem(R.menu.contextual_ad_open).setTitle(adActionName);
                        }
                        menusToInflate = new Integer[]{
                                R.menu.select_all_menu,
                                R.menu.delete_menu,
                                R.menu.contextual_ad_open
                        };
                    }

                    ContextualMenuHandler.inflateMenu(menusToInflate, mode, menu);

                } else if (selectedItem instanceof ListItem.ProfileItem) { // Group or Topic specific menu
                    final ProfileItem profileItem = (ProfileItem) selectedItem;
                    headerTitle.append(profileItem.record.name);

                    ContextualMenuHandler.inflateMenu(new Integer[]{R.menu.group_select_contextual_menu}, mode, menu);

                    MenuItem selectAll = menu.findItem(R.id.contextual_select_all);
                    // Select-all is hidden when the list holds one chat or fewer.
                    selectAll.setVisible(chatCount > 1);
                    menu.findItem(R.id.contextual_open_group).setTitle(getResources().getString(R.string.chats_open_group));
                    final Group group = Alaska.getBbidModel().getGroup(profileItem.record.groupUri);
                    // For a topic (not the main chat), delete-topic is shown only to group admins
                    // and leave-group is hidden. For the main chat, delete-topic is hidden and
                    // leave-group keeps its default.
                    if (profileItem.record.isMainChat == false) {
                        if (group.isAdmin) {
                            menu.findItem(R.id.contextual_delete_topic).setVisible(true);
                        } else {
                            menu.findItem(R.id.contextual_delete_topic).setVisible(false);
                        }

                        menu.findItem(R.id.actionmode_leave_group).setVisible(false);
                    } else {
                        menu.findItem(R.id.contextual_delete_topic).setVisible(false);
                    }
                } else if (selectedItem instanceof SummaryItem) {
                    Conversation conv = ((SummaryItem) selectedItem).conversation;
                    final List<String> contactUris = conv.participants;
                    // A multi-person chat with a subject uses the subject. Otherwise participant
                    // names are joined, with a comma placed only before non-empty names, so "Ann",
                    // "", "Bo" becomes "Ann, Bo".
                    if (conv.isMultiChat && !TextUtils.isEmpty(conv.subject)) {
                        headerTitle.append(conv.subject);
                    } else {
                        for (int i = 0; i < contactUris.size(); ++i) {
                            final Contact2 contact = Alaska.getMainModel().getContact(contactUris.get(i));
                            final String contactName = MessageFormatter.displayName(contact);
                            if (i > 0 && !TextUtils.isEmpty(contactName)) {
                                headerTitle.append(", ");
                            }
                            headerTitle.append(contactName);
                        }
                    }

                    // A one-to-one chat with a bot gets select-all and delete. Other one-to-one
                    // chats add the profile entry and drop select-all when the list holds one
                    // chat. Multi-person chats get block and the multi-person delete menu instead.
                    if (contactUris.size() == 1 && !conv.isMultiChat) {
                        final String uri = contactUris.get(0);
                        final Integer[] menusToInflate;

                        if (MessageFormatter.isBotUri(uri)) {
                            menusToInflate = multiSelectMenus;
                        } else if (chatCount > 1) {
                            menusToInflate = new Integer[]{
                                    R.menu.contextual_profile_screen,
                                    R.menu.select_all_menu,
                                    R.menu.delete_menu
                            };
                        } else {
                            menusToInflate = new Integer[]{
                                    R.menu.contextual_profile_screen,
                                    R.menu.delete_menu
                            };
                        }

                        ContextualMenuHandler.inflateMenu(menusToInflate, mode, menu);

                    } else {
                        if (chatCount > 1) {
                            ContextualMenuHandler.inflateMenu(new Integer[]{
                                    R.menu.select_all_menu,
                                    R.menu.actionmode_block_chat,
                                    R.menu.delete_multiperson_chat_menu
                            }, mode, menu);
                        } else {
                            ContextualMenuHandler.inflateMenu(new Integer[]{
                                    R.menu.actionmode_block_chat,
                                    R.menu.delete_multiperson_chat_menu
                            }, mode, menu);
                        }
                    }
                    //Change the label for single or group chat end (remove) button.
                    menu.findItem(R.id.contextual_delete).setTitle(getResources().getString(R.string.chats_end_chat));
                } else if (selectedItem instanceof BannerItem) {
                    ContextualMenuHandler.inflateMenu(multiSelectMenus, mode, menu);
                }
                chatsActionMode.setHeaderTitle(headerTitle.toString());
            }
        }
    }

    private void openChatItem(final ListItem item) {
        // Null and in-list ad items have no open action.
        if (null == item || item instanceof ListItem.MessageItem) {
            return;
        }

        if (item instanceof ListItem.ChatItem) {
            final ListItem.ChatItem chatItem = (ListItem.ChatItem) item;
            final SponsoredAd ad = chatItem.sponsoredAd;
            // Display ads open their click URL with the row position; channel ads are only logged,
            // and other subtypes do nothing.
            switch (ad.subtype) {
                case Display:
                    AdConfigs.openAdWithUrl(ad, ad.clickUrl, AdConfigs.DEFAULT_ORIGIN, chatItem.position, getActivity());
                    break;
                case Channel:
                    AppLogger.logError("Ads with subtype channel are not supported");
                    break;
                default:
                    break;
            }
        } else {
            if (item instanceof ListItem.SummaryItem) {
                SummaryItem chatSummaryItem = (SummaryItem) item;
                // The application is told a conversation is opening before the activity starts,
                // and the URI travels under "conversation_uri".
                Alaska.getInstance().onConversationOpening();
                Intent intent = new Intent(getActivity(), ConversationActivity.class);
                intent.putExtra("conversation_uri", chatSummaryItem.conversation.uri);
                startActivity(intent);
                AppLogger.logPerformance("open", "Conversation");
            } else if (item instanceof ListItem.ProfileItem) {
                ProfileItem profileItem = (ProfileItem) item;
                Intent intent = new Intent(getActivity(), GroupConversationActivity.class);
                intent.putExtra("groupConversationUri", profileItem.record.conversationUri);
                intent.putExtra("groupUri", profileItem.record.groupUri);
                startActivity(intent);
                AppLogger.logPerformance("open", "Group conversation");
            } else if (item instanceof ListItem.BannerItem) {
                BannerItem bannerItem = (BannerItem) item;
                GroupRestoreStatus status = bannerItem.restoreStatus;
                // Restore in progress, recovery sent or recovery successful show a toast. The two
                // failure states open the restore dialog, a protected group shows the join toast,
                // and a null state does nothing.
                if (status.state != null) {
                    switch (status.state) {
                        case NegotiatingReEntryWithDevice:
                        case SharedGroupRecoveryRequestSent:
                        case RecoverySuccessful:
                            UiUtils.showToast(getContext(), getString(R.string.groups_restore_in_progress), Gravity.CENTER, 0, 0, 1);
                            break;

                        case RecoveryFailedSuggestManualRetry:
                            showGroupRestoreDialog(status);
                            break;

                        case RecoveryFailed:
                            showGroupRestoreDialog(status);
                            break;

                        case ProtectedGroupRequiresJoin:
                            UiUtils.showToast(getContext(), getString(R.string.protected_group_requires_join), Gravity.CENTER, 0, 0, 1);
                            break;

                        default:
                            break;
                    }
                }
            }
            // Every non-ad item asks for a chat-list ad prefetch and sets the fade transition,
            // even a banner that only showed a toast.
            Alaska.getDataModel().prefetchChatListAds(true);
            getActivity().overridePendingTransition(R.anim.fade_and_scale_in, R.anim.fade_out);
        }
    }

    private void showGroupRestoreDialog(final GroupRestoreStatus status) {
        final String statusId = status.id;
        final GroupRestoreStatus.State state = status.state;
        InfoDialog infoDialog = InfoDialog.newInstance(true);
        // Callers pass only the two failure states. Retry sends retryRestore for the status id; an
        // unrecoverable group offers delete, which sends a restore-status delete request. Each
        // button dismisses the dialog itself.
        if (state != null) {
            switch (state) {
                case RecoveryFailedSuggestManualRetry: {
                    InfoDialog retryDialog = infoDialog.setTitleRes(R.string.groups_restore_restore_group)
                            .setMessageRes(R.string.groups_restore_restore_group)
                            .setPositiveTextRes(R.string.retry);
                    retryDialog.positiveListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            AppLogger.logGestureEvent("showGroupRestoreStatusDialog RightButton Clicked", getClass());
                            Alaska.getBbidModel().send(ContactStore.GroupRequestBuilder.retryRestore(statusId));
                            dialog.dismiss();
                        }
                    };
                    retryDialog.setNegativeTextRes(R.string.cancel);
                    break;
                }
                case RecoveryFailed: {
                    InfoDialog deleteDialog = infoDialog.setTitleRes(R.string.groups_restore_cannot_restore_group)
                            .setMessageRes(R.string.groups_restore_unrecoverable)
                            .setPositiveTextRes(R.string.delete);
                    deleteDialog.positiveListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            AppLogger.logGestureEvent("showGroupRestoreStatusDialog RightButton Clicked", getClass());
                            final ArrayList<JSONObject> restoreStatusGroupRequests = new ArrayList<JSONObject>();
                            try {
                                JSONObject j = new JSONObject().put("restoreStatusId", statusId);
                                restoreStatusGroupRequests.add(j);
                                Alaska.getBbidModel().send(ContactStore.GroupRequestBuilder.delete(restoreStatusGroupRequests, "groupRestoreStatus"));
                            } catch (JSONException e) {
                                AppLogger.logError(e);
                            }
                            dialog.dismiss();
                        }
                    };
                    deleteDialog.setNegativeTextRes(R.string.cancel);
                    break;
                }
                default:
                    break;
            }

            // The dialog is shown only while the fragment still has an activity.
            if (getActivity() != null) {
                infoDialog.showDialog(getActivity());
            }
        }

    }

    /**
     * Applies the choices from the delete dialog to each item. Ads are hidden, group items may
     * have their conversation cleared and are always deleted, and banners have their restore
     * status removed. For a conversation the first matching rule wins: clear history for
     * multi-person, shred for one-to-one, block for multi-person, otherwise remove. For example, a
     * one-to-one chat with block set and shred unset is removed, because block only applies to
     * multi-person chats.
     */
    private void removeChats(final ArrayList<ListItem> removableItems, final boolean block, final boolean shred, final boolean clearHistory) {
        ArrayList<String> conversationsToRemove = new ArrayList<String>();
        ArrayList<String> conversationsToClear = new ArrayList<String>();
        for (ListItem item : removableItems) {
            if (item instanceof MessageItem) {
                Alaska.getDataModel().removeClientAd(((MessageItem) item).adItem);
                continue;
            }
            if (item instanceof ChatItem) {
                Alaska.getDataModel().hideChatListAd(((ChatItem) item).sponsoredAd);
                continue;
            }
            if (item instanceof SummaryItem) {
                Conversation conversation = ((SummaryItem) item).conversation;
                if (conversation != null) {
                    if (clearHistory && conversation.isMultiChat) {
                        if (!TextUtils.isEmpty(conversation.uri)) {
                            conversationsToClear.add(conversation.uri);
                        }
                    } else if (shred && !conversation.isMultiChat) {
                        Alaska.getMainModel().send(DataStore.AppRequestFactory.chatAction(Protocol.Outgoing.ChatAction.Type.Shred, conversation.uri));
                    } else if (block && conversation.isMultiChat) {
                        Alaska.getMainModel().send(DataStore.AppRequestFactory.chatAction(Protocol.Outgoing.ChatAction.Type.Block, conversation.uri));
                    } else {
                        conversationsToRemove.add(conversation.uri);
                    }
                    // Local cleanup runs for every summary conversation, whichever action was
                    // sent.
                    ConversationCleaner.cleanUp(conversation.uri);
                }
                continue;
            }
            if (item instanceof ProfileItem) {
                ProfileItem profileItem = (ProfileItem) item;
                // The conversation is cleared first only when the item asks for it; the
                // delete-conversation request is sent either way.
                if (profileItem.clearConversation) {
                    Alaska.getBbidModel().clearGroupConversation(profileItem.record.conversationUri, null);
                }
                Alaska.getBbidModel().send(ContactStore.GroupRequestBuilder.deleteConversation(profileItem.record.conversationUri));
                continue;
            }
            if (item instanceof BannerItem) {
                final ArrayList<JSONObject> restoreStatusGroupRequests = new ArrayList<JSONObject>();
                try {
                    restoreStatusGroupRequests.add(new JSONObject().put("restoreStatusId", ((BannerItem) item).restoreStatus.id));
                    Alaska.getBbidModel().send(ContactStore.GroupRequestBuilder.delete(restoreStatusGroupRequests, "groupRestoreStatus"));
                } catch (JSONException e) {
                    AppLogger.logError(e);
                }
            }
        }
        // Removals go out as one chat action per URI.
        if (!conversationsToRemove.isEmpty()) {
            for (String uri : conversationsToRemove) {
                Alaska.getMainModel().send(DataStore.AppRequestFactory.chatAction(Protocol.Outgoing.ChatAction.Type.Remove, uri));
            }
        }
        // Clears go out as one batched request, after which each cleared conversation's draft is
        // saved as empty.
        if (!conversationsToClear.isEmpty()) {
            AppLogger.logInfo("clear mpc history", getClass());
            Alaska.getMainModel().send(new Protocol.Outgoing.ClearChatHistory().withConversationUris(conversationsToClear));
            for (String uri : conversationsToClear) {
                Alaska.getMainModel().saveDraft(uri, "", 0);
            }
        }
    }

    /**
     * Derives the dialog's flags from the selection. hasGroupChat is set by any group profile item
     * and hasMultiPersonChat by any multi-person conversation. Reachability and shred are checked
     * only while neither flag has been set, and shred only for a single selection of an unshredded
     * chat with a shred-flagged contact. The dialog's callback passes the user's shred, block and
     * clear-history choices to removeChats.
     */
    private void confirmChatDeletion(final ArrayList<ListItem> removableItems, final boolean block) {
        if (removableItems == null || removableItems.isEmpty()) {
            return;
        }
        final boolean isMultiSelected;
        if (removableItems.size() > 1) {
            isMultiSelected = true;
        } else {
            isMultiSelected = false;
        }

        final CallManager callManager = CallManager.getInstance(context);
        boolean hasMultiPersonChat = false;
        boolean hasGroupChat = false;
        boolean isShred = false;
        boolean isReachable = false;

        for (final ListItem item : removableItems) {
            hasGroupChat |= item instanceof ProfileItem;

            if (item instanceof SummaryItem) {
                final Conversation conversation = ((SummaryItem) item).conversation;
                hasMultiPersonChat |= (conversation != null) && conversation.isMultiChat;

                // Items are checked in list order, so for a selection of one-to-one chat A
                // followed by a group, A is still tested for reachability before the group flag is
                // set.
                if (!hasGroupChat && !hasMultiPersonChat && (conversation != null) && !conversation.participants.isEmpty()) {
                    final Contact2 contact = Alaska.getMainModel().getContact(conversation.participants.get(0));
                    if (contact != null) {
                        if (callManager.canVoiceCall(contact) || callManager.canVideoCall(contact)) {
                            isReachable = true;
                        }

                        if (!isMultiSelected && contact.hasFlag(Contact2.Flag.Shred) && !conversation.shredded) {
                            isShred = true;
                        }
                    }
                }
            }

            // Once both a group and a multi-person chat are found, the remaining items cannot
            // change any flag that is still checked, so the loop stops.
            if (hasGroupChat && hasMultiPersonChat) {
                break;
            }
        }

        new ChatDeleteDialog(getActivity(), isMultiSelected, hasGroupChat,
                hasMultiPersonChat, isReachable, block,
                isShred, new ChatDeleteDialog.Callback() {
                    @Override
                    public void onConfirm(boolean shred, boolean blockChat, boolean clearHistory) {
                        removeChats(removableItems, blockChat, shred, clearHistory);
                    }
                })
                .show();
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The id is saved under the key that onCreateView reads back.
        if (selectedSystemMessage != null) {
            String messageId = selectedSystemMessage.id;
            if (!TextUtils.isEmpty(messageId)) {
                outState.putString("SavedSystemMessageId", messageId);
            }
        }
    }

    @Override
    public final void onDetach() {
        AppLogger.logLifecycle("onDetach", ChatTabsFragment.class);
        // The first visible row goes into the static field so the next instance can scroll back to
        // it.
        savedListPosition = chatsList.getFirstVisiblePosition();
        if (avatarLoader != null) {
            // Avatar work is paused, then the cache is flushed and cleared before the adapter is
            // released.
            avatarLoader.pauseWork();
            avatarLoader.flushCache();
            avatarLoader.clearCache(getActivity());
        }
        if (chatsAdapter != null) {
            chatsAdapter.release();
            chatsAdapter = null;
        }

        super.onDetach();
    }

    /**
     * Implemented by whoever sets scrollListener; the direction naming follows the change in the
     * first visible index.
     */
    interface ScrollListener {
        void onScrolledUp();

        void onScrolledDown();
    }

    /**
     * Action-mode callback for the system-message list; only delete is handled, and a plain tap
     * does nothing here.
     */
    public final class ActionCallback implements ContextualMenuHandler.ActionCallback<Object> {
        @Override
        public final String itemKey(Object item) {
            // Every system message gets the same key, its class name; anything else gets an empty
            // string.
            return item instanceof SystemMessage ? item.getClass().getName() : "";
        }

        @Override
        public final void onItemClicked(Object item) {
        }

        @Override
        public final boolean onMenuItemClicked(MenuItem menuItem, ArrayList<Object> selectedItems) {
            boolean processed = false;
            if (selectedItems.size() > 0) {
                ArrayList<SystemMessage> itemsToDelete = new ArrayList<SystemMessage>();
                switch (menuItem.getItemId()) {
                    case R.id.contextual_delete: {
                        AppLogger.logGestureEvent("Action Mode Delete Item Clicked", MainActivity.class);
                        try {
                            Object item = selectedItems.get(0);
                            // A selection entry may be a list that wraps one message, so it is
                            // unwrapped before the type check.
                            if (item instanceof ArrayList && ((ArrayList) item).size() == 1) {
                                item = ((ArrayList) item).get(0);
                            }

                            if (item instanceof SystemMessage) {
                                itemsToDelete.add((SystemMessage) item);
                                // Deletion sends a listRemove request with the message id, the
                                // same request the dialog's delete button sends.
                                ArrayList<JSONObject> requestList = Lists.newArrayList(new JSONObject().put("id", ((SystemMessage) item).id));
                                Alaska.getMainModel().send(DataStore.AppRequestFactory.listRemove(requestList, "systemMessage"));
                            }
                        } catch (Exception e) {
                        }
                        // Any exception is dropped, and the delete still counts as processed.
                        processed = true;
                        break;
                    }
                    default:
                        break;
                }
            }
            return processed;
        }

        @Override
        public final void populateMenu(ActionMode mode, Menu menu, ArrayList<Object> selectedItems) {
            if (selectedItems.size() > 0) {
                Object message = selectedItems.get(0);
                if (message instanceof ArrayList && ((ArrayList) message).size() == 1) {
                    message = ((ArrayList) message).get(0);
                }

                // A system message gets the delete menu and its title as the mode title; anything
                // else clears the menu and ends the mode.
                if (message instanceof SystemMessage) {
                    ContextualMenuHandler.inflateMenu(deleteMenus, mode, menu);
                    mode.setTitle(((SystemMessage) message).title);
                } else {
                    menu.clear();
                    systemMessageActionMode.finishActionMode();
                }
            }
        }
    }
}
