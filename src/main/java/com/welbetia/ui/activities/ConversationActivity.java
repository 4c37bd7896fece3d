package com.welbetia.ui.activities;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppLogger;
import com.zennonix.app.PYK.SuggestedContact;
import com.zennonix.app.R;
import com.welbetia.analytics.AnalyticsTracker;
import com.welbetia.assetssharing.SharingStatus;
import com.welbetia.async.BackgroundTask;
import com.welbetia.async.Loader;
import com.welbetia.async.ObservableList;
import com.welbetia.async.TaskException;
import com.welbetia.async.TaskRunner;
import com.welbetia.bali.ui.channels.ChannelsMainToolbar;
import com.welbetia.bali.ui.main.base.BaseActivity;
import com.welbetia.chat.ChatType;
import com.welbetia.media.MediaEvents;
import com.welbetia.messages.validation.SafeValidator;
import com.welbetia.models.ChatMessage;
import com.welbetia.model.Contact;
import com.welbetia.model.ContentItem;
import com.welbetia.model.Conversation;
import com.welbetia.model.DataStore;
import com.welbetia.model.KeyExchangeRecord;
import com.welbetia.model.Message;
import com.welbetia.model.ModelSchema;
import com.welbetia.model.PendingContact;
import com.welbetia.model.ids.UriParser;
import com.welbetia.nativeservice.EventListener;
import com.welbetia.nativeservice.ServiceMessage;
import com.welbetia.services.ServiceLocator;
import com.welbetia.ui.BaseView;
import com.welbetia.ui.ChatScreenHelper;
import com.welbetia.ui.ConversationHeaderView;
import com.welbetia.ui.EmoticonInputPanel;
import com.welbetia.ui.EmoticonPanelViewLayout;
import com.welbetia.ui.KeyboardStateHelper;
import com.welbetia.ui.SendEditText;
import com.welbetia.ui.activities.state.ConversationState;
import com.welbetia.ui.adapters.MessageListAdapter;
import com.welbetia.ui.dialogs.PassphraseDialog;
import com.welbetia.ui.messages.ChannelInviteBubble;
import com.welbetia.ui.messages.MediaMessageListener;
import com.welbetia.ui.messages.MessageActions;
import com.welbetia.ui.messages.StickerMessageHolder;
import com.welbetia.ui.views.BackgroundFrameLayout;
import com.welbetia.ui.views.BbmBubbleListView;
import com.welbetia.ui.views.PhoneContactAddOrBlock;
import com.welbetia.ui.voice.activities.InCallActivity;
import com.welbetia.ui.widget.PopupWidget;
import com.welbetia.util.ConversationLifecycle;
import com.welbetia.util.FileUtils;
import com.welbetia.util.LocationUtil;
import com.welbetia.util.MediaLauncher;
import com.welbetia.util.ObservableValue;
import com.welbetia.util.PassphraseUtil;
import com.welbetia.util.PermissionUtils;
import com.welbetia.util.ScreenshotObserver;
import com.welbetia.util.TriState;
import com.welbetia.util.UiUtils;
import com.welbetia.util.image.ImageCache;
import com.welbetia.call.CallManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.common.base.Optional;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConversationActivity extends BaseActivity {

    /**
     * Copies the conversation text to the clipboard as plain text. It always reports the action as
     * handled.
     */
    private final class CopyTextAction extends ConversationTextAction {
        private CopyTextAction() {
        }

        @Override
        protected final boolean handleText(StringBuilder builder) throws TaskException {
            // The label is only a description for the clip; the pasted content is the builder's
            // text.
            final ClipData clip = ClipData.newPlainText("simple text", builder.toString());
            UiUtils.copyToClipboard(ConversationActivity.this, clip);

            // notify the user that the text is now on the clipboard
            UiUtils.showToast(ConversationActivity.this, ConversationActivity.this.getString(R.string.chat_copied),
                    Gravity.CENTER, 0, 0, 0);
            return true;
        }
    }

    /**
     * Completion hook with no result value; callers find out that work finished, not whether it
     * succeeded.
     */
    public interface Callback {
        void onComplete();
    }

    public static final String referencedUpdateType = ModelSchema.Entities.MessageRecord.Type.ReferencedBbmRecentUpdate.toString();

    static final String partnerAppContentType = ModelSchema.Entities.MessageRecord.Type.PartnerAppContent.toString();

    private boolean isLoading;

    PopupWidget popupWidget;

    private PhoneContactAddOrBlock contactAddBlock;

    private View contactAddBlockArea;

    private TextView inviteStatusText;

    private Button inviteButton;

    private BbmBubbleListView bubbleListView;

    private LinearLayoutManager layoutManager;

    private MessageListAdapter messageAdapter;

    ChatScreenHelper chatScreenHelper;

    private BackgroundFrameLayout backgroundLayout;

    private MenuItem primaryMenuItem;

    private MenuItem secondaryMenuItem;

    private MenuItem tertiaryMenuItem;

    private ActionMode actionMode;

    private boolean isStarted;

    private boolean isForeground;

    private boolean attachmentSelected;

    private String pendingMessage;

    private Loader<Optional<SuggestedContact>> suggestedContactObservable;

    Loader<Boolean> shouldShowAddContact;

    private Loader<List<String>> pendingUserIdsObservable;

    private Loader<Optional<PendingContact>> incomingInviteObservable;

    private ObservableValue<Integer> inviteStateObservable;

    private TaskRunner pendingTask;

    Loader<Conversation> conversationSource;

    String conversationUri;

    private GoogleApiClient googleApiClient;

    private String pendingUiId;

    private String previousText;

    String attachmentPath;

    private KeyboardStateHelper keyboardHelper;

    SendEditText messageInput;

    private SharedPreferences preferences;

    String attachmentName;

    private String contextContentId;

    String contextContentType;

    String contextUserUri;

    String appMessageText;

    private HashMap<String, String> appExtras;

    String editedMessageId;

    ObservableList<ChatMessage> messageList;

    private EmoticonPanelViewLayout emoticonLayout;

    EmoticonInputPanel inputPanel;

    Loader<Boolean> enabledFlag;

    private Loader<Boolean> channelMode;

    private Loader<Boolean> canAddContact;

    private Loader<Boolean> isFavoriteObservable;

    private Loader<Boolean> callInProgress;

    private Loader<Boolean> callsEnabled;

    private Loader<Boolean> allMessagesRecallable;

    Loader<Optional<Contact>> contactObservable;

    private android.support.v7.app.d_2 dialog;

    private TaskRunner updateTask;

    com.d.a.a.c_2 overlay;

    boolean overlayShown;

    private Loader<SharingStatus> sharingStatusObservable;

    private TypingNotifier typingNotifier;

    Uri cameraFileUri;

    private ConversationLifecycle lifecycle;

    private ImageCache imageCache;

    private View bannerView;

    private TextView bannerText;

    private PassphraseDialog passphraseDialog;

    private PopupWidget secondaryPopupWidget;

    private ChannelsMainToolbar channelsToolbar;

    DataStore dataStore;

    AnalyticsTracker analyticsTracker;

    SafeValidator safeValidator;

    ServiceLocator serviceLocator;

    /**
     * Starts absent, so readers must handle having no chat location before one is set.
     */
    private final ObservableValue<Optional<BaseView>> currentChatLocation = new ObservableValue<>(Optional.<BaseView>absent());

    private final Handler mainHandler = new Handler();

    /**
     * A failed connection is only logged; nothing retries here and no error is shown to the user.
     */
    private final GoogleApiClient.OnConnectionFailedListener connectionFailedListener = new GoogleApiClient.OnConnectionFailedListener() {
        @Override
        public final void onConnectionFailed(ConnectionResult result) {
            AppLogger.logError("GoogleApiClient failed to connect", new Object[0]);
        }
    };

    private final AttachmentLauncher actionTask = new AttachmentLauncher();

    private final ConversationActivity.EmailTextAction emailAction = new ConversationActivity.EmailTextAction();

    final Handler messageHandler = new ConversationHandler(this);

    private final ConversationActivity.CopyTextAction copyAction = new ConversationActivity.CopyTextAction();

    boolean isEditing = false;

    private Optional<ConversationHeaderView> conversationItemsObservable = Optional.absent();

    /**
     * Playing and downloading media both need the storage permission under request code 43. When
     * the check returns false, nothing is tracked and nothing is opened or downloaded.
     */
    private final MediaMessageListener mediaPickerListener = new MediaMessageListener() {
        @Override
        public final void onPathSelected(String messageId) {
            if (PermissionUtils.checkPermission(ConversationActivity.this, "android.permission.WRITE_EXTERNAL_STORAGE", 43,
                    R.string.rationale_write_external_storage)) {
                // The analytics event separates group chats from one-to-one chats; every other
                // chat kind counts as one-to-one.
                ConversationActivity.this.analyticsTracker.track(MediaEvents.playEvent(ConversationActivity.this.isGroupChat()
                        ? ChatType.MULTI_PERSON_CHAT : ChatType.ONE_TO_ONE));
                MediaLauncher.open(ConversationActivity.this, messageId);
            }
        }

        @Override
        public final void onDownloadRequested(final long rowId) {
            if (PermissionUtils.checkPermission(ConversationActivity.this, "android.permission.WRITE_EXTERNAL_STORAGE", 43,
                    R.string.rationale_write_external_storage)) {
                ConversationActivity.this.analyticsTracker.track(MediaEvents.downloadEvent(ConversationActivity.this.isGroupChat()
                        ? ChatType.MULTI_PERSON_CHAT : ChatType.ONE_TO_ONE));
                // The download request is handed to the data store through UiUtils.runAsync rather
                // than sent inline on this thread.
                UiUtils.runAsync(ConversationActivity.this, new Runnable() {
                    @Override
                    public final void run() {
                        ConversationActivity.this.dataStore.send(DataStore.Requests.download(rowId));
                    }
                });
            }
        }

        @Override
        public final void onMediaOpened(final String messageUri, final long messageRowId) {
            // Marking media as viewed needs no permission, so it is sent even when storage access
            // is missing.
            UiUtils.runAsync(ConversationActivity.this, new Runnable() {
                @Override
                public final void run() {
                    ConversationActivity.this.dataStore.send(DataStore.Requests.mediaViewed(UriParser.parse(messageUri), messageRowId));
                }
            });
        }
    };

    private boolean isSecureConversation = false;

    /**
     * The listener stays registered through updates, but it removes itself once a call finishes or
     * fails. It must be added again for the next call.
     */
    private final CallManager.CallStateListener callStateListener = new CallManager.CallStateListener() {
        @Override
        public final void onCallFinished() {
            ConversationActivity.this.invalidateOptionsMenu();
            CallManager.getInstance(ConversationActivity.this).removeListener(this);
        }

        @Override
        public final void onCallStarting() {
        }

        @Override
        public final void onCallUpdated() {
            ConversationActivity.this.invalidateOptionsMenu();
        }

        @Override
        public final void onInCallRequested() {
            Intent intent = new Intent(ConversationActivity.this, InCallActivity.class);
            // The in-call screen needs the contact's URI. Without a known contact the request is
            // dropped.
            Optional<Contact> currentContact = ConversationActivity.this.contactObservable.get();
            if (currentContact.isPresent()) {
                intent.putExtra("user_uri", currentContact.get().uri);
                AppLogger.logGesture("Open in call activity", ConversationActivity.class);
                ConversationActivity.this.startActivity(intent);
            }
        }

        @Override
        public final void onCallFailed(boolean success, int code) {
            ConversationActivity.this.invalidateOptionsMenu();
            CallManager.getInstance(ConversationActivity.this).removeListener(this);
        }
    };

    private final PassphraseDialog.Listener passphraseDialogListener = new PassphraseDialog.Listener() {
        @Override
        public final void onResult(boolean confirmed, KeyExchangeRecord keyExchangeRecord, String passphrase) {
            if (confirmed) {
                if (keyExchangeRecord == null) {
                    // the dialog was opened for the contact of this chat
                    Optional<Contact> contact = ConversationActivity.this.contactObservable.get();
                    if (contact.isPresent()) {
                        PassphraseUtil.saveForContact(contact.get().uri, passphrase);
                    }
                } else {
                    PassphraseUtil.saveForKeyExchange(keyExchangeRecord.keyExchangeId, passphrase);
                }
            }
        }
    };

    /**
     * Shows the add-contact bar and the state of a pending invitation.
     */
    private final BackgroundTask inviteUpdateTask = new BackgroundTask((byte) 0) {
        // Invite state 2 hides the whole add-contact bar. Any other state resets the button and
        // status text to their defaults, then fills them in from the pending and incoming
        // invitations.
        @Override
        protected final void compute() throws TaskException {
            boolean showAddContact = ConversationActivity.this.shouldShowAddContact.get();
            if (ConversationActivity.this.inviteStateObservable.get().intValue() == 2) {
                ConversationActivity.this.contactAddBlock.setVisibility(View.GONE);
            } else {
                ConversationActivity.this.inviteButton.setText(R.string.phone_contact_add);
                ConversationActivity.this.inviteStatusText.setText(R.string.invitation_sent);
                ConversationActivity.this.contactAddBlock.setVisibility(showAddContact ? View.VISIBLE : View.GONE);
                // The list's top padding follows the bar's height, so the first bubbles are not
                // drawn under the bar while it is shown.
                ConversationActivity.this.bubbleListView.setPadding(ConversationActivity.this.bubbleListView.getPaddingLeft(),
                        ConversationActivity.this.contactAddBlock.heightValue.get().intValue(),
                        ConversationActivity.this.bubbleListView.getPaddingRight(),
                        ConversationActivity.this.bubbleListView.getPaddingBottom());
                if (ConversationActivity.this.shouldShowAddContact.get()
                        && ConversationActivity.this.contactObservable.get().isPresent()) {
                    Contact contact = ConversationActivity.this.contactObservable.get().get();
                    // While the pending-contact list is still loading, the outgoing-invite check
                    // is skipped and the incoming-invite branch below runs instead.
                    if (!ConversationActivity.this.dataStore.getPendingContacts().isPending()) {
                        for (final PendingContact pending : ConversationActivity.this.dataStore.getPendingContacts().get()) {
                            // An outgoing invite to this contact wins. The status text becomes a
                            // link to that invite, the add area is hidden, and the early return
                            // skips the incoming-invite handling.
                            if (pending.isOutgoing == TriState.YES && pending.userUri.equals(contact.uri)) {
                                ConversationActivity.this.inviteStatusText.setVisibility(View.VISIBLE);
                                ConversationActivity.this.inviteStatusText.setClickable(true);
                                ConversationActivity.this.inviteStatusText.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public final void onClick(View view) {
                                        Intent intent = new Intent(ConversationActivity.this,
                                                SentPendingInviteActivity.class);
                                        intent.putExtra("pending_contact_id", pending.id);
                                        ConversationActivity.this.startActivity(intent);
                                    }
                                });
                                ConversationActivity.this.contactAddBlockArea.setVisibility(View.GONE);
                                return;
                            }
                        }
                    }
                    // An incoming invite turns the add button into an accept button. The add
                    // area's visibility is left as it was.
                    if (ConversationActivity.this.incomingInviteObservable.get().isPresent()) {
                        ConversationActivity.this.inviteButton.setText(R.string.message_button_accept);
                        ConversationActivity.this.inviteStatusText.setText(R.string.invitation_received);
                        ConversationActivity.this.inviteStatusText.setVisibility(View.VISIBLE);
                    } else {
                        // With no invite either way, the status text is hidden and made inert, and
                        // only the add area remains.
                        ConversationActivity.this.inviteStatusText.setVisibility(View.GONE);
                        ConversationActivity.this.inviteStatusText.setClickable(false);
                        ConversationActivity.this.inviteStatusText.setOnClickListener(null);
                        ConversationActivity.this.contactAddBlockArea.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    };

    final TaskRunner selectContactTask = new TaskRunner() {
        @Override
        protected final boolean runUntilDone() throws TaskException {
            Conversation conversation = ConversationActivity.this.conversationSource.get();
            if (conversation.exists == TriState.MAYBE) {
                return false;
            }
            Intent intent = new Intent(ConversationActivity.this, SelectContactActivity.class);
            // The picker allows a single choice, shows phone contacts, and excludes everyone
            // already in the conversation. Its result comes back under request code 2.
            intent.putExtra("com.welbetia.onlyone", true);
            intent.putExtra("com.welbetia.showStartChatFromPin", false);
            intent.putExtra("com.welbetia.showphonecontacts", true);
            intent.putStringArrayListExtra("com.welbetia.excludedcontacts", new ArrayList<>(conversation.participants));
            ConversationActivity.this.startActivityForResult(intent, 2);
            return true;
        }
    };

    private final StickerMessageHolder.StickerClickListener stickerClickListener = new StickerMessageHolder.StickerClickListener() {
        @Override
        public final void onStickerClicked(StickerMessageHolder holder) {
            ConversationActivity activity = ConversationActivity.this;
            ConversationActivity.this.conversationSource.get();
            holder.show(activity);
        }
    };

    private final EventListener recallResultListener = new EventListener() {
        @Override
        public final void onEvent(ServiceMessage message) {
            // Only recall results for this conversation are acted on, and only a Failed status is
            // shown to the user. A result with missing keys is logged and otherwise ignored.
            if ("messageRecallResult".equals(message.type)) {
                try {
                    JSONObject data = message.data;
                    if (data.getString("conversationUri").equals(ConversationActivity.this.conversationUri)) {
                        Message.RecallStatus status = Message.RecallStatus.parse(data.getString("recallStatus"));
                        if (Message.RecallStatus.Failed.equals(status)) {
                            UiUtils.showMessage((Context) ConversationActivity.this,
                                    ConversationActivity.this.getString(R.string.conversation_message_recall_failed));
                        }
                    }
                } catch (JSONException e) {
                    AppLogger.logException(e);
                }
            }
        }

        @Override
        public final void onResync() {
        }
    };

    /**
     * Restores the saved draft text and timebomb value of the conversation.
     */
    private final TaskRunner loadDraftTask = new TaskRunner() {
        @Override
        protected final boolean runUntilDone() throws TaskException {
            // The draft is restored only after the conversation exists. Returning false while it
            // does not leaves the task unfinished.
            final Conversation conversation = ConversationActivity.this.dataStore.getConversation(ConversationActivity.this.conversationUri);
            if (conversation.exists == TriState.YES) {
                final String persistedDraft = conversation.draft.optString("message");
                // A missing viewTime defaults to 0, and 0 or less leaves the timebomb control as
                // it is. For example, a stored viewTime of 10 restores ValueSet with 10.
                final int timeBomb = conversation.draft.optInt("viewTime", 0);
                if (timeBomb > 0) {
                    ConversationActivity.this.inputPanel.setTimebombState(EmoticonInputPanel.TimebombState.ValueSet, timeBomb);
                }

                // An empty draft never clears text already in the field, and a draft equal to the
                // field is not reapplied. Clearing before appending makes the draft replace the
                // current text rather than extend it.
                if (!TextUtils.isEmpty(persistedDraft) && !TextUtils.equals(persistedDraft, ConversationActivity.this.messageInput.getText())) {
                    ConversationActivity.this.messageInput.setText("");
                    ConversationActivity.this.messageInput.append(persistedDraft);
                }
                return true;
            }
            return false;
        }
    };

    private final MessageActions.Listener messageActionsListener = new ConversationMessageActionsListener(this);

    /**
     * Posts a notice into the chat when a screenshot is taken.
     */
    private final ScreenshotObserver.Callback screenshotCallback = new ScreenshotObserver.Callback() {
        @Override
        public final void onScreenshot() {
            // The notice is a Screencap message carrying the user's own display name and an empty
            // data object, sent only when the screenshot notification check passes.
            if (ConversationActivity.this.shouldNotifyScreenshot()) {
                ConversationActivity.this.dataStore.send(DataStore.Requests.newMessage(
                        ConversationActivity.this.getString(R.string.screenshot_detected,
                                ConversationActivity.this.dataStore.getProfile().displayName),
                        ConversationActivity.this.conversationUri,
                        ModelSchema.Entities.MessageRecord.Type.Screencap).withData(new JSONObject()));
            }
        }
    };

    private boolean isPendingPermission = false;

    private final GoogleApiClient.ConnectionCallbacks connectionCallbacks = new GoogleApiClient.ConnectionCallbacks() {
        @Override
        public final void onConnectionSuspended(int cause) {
            AppLogger.logError("GoogleApiClient is suspended", new Object[0]);
        }

        @Override
        public final void onConnected(Bundle bundle) {
            AppLogger.logInfo("GoogleApiClient is connected");
            if (ConversationActivity.this.isPendingPermission && LocationUtil.isLocationAvailable(ConversationActivity.this)) {
                ConversationActivity.this.prepareLocation();
            } else {
                ConversationActivity.this.isPendingPermission = false;
            }
        }
    };

    private String pendingFilePath = null;

    /**
     * Updates the timebomb control of the input panel to match the conversation.
     */
    private final BackgroundTask inputStateTask = new BackgroundTask((byte) 0) {
        @Override
        protected final void compute() throws TaskException {
            // Global chat settings are applied first, so the per-conversation timebomb state below
            // takes precedence over them.
            ConversationActivity.this.inputPanel.applySettings(Alaska.getModel().getChatSettings());
            Conversation conversation = ConversationActivity.this.conversationSource.get();
            // Timebombs apply only to an existing one-to-one chat. An existing chat whose
            // participant count is not exactly 1 keeps its current timebomb state, and every other
            // chat hides the control.
            if (conversation.exists == TriState.YES && !conversation.isBroadcast && !conversation.isGroup) {
                List<String> participants = conversation.participants;
                if (participants != null && participants.size() == 1) {
                    // An enterprise ban on ephemeral messages is checked before the contact's
                    // capability, so it wins even when the contact supports timebombs.
                    if (ConversationActivity.this.dataStore.enterpriseConfig.get().ephemeralDisabled) {
                        ConversationActivity.this.inputPanel.setTimebombState(EmoticonInputPanel.TimebombState.EnterpriseDisabled, -1);
                    } else if (ConversationActivity.this.dataStore.getContact(participants.get(0)).hasCapability(Contact.Capability.EphemeralMessaging)) {
                        EmoticonInputPanel.TimebombState existingState = ConversationActivity.this.inputPanel.getTimebombState();
                        // An attachment preview with no file path, a path that is not an existing
                        // file, or a selected attachment disables the timebomb.
                        if (ConversationActivity.this.inputPanel != null && ConversationActivity.this.inputPanel.isAttachmentPreviewShown()
                                && (TextUtils.isEmpty(ConversationActivity.this.pendingFilePath)
                                || !FileUtils.isExistingFile(ConversationActivity.this.pendingFilePath)
                                || ConversationActivity.this.attachmentSelected)) {
                            ConversationActivity.this.inputPanel.setTimebombState(EmoticonInputPanel.TimebombState.Disabled, -1);
                        } else if (existingState != EmoticonInputPanel.TimebombState.NoValueSet
                                && existingState != EmoticonInputPanel.TimebombState.ValueSet) {
                            ConversationActivity.this.inputPanel.setTimebombState(EmoticonInputPanel.TimebombState.NoValueSet, -1);
                        } else {
                            AppLogger.logDebug("Timebombstate has been NoValueSet", ConversationActivity.class, new Object[0]);
                        }
                    } else {
                        ConversationActivity.this.inputPanel.setTimebombState(EmoticonInputPanel.TimebombState.OtherPartyUnSupported, -1);
                    }
                }
            } else {
                ConversationActivity.this.inputPanel.setTimebombState(EmoticonInputPanel.TimebombState.Hide, -1);
            }

            // Broadcasts hide the file and more buttons but show the Dropbox button, whatever the
            // timebomb branch above did.
            if (ConversationActivity.this.conversationSource.get().isBroadcast) {
                ConversationActivity.this.inputPanel.attachFileButton.setVisibility(View.GONE);
                ConversationActivity.this.inputPanel.attachMoreButton.setVisibility(View.GONE);
                ConversationActivity.this.inputPanel.attachDropboxButton.setVisibility(View.VISIBLE);
            }
        }
    };

    private JSONObject pendingJson = null;

    private ConversationState.Snapshot conversationState = new ConversationState.Snapshot();

    ContentItem selectedContent = null;

    private final ChannelInviteBubble.ChannelInviteListener channelInviteListener = new ConversationChannelInviteListener(this);

    com.d.a.a.c_2.a_2 overlayCallback = null;

    /**
     * Waits for the list created with the pending UI id and then refreshes the conversation.
     */
    private final EventListener listAddListener = new EventListener() {
        @Override
        public final void onResync() {
        }

        // Only the first element's uiId is compared with the pending id, and an empty uiId never
        // matches. An empty elements array throws JSONException, which is logged.
        @Override
        public final void onEvent(ServiceMessage message) {
            if ("listAdd".equals(message.type)) {
                JSONObject published = message.data;
                if (published.has("elements")) {
                    try {
                        JSONArray elements = published.getJSONArray("elements");
                        if (elements.getJSONObject(0).has("uiId")) {
                            String uiIdKey = elements.getJSONObject(0).get("uiId").toString();
                            if (!TextUtils.isEmpty(uiIdKey) && TextUtils.equals(uiIdKey, ConversationActivity.this.pendingUiId)) {
                                // The listener removes itself before acting, so one pending id
                                // triggers the refresh at most once.
                                ConversationActivity.this.dataStore.connection.eventBus.removeListener(ConversationActivity.this.listAddListener);
                                ConversationActivity.this.dataStore.send(DataStore.Requests.conversationsUpdated(
                                        com.google.b.c.ac.a(new String[]{ConversationActivity.this.conversationUri}),
                                        ConversationActivity.this.pendingUiId));
                                ConversationActivity.this.handlePendingRefresh();
                                ConversationActivity.this.isPendingPermission = false;
                                if (ConversationActivity.this.inputPanel != null) {
                                    ConversationActivity.this.inputPanel.setLowerPanel(EmoticonInputPanel.PanelMode.Keyboard);
                                }
                            }
                        }
                    } catch (JSONException e) {
                        AppLogger.logException(e);
                    }
                }
            }
        }
    };

    private final TextWatcher textWatcher = new TextWatcher() {
        @Override
        public final void onTextChanged(CharSequence sequence, int start, int before, int count) {
            // Two separate signals are sent. The data store is told whenever the
            // typing-notification check passes, while the typing notifier below fires only for
            // new, non-empty text that is not suppressed.
            if (ConversationActivity.this.shouldSendTypingNotification()) {
                ConversationActivity.this.dataStore.notifyTyping(ConversationActivity.this.conversationUri);
            }
            if (!TextUtils.equals(ConversationActivity.this.previousText, sequence.toString())
                    && !TextUtils.isEmpty(sequence.toString())
                    && !ConversationActivity.isTypingSuppressed(ConversationActivity.this)
                    && ConversationActivity.this.typingNotifier != null) {
                ConversationActivity.this.typingNotifier.notifyTyping();
            }
            // The previous text is updated on every change, so a callback that repeats the same
            // text does not notify again.
            ConversationActivity.this.previousText = sequence.toString();
        }

        @Override
        public final void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
        }

        @Override
        public final void afterTextChanged(Editable editable) {
        }
    };

    private boolean markTutorialRead = false;

    private boolean isMediaLoading = false;
}
