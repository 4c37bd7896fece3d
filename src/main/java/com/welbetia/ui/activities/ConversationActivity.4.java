/*
 * Sets up the conversation screen. It reads the conversation URI from the launching Intent and
 * builds a set of Loader values, each derived from the conversation record that dataStore returns
 * for that URI. It then wires the message list, the emoticon input panel and the phone contact
 * add/block bar to those values. Click handlers call the Loaders' get() when a tap arrives, so
 * each decision uses whatever those Loaders report at that moment. Saved instance state restores
 * the camera URI, the pending attachment and the lower panel mode, and one-shot auto-call extras
 * are taken off the Intent.
 */
package com.welbetia.ui.activities;

import android.content.ClipData;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import com.zennonix.app.AppLogger;
import com.zennonix.app.GlympseManager;
import com.zennonix.app.PYK.LocalContact;
import com.welbetia.analytics.AnalyticsTracker;
import com.welbetia.analytics.BBMEvent;
import com.welbetia.assetssharing.VideoSharingPolicy;
import com.welbetia.bali.ui.main.base.BaseActivity;
import com.welbetia.call.CallManager;
import com.welbetia.coreconfig.RemoteConfig;
import com.welbetia.conversation.ConversationType;
import com.welbetia.data.ChannelSchema;
import com.welbetia.model.Contact2;
import com.welbetia.model.Conversation;
import com.welbetia.model.DataStore;
import com.welbetia.model.GroupMember2;
import com.welbetia.model.StickerPack;
import com.welbetia.data.model.ConversationModel;
import com.welbetia.conversation.format.MessageFormatter;
import com.welbetia.invite.InviteHelper;
import com.welbetia.messages.validation.SafeValidator;
import com.welbetia.async.Loader;
import com.welbetia.async.TaskException;
import com.welbetia.setup.ActivitySetup;
import com.welbetia.store.CookieStore;
import com.welbetia.ui.BaseView;
import com.welbetia.ui.EmoticonInputPanel;
import com.welbetia.ui.EmoticonPanelViewLayout;
import com.welbetia.ui.SendEditText;
import com.welbetia.ui.StickerPicker;
import com.welbetia.ui.activities.helpers.MediaActivities;
import com.welbetia.ui.adapters.MessageListAdapter;
import com.welbetia.ui.messages.ChannelInviteBubble;
import com.welbetia.ui.messages.DownloadBubble;
import com.welbetia.ui.messages.StickerMessageHolder;
import com.welbetia.ui.views.BackgroundFrameLayout;
import com.welbetia.ui.views.BbmBubbleListView;
import com.welbetia.ui.views.PhoneContactAddOrBlock;
import com.welbetia.util.ConversationLifecycle;
import com.welbetia.util.ObservableValue;
import com.welbetia.util.TriState;
import com.welbetia.util.UiUtils;
import com.welbetia.util.dialogs.ContactActionDialog;
import com.welbetia.util.tracking.LifecycleTracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.common.base.Optional;
import com.google.common.collect.Lists;

import id.delta.utils.chat.Autotext;
import id.delta.utils.chat.Chats;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ConversationActivity extends BaseActivity
{
    /**
     * String form of the ReferencedBbmRecentUpdate channel update type; inviteBubbleListener
     * compares each bubble's updateType against it, and only a match opens ChannelInviteActivity.
     */
    public static final String referencedUpdateType = ChannelSchema.Update.Recent.Type.ReferencedBbmRecentUpdate.toString();

    private PhoneContactAddOrBlock contactAddBlock;
    private View contactAddBlockArea;
    private TextView inviteStatusText;
    private Button inviteButton;
    private BbmBubbleListView bubbleListView;
    private LinearLayoutManager layoutManager;
    private MessageListAdapter messageAdapter;
    private BackgroundFrameLayout backgroundLayout;
    private MenuItem menuItem;
    /**
     * Set at the end of onCreate from the "auto_start_video_call" extra. The video check runs
     * first, so if both call extras are true only this flag is set.
     */
    private boolean autoStartVideoCall;
    /**
     * Set only when the video extra is false or absent and "auto_start_voice_call" is true, so at
     * most one of the two auto-start flags is ever true after onCreate.
     */
    private boolean autoStartVoiceCall;
    private Loader<Optional<LocalContact>> conversationObservable;
    Loader<Boolean> isContactObservable;
    private Loader<List<String>> pendingUserIdsObservable;
    private Loader<Optional<GroupMember2>> currentUserContact;
    /**
     * Despite its name, holds an Integer that starts as the configuration orientation at creation
     * time.
     */
    private ObservableValue<Integer> inviteStateObservable;
    Loader<Conversation> conversationSource;
    /**
     * Comes from the "conversation_uri" Intent extra and keys every dataStore lookup, markRead
     * call and sticker send in this class; onCreate stops early when it is null or empty.
     */
    String conversationUri;
    private GoogleApiClient googleApiClient;
    /**
     * Restored from the "attachment_path" key of saved state and, when non-null, handed straight
     * to attachFileTransfer.
     */
    String attachmentPath;
    SendEditText messageInput;
    private SharedPreferences preferences;
    private String contextUserUri;
    private EmoticonPanelViewLayout emoticonLayout;
    EmoticonInputPanel inputPanel;
    Loader<Boolean> enabledFlag;
    private Loader<Boolean> channelMode;
    private Loader<Boolean> canAddContact;
    private Loader<Boolean> isFavoriteObservable;
    private Loader<Boolean> callInProgress;
    private Loader<Boolean> callsEnabled;
    private Loader<Boolean> allMessagesRecallable;
    Loader<Optional<Contact2>> contactObservable;
    com.dropbox.chooser.android.DbxChooser dropboxChooser;
    private Loader<VideoSharingPolicy> assetSharingProvider;
    private DelayedRequestScheduler requestScheduler;
    /**
     * Restored from the "parcelable_camera_file_uri" key before any view is inflated.
     */
    Uri cameraFileUri;
    private ConversationLifecycle bannerController;
    private LifecycleTracker conversationDataHelper;
    DataStore dataStore;
    AnalyticsTracker analyticsService;
    SafeValidator featureFlags;
    RemoteConfig remoteConfig;

    /**
     * Starts absent, so nothing is shown as header content until a BaseView is supplied.
     */
    private final ObservableValue<Optional<BaseView>> headerContent = new ObservableValue<>(Optional.absent());

    /**
     * Posts the action bar hide/show from the lower panel listener, so the change runs on a later
     * pass of the main thread's message loop rather than inside the visibility callback.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Connection failure is only logged; the client is neither retried nor torn down here.
     */
    private final GoogleApiClient.OnConnectionFailedListener connectionFailedListener = new GoogleApiClient.OnConnectionFailedListener()
    {
        @Override
        public final void onConnectionFailed(ConnectionResult result)
        {
            AppLogger.logError("GoogleApiClient failed to connect", new Object[0]);
        }
    };
    private final AttachmentLauncher actionTask = new AttachmentLauncher();
    final Handler handler = new TpaInvokeHandler(this);

    /**
     * Opens the sticker details screen from the clicked holder, with this activity as the context.
     */
    private final StickerMessageHolder.StickerClickListener messageActionListener = new StickerMessageHolder.StickerClickListener() {
        @Override
        public final void onStickerClicked(StickerMessageHolder messageHolder) {
            ConversationActivity.this.conversationSource.get();
            messageHolder.openStickerDetails(ConversationActivity.this);
        }
    };

    private final ChannelInviteBubble.ChannelInviteListener inviteBubbleListener =
            new ChannelInviteBubble.ChannelInviteListener() {
                @Override
                public final void onChannelInviteClicked(ChannelInviteBubble bubble) {
                    // Only referenced-recent-update bubbles open ChannelInviteActivity. The extras
                    // carry the bubble body and URI, and the report-spam option is fixed to false.
                    // Any other update type is logged and otherwise ignored.
                    if (bubble.updateType.equals(referencedUpdateType)) {
                        Intent intent = new Intent(ConversationActivity.this, ChannelInviteActivity.class);
                        intent.putExtra(Constants.EXTRA_MESSAGE_BODY, bubble.body);
                        intent.putExtra(Constants.EXTRA_CHANNEL_UDR_URI, bubble.getUri());
                        intent.putExtra(Constants.EXTRA_CAN_REPORT_SPAM_PARAM, false);
                        startActivity(intent);
                    } else {
                        AppLogger.logError("Received an unexpected Channel Update type %s",
                                new Object[]{bubble.updateType});
                    }
                }
            };

    private MediaActivities.SponsorAdFragment adFragment = new MediaActivities.SponsorAdFragment();

    private final DownloadBubble.RetryListener messageListener = new DownloadBubble.RetryListener() {
        @Override
        public final void onRetryClicked(DownloadBubble bubble)
        {
            // Retry sends whatever request the failed bubble builds, through the same dataStore
            // used for all other sends.
            ConversationActivity.this.dataStore.send(bubble.createRetryRequest());
        }
    };

    /**
     * Set true when a user drag starts and cleared on every return to idle. The scroll listener
     * therefore marks the conversation read only after a drag ends with the list at the bottom,
     * not after scrolls that never pass through the dragging state.
     */
    private boolean scrolledWhileIdle = false;

    /**
     * Message text action that copies the assembled text to the clipboard.
     */
    private final class CopyTextAction extends MessageTextAction {
        private CopyTextAction() {
            super();
        }

        @Override
        protected final boolean perform(StringBuilder builder) throws TaskException {
            // The text is wrapped as plain-text ClipData labelled "simple text". A centered toast
            // then confirms the copy, and true is returned so the action counts as handled.
            ClipData data = ClipData.newPlainText("simple text", builder.toString());
            UiUtils.copyToClipboard(ConversationActivity.this, data);
            UiUtils.showToast(ConversationActivity.this, ConversationActivity.this.getString(com.zennonix.app.R.string.chat_copied), Gravity.CENTER, 0,
                    0, 0);
            return true;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // This must run before the Loaders and the adapter below. They read dataStore,
        // analyticsService, featureFlags and remoteConfig, and nothing in this class assigns those
        // fields.
        this.getComponent().inject(this);

        // The camera URI is restored first, independent of the later savedInstanceState block that
        // restores the attachment and panel mode.
        if (savedInstanceState != null)
        {
            cameraFileUri = savedInstanceState.getParcelable("parcelable_camera_file_uri");
        }

        // Default shared preferences from the application context; used below to read the stored
        // conversation zoom factor.
        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        GlympseManager.getInstance().setEnabled(true);
        this.setContentView(com.zennonix.app.R.layout.activity_conversation);

        Autotext.showTopView(this);
        Autotext.setAttachView(this);
        Chats.setOptionView(this);
        ActivitySetup.apply(this);

        // The toolbar is set up with an empty title string.
        this.setupToolbar((Toolbar)this.findViewById(com.zennonix.app.R.id.main_toolbar), "");

        emoticonLayout = findViewById(com.zennonix.app.R.id.conversation_root);
        contactAddBlock = findViewById(com.zennonix.app.R.id.bbm_phone_contact_add_block);
        contactAddBlockArea = contactAddBlock.findViewById(com.zennonix.app.R.id.phone_contact_add_block_area);
        inviteStatusText = contactAddBlock.findViewById(com.zennonix.app.R.id.phone_contact_text);
        inviteButton = contactAddBlock.findViewById(com.zennonix.app.R.id.button_phone_contact_add);
        // The block button is held only as a local because its click listener is its only user.
        Button blockButton = contactAddBlock.findViewById(com.zennonix.app.R.id.button_phone_contact_block);

        getWindow();

        conversationUri = getIntent().getStringExtra("conversation_uri");

        // finishes the activity when no conversation URI was passed
        if (UiUtils.finishIfNot(this, conversationUri != null && !conversationUri.isEmpty(), "No conversation URI specified in Intent")) {
            // Returning here when finishIfNot reports true skips building every Loader, view
            // binding and listener below. A missing URI and an empty URI both take this path.
            return;
        }

        conversationDataHelper = new LifecycleTracker(dataStore, conversationUri);
        // Root source for the screen: every other Loader below reaches the Conversation record
        // through this one.
        conversationSource = new Loader<Conversation>() {
            @Override
            protected final Conversation compute() throws TaskException {
                return dataStore.getConversation(conversationUri);
            }
        };

        // The conversation is cast to ConversationModel to derive its ConversationType. The
        // sharing policy is then built from that type and remoteConfig.
        assetSharingProvider = new Loader<VideoSharingPolicy>() {
            @Override
            protected final VideoSharingPolicy compute() throws TaskException {
                ConversationType type = ConversationType.from((ConversationModel) conversationSource.get());
                return VideoSharingPolicy.Factory.create(type, remoteConfig);
            }
        };
        // True only when contactObservable holds a one-to-one peer and CallManager reports a voice
        // or video call with that peer; with no peer the result is false.
        callInProgress = new Loader<Boolean>() {
            @Override
            protected final Boolean compute() throws TaskException {
                CallManager cm = CallManager.getInstance(ConversationActivity.this); boolean inCall = false; if (contactObservable.get().isPresent()) { Contact2 peer = contactObservable.get().get(); inCall = cm.isInVoiceCall(peer) || cm.isInVideoCall(peer); } return inCall;
            }
        };
        // True when CallManager reports that calling is supported and the conversation is not
        // enabled. compute() reads the enabledFlag field when it runs, not when this Loader is
        // built, so it relies on enabledFlag having been assigned by then.
        isFavoriteObservable = new Loader<Boolean>() {
            @Override
            protected final Boolean compute() throws TaskException {
                return CallManager.getInstance(ConversationActivity.this).isCallingSupported() && !enabledFlag.get();
            }
        };

        // Mirrors the conversation's enabled field.
        enabledFlag = new Loader<Boolean>() {
            @Override
            protected final Boolean compute() throws TaskException {
                return conversationSource.get().enabled;
            }
        };
        // Mirrors the conversation's isChannel field.
        channelMode = new Loader<Boolean>() {
            @Override
            protected final Boolean compute() throws TaskException {
                return conversationSource.get().isChannel;
            }
        };
        // An enabled conversation always yields true. For a disabled one, a channel yields false,
        // and a single participant in a voice or video call yields false. Everything else yields
        // true, including null participants or two or more, e.g. disabled, non-channel,
        // participants of size 2 gives true.
        canAddContact = new Loader<Boolean>() {
            @Override
            protected final Boolean compute() throws TaskException {
                if (!enabledFlag.get()) {
                    if (channelMode.get()) {
                        return false;
                    }
                    List<String> p = conversationSource.get().participants;
                    if (p != null && p.size() == 1) {
                        Contact2 cc = dataStore.getUser(p.get(0));
                        CallManager cm = CallManager.getInstance(ConversationActivity.this);
                        if (cm.isInVoiceCall(cc) || cm.isInVideoCall(cc)) {
                            return false;
                        }
                    }
                }
                return true;
            }
        };
        // True only for a disabled, non-channel conversation with exactly one participant. For
        // example, enabled false, isChannel false and participants ["a"] gives true, while
        // ["a","b"], a null list or an enabled conversation gives false.
        callsEnabled = new Loader<Boolean>() {
            @Override
            protected final Boolean compute() throws TaskException {
                if (!enabledFlag.get() && !channelMode.get()) {
                    List<String> p = conversationSource.get().participants;
                    if (p != null && p.size() == 1) {
                        return true;
                    }
                }
                return false;
            }
        };
        // Logical AND over all participants. The flag starts true, and the first participant
        // without bbmEnabled YES or the MessageRecall capability turns it false for good. An empty
        // participant list yields true.
        allMessagesRecallable = new Loader<Boolean>() {
            @Override
            protected final Boolean compute() throws TaskException {
                List<String> participants = conversationSource.get().participants;
                boolean allRecallable = true;
                Iterator<String> it = participants.iterator();
                while (it.hasNext()) {
                    Contact2 contact = dataStore.getUser(it.next());
                    allRecallable = contact.bbmEnabled == TriState.YES && contact.hasCapability(Contact2.Capability.MessageRecall) ? allRecallable : false;
                }
                return allRecallable;
            }
        };
        // Because callsEnabled already requires exactly one participant, p.get(0) here is the sole
        // peer. Every other case yields absent.
        contactObservable = new Loader<Optional<Contact2>>() {
            @Override
            protected final Optional<Contact2> compute() throws TaskException {
                if (callsEnabled.get()) {
                    List<String> p = conversationSource.get().participants;
                    if (p != null && !p.isEmpty()) {
                        return Optional.of(dataStore.getUser(p.get(0)));
                    }
                }
                return Optional.absent();
            }
        };
        isContactObservable = new Loader<Boolean>() {
            @Override
            protected final Boolean compute() throws TaskException {
                // True only when a peer is present and its userId passes MessageFormatter.isPin.
                return contactObservable.get().isPresent() && MessageFormatter.isPin(contactObservable.get().get().userId) ? true : false;
            }
        };
        // For multi-party conversations, collects the PIN of each participant whose id passes
        // isPin and whose stored user is non-null and bbmEnabled YES. A conversation that is not
        // multi-party yields an empty list.
        pendingUserIdsObservable = new Loader<List<String>>((byte) 0) {
            @Override
            protected final List<String> compute() throws TaskException {
                List<String> pendingIds = new ArrayList<>();
                Conversation conv = conversationSource.get();
                if (conv.isMultiParty == TriState.YES) {
                    for (String participantId : conv.participants) {
                        if (MessageFormatter.isPin(participantId)) {
                            Contact2 contact = dataStore.getUser(participantId);
                            if (contact != null && contact.bbmEnabled == TriState.YES) {
                                pendingIds.add(MessageFormatter.getPin(contact));
                            }
                        }
                    }
                }
                return pendingIds;
            }
        };
        // Looks up a local phone contact by the peer's PIN; fromNullable turns a failed lookup
        // into absent instead of a null inside Optional.
        conversationObservable = new Loader<Optional<LocalContact>>((byte) 0) {
            @Override
            protected final Optional<LocalContact> compute() throws TaskException {
                if (contactObservable.get().isPresent()) {
                    return Optional.fromNullable(MessageFormatter.findLocalContact(MessageFormatter.getPin(contactObservable.get().get())));
                }
                return Optional.absent();
            }
        };
        // Needs callsEnabled, a PIN peer and bbmEnabled YES on that peer. It then scans
        // dataStore's pending contacts in order and returns the first entry that is accepted and
        // whose userId matches the peer. Without a match it yields absent.
        currentUserContact = new Loader<Optional<GroupMember2>>((byte) 0) {
            @Override
            protected final Optional<GroupMember2> compute() throws TaskException {
                if (callsEnabled.get() && isContactObservable.get() && contactObservable.get().isPresent()) {
                    Contact2 c = contactObservable.get().get();
                    if (c.bbmEnabled == TriState.YES) {
                        List<GroupMember2> m = dataStore.getPendingContacts().get();
                        int i = 0;
                        while (i < m.size()) {
                            GroupMember2 gm = m.get(i);
                            if (gm.isAccepted == TriState.YES && gm.userId.equals(c.userId)) {
                                return Optional.of(gm);
                            }
                            i++;
                        }
                    }
                }
                return Optional.absent();
            }
        };

        inviteStateObservable = new ObservableValue<>(Integer.valueOf(this.getResources().getConfiguration().orientation));

        // The scheduler is keyed to this conversation's URI.
        requestScheduler = new DelayedRequestScheduler(conversationUri, 0);

        inputPanel = findViewById(com.zennonix.app.R.id.emoticon_input_panel);
        inputPanel.setStickerPickerListener(new StickerPicker.StickerPickerListener() {
            @Override
            public final void onStickerSelected(StickerPack sticker, int currentInputLength) {
                AppLogger.logDebugWithClass("Sticker clicked", ConversationActivity.class);
                // The sticker message targets only this conversation, as a single-element
                // recipient list. The localized "sticker received" string and the sticker's pack
                // name are passed with it.
                ConversationActivity.this.dataStore.send(DataStore.AppRequestFactory.stickerMessage(
                        ConversationActivity.this.getString(com.zennonix.app.R.string.conversation_notification_sticker_received),
                        sticker.packName,
                        Lists.newArrayList(new String[]{ConversationActivity.this.conversationUri})));
                // After the send, an analytics event carrying the sticker id and pack id is built
                // with immediate set to true and passed to analyticsService.
                Map<String, Object> params = new HashMap<>();
                params.put("sticker_id", sticker.stickerId);
                params.put("sticker_pack_id", sticker.packId);
                BBMEvent.Builder builder = new BBMEvent.Builder();
                builder.name = "BBM::STICKER::SEND";
                builder.params = params;
                builder.immediate = true;
                ConversationActivity.this.analyticsService.track(builder.build());
            }
        });
        inputPanel.setOnCartClickedListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                AppLogger.logDebugWithClass("clicked on cart", ConversationActivity.class);
                CookieStore.open(ConversationActivity.this, 10, "Conversation");
            }
        });

        inputPanel.setKeyboardEnterAsNewLineOverrideAllowed(true);
        inputPanel.setOnActionClickedListener(actionClickListener);

        // Must follow the inputPanel lookup, and must precede the addTextChangedListener call
        // further down that attaches textWatcher to it.
        messageInput = inputPanel.getMessageInput();

        emoticonLayout.setEmoticonInputPanel(inputPanel);

        inputPanel.setLowerPanelVisibilityListener(new EmoticonInputPanel.LowerPanelVisibilityListener() {
            @Override
            public final void onLowerPanelVisibilityChanged(boolean isVisible) {
                // When the lower panel opens in landscape, the action bar is hidden on non-tablets
                // only. When it closes in landscape, the bar is shown on any device. In portrait
                // neither change is made.
                if (isVisible) {
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        if (!UiUtils.isTablet(ConversationActivity.this)) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    // getSupportActionBar() is null-checked inside the posted
                                    // Runnable because the action bar is read again when the
                                    // Runnable runs.
                                    if (getSupportActionBar() != null) {
                                        getSupportActionBar().hide();
                                    }
                                }
                            });
                        }
                    }
                } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public final void run() {
                            if (getSupportActionBar() != null) {
                                getSupportActionBar().show();
                            }
                        }
                    });
                }
            }
        });

        dropboxChooser = new com.dropbox.chooser.android.DbxChooser("YOUR_APP_KEY");
        // Create GoogleApiClient instance
        googleApiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(connectionCallbacks)
                .addOnConnectionFailedListener(connectionFailedListener)
                .build();

        messageInput.addTextChangedListener(textWatcher);

        // A stored zoom factor scales the message bubbles; 1f is used when none has been saved.
        float currentScale = preferences.getFloat("conversation_zoom_factor", 1f);
        bubbleListView = findViewById(com.zennonix.app.R.id.list_messages);
        bubbleListView.setScaleFactor(currentScale);

        // Set the background for the messages
        backgroundLayout = findViewById(com.zennonix.app.R.id.content_background);
        // Must run after backgroundLayout is found, since the refresh applies the bubble
        // background to that layout.
        refreshBubbleBackground();

        // Create the layout manager
        layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        // Stacking from the end anchors content to the bottom of the list, so the newest messages
        // are shown when the conversation opens.
        layoutManager.setStackFromEnd(true);
        layoutManager.setItemPrefetchEnabled(false);
        bubbleListView.setLayoutManager(layoutManager);

        // Create the Adapter and set it on the Listview
        messageAdapter = new MessageListAdapter(this, bubbleListView, dataStore, conversationUri,
                analyticsService, featureFlags);
        messageAdapter.setRetryListener(messageListener);
        messageAdapter.setChannelInviteListener(inviteBubbleListener);
        messageAdapter.setMessageClickListener(messageClickListener);
        messageAdapter.setStickerListener(messageActionListener);
        adFragment.attach(this, true);
        // The ad fragment is attached to this activity and given the same adapter that backs the
        // message list.
        adFragment.setAdapter(messageAdapter);
        messageAdapter.setSelectionListener(selectionListener);

        MediaActivities.AssetImageFragment attachmentHelper = new MediaActivities.AssetImageFragment(this, dataStore);
        // The asset image helper is loaded before being stored as the adapter's placeholderState.
        attachmentHelper.load();

        messageAdapter.placeholderState = attachmentHelper;

        // The adapter is set on the list only after all its listeners and the placeholder state
        // are in place.
        bubbleListView.setAdapter(messageAdapter);

        bubbleListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public final void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // 1: dragging, 0: idle
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    scrolledWhileIdle = true;
                } else if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // if the user dragged the list and it rests at the bottom, send a read update
                    if (scrolledWhileIdle && isAtBottom()) {
                        ConversationActivity.this.dataStore.markRead(conversationUri);
                    }
                    scrolledWhileIdle = false;
                }
            }
        });

        emoticonLayout.setOnRootTouchListener(new EmoticonPanelViewLayout.RootTouchListener(bubbleListView) {
            @Override
            public final void onRootTapped() {
                // A tap on the root closes the message toolbar only while selection or action mode
                // is active, and marks the conversation read only when the list is at the bottom.
                if (messageAdapter.selectionModeActive().get() || messageAdapter.actionModeActive().get()) {
                    hideMessageToolbar();
                }
                if (isAtBottom()) {
                    dataStore.markRead(conversationUri);
                }
            }

            @Override
            public final void onRootDismissRequested() {
                hideKeyboardWithPanels();
            }

            @Override
            public final void onListTapped() {
                AppLogger.logDebugWithClass("ListView tapped to dismiss keyboard", ConversationActivity.class);
                // Closing the lower panel and clearing focus on the input is how a tap on the
                // message list dismisses the keyboard.
                inputPanel.closeLowerPanel();
                messageInput.clearFocus();
            }
        });

        if (savedInstanceState != null) {

            attachmentPath = savedInstanceState.getString("attachment_path");

            if (attachmentPath != null) {
                attachFileTransfer(attachmentPath);
            }
            Serializable panelState = savedInstanceState.getSerializable("lowerPanelState");
            // The panel mode is restored only when the saved value is an
            // EmoticonInputPanel.PanelMode; null or any other type is ignored.
            if (panelState instanceof EmoticonInputPanel.PanelMode) {
                inputPanel.setLowerPanel((EmoticonInputPanel.PanelMode) panelState);
            }
        }

        bannerController = new ConversationLifecycle(this);

        inviteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                AppLogger.logDebugWithClass("mPhoneContactAddButton on Click", getClass(), new Object[0]);
                // Tries three cases in order. First, an accepted pending invite from the peer:
                // with an empty referrer it is accepted directly by id, otherwise
                // ReceivedPendingInviteActivity is opened. Second, a matching local phone contact
                // is invited. Third, the one-to-one BBM contact is invited.
                Optional<GroupMember2> groupState = currentUserContact.get();
                if (groupState.isPresent()) {
                    GroupMember2 groupMember = groupState.get();
                    if (TextUtils.isEmpty(groupMember.referrer)) {
                        dataStore.send(DataStore.AppRequestFactory.acceptInvite(groupMember.id));
                        AppLogger.logDebugWithClass("accept received invite", getClass(), new Object[0]);
                    } else {
                        Intent pendingIntent = new Intent(ConversationActivity.this, ReceivedPendingInviteActivity.class);
                        pendingIntent.putExtra("pending_contact_id", groupMember.id);
                        startActivity(pendingIntent);
                        AppLogger.logDebugWithClass("open pending invite", getClass(), new Object[0]);
                    }
                } else {
                    Optional<LocalContact> localContact = conversationObservable.get();
                    if (localContact.isPresent()) {
                        InviteHelper.getInstance(ConversationActivity.this).inviteLocalContact(localContact.get(), ConversationActivity.this);
                        AppLogger.logDebugWithClass("send a LocalContact invite", getClass(), new Object[0]);
                    } else {
                        Optional<Contact2> oneOnOne = contactObservable.get();
                        if (oneOnOne.isPresent()) {
                            InviteHelper helper = InviteHelper.getInstance(ConversationActivity.this);
                            Contact2 userContact = oneOnOne.get();
                            // The default invite goes to the peer's PIN and phone number only when
                            // handleMissingPermission returns false. The log line after it runs
                            // either way, and when none of the three cases applies nothing
                            // happens.
                            if (!InviteHelper.handleMissingPermission(ConversationActivity.this)) {
                                List<String> userList = new ArrayList<>();
                                userList.add(MessageFormatter.getPin(userContact));
                                helper.sendInvite(helper.context.getResources().getString(com.zennonix.app.R.string.invite_message_default), userList, MessageFormatter.getPhoneNumber(userContact));
                            }
                            AppLogger.logDebugWithClass("send a 1to1 user invite", getClass(), new Object[0]);
                        }
                    }
                }
            }
        });

        blockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // Acts only when a one-to-one peer exists. The local phone contact's number and
                // rowId are preferred over the BBM contact's.
                if (contactObservable.get().isPresent()) {
                    LocalContact ppkContact = conversationObservable.get().orNull();
                    String phone;
                    long rowId;
                    // No local contact: fall back to the BBM contact's phone number.
                    if (ppkContact == null) {
                        phone = MessageFormatter.getPhoneNumber(contactObservable.get().get());
                        rowId = contactObservable.get().get().localContactId;
                    }
                    else {
                        phone = ppkContact.phoneNumber;
                        rowId = ppkContact.rowId;
                    }
                    final String contactPhone = phone;
                    new ContactActionDialog(ConversationActivity.this, phone, MessageFormatter.getPin(contactObservable.get().get()), rowId, new ContactActionDialog.Callback() {
                        @Override
                        public final void onConfirmed(String name, long id) {
                            // Once the dialog is confirmed, the contact is blocked by the chosen
                            // phone number with the name and id the dialog returns, and the screen
                            // then finishes.
                            InviteHelper.blockContact(contactPhone, name, id);
                            finish(false, false, false);
                        }
                    }).show();
                }
            }
        });

        // Each extra is removed once read, so later reads of this same Intent no longer see it;
        // the video extra takes precedence over the voice extra.
        if (getIntent().getBooleanExtra("auto_start_video_call", false)) {
            autoStartVideoCall = true;
            getIntent().removeExtra("auto_start_video_call");
        } else if (getIntent().getBooleanExtra("auto_start_voice_call", false)) {
            autoStartVoiceCall = true;
            getIntent().removeExtra("auto_start_voice_call");
        }
    }
}
