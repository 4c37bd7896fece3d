/*
 * Runs the chat screen for one conversation, named by the conversation_uri intent extra. It shows
 * the message list and the input panel with its attachment, sticker, voice note and location
 * panels, plus the toolbar header, the options and context menus, and the key exchange state of
 * protected chats. onCreate injects the data store and builds a set of lazily computed Loader
 * values derived from the conversation (one-to-one, group-flagged, channel, call state), and the
 * BackgroundTask and TaskRunner fields read those values. onResume starts the tasks and consumes
 * one-shot intent extras; onPause and onDestroy stop and release them in turn. A send starts at
 * the input panel's listener and goes through sendMessage, which picks one request kind from the
 * pending state and then clears that state, while activity and permission results come back
 * through fixed request codes that the launching methods and the result handlers share.
 */
package com.welbetia.ui.activities;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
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
import com.welbetia.async.QueryResult;
import com.welbetia.async.TaskException;
import com.welbetia.async.TaskRunner;
import com.welbetia.bali.ui.channels.ChannelsMainToolbar;
import com.welbetia.bali.ui.main.base.BaseActivity;
import com.welbetia.chat.ChatType;
import com.welbetia.media.MediaEvents;
import com.welbetia.messages.validation.SafeValidator;
import com.welbetia.models.ChatMessage;
import com.welbetia.model.Contact2;
import com.welbetia.model.ContentItem;
import com.welbetia.model.Conversation;
import com.welbetia.model.DataStore;
import com.welbetia.model.KeyExchangeRecord;
import com.welbetia.model.Message2;
import com.welbetia.model.ModelSchema;
import com.welbetia.model.GroupMember2;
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
import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.util.Pair;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.Toast;
import com.bumptech.glide.Glide;
import com.google.android.gms.location.LocationServices;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.rim.bbm.BbmMediaCallService;
import com.welbetia.analytics.BBMEvent;
import com.welbetia.assetssharing.VideoSharingPolicy;
import com.welbetia.async.AsyncResult;
import com.welbetia.async.ObservableMonitor;
import com.welbetia.async.ObservableSource;
import com.welbetia.async.RetryTask;
import com.welbetia.async.Task2;
import com.welbetia.async.Task;
import com.welbetia.contacts.ContactsUtil;
import com.welbetia.conversation.ConversationType;
import com.welbetia.conversation.format.JsonConverter;
import com.welbetia.conversation.format.MessageFormatter;
import com.welbetia.conversation.format.PartnerAppRequest;
import com.welbetia.coreconfig.RemoteConfig;
import com.welbetia.model.ChannelPost;
import com.welbetia.model.GroupMember2;
import com.welbetia.data.helpers.ParticipantHelper;
import com.welbetia.model.Conversation;
import com.welbetia.model.Protocol.Outgoing;
import com.welbetia.gallery.ui.GalleryActivity;
import com.welbetia.invite.InviteHelper;
import com.welbetia.media.VideoFileUtil;
import com.welbetia.media.preview.CompressedMedia;
import com.welbetia.media.preview.MediaEntry;
import com.welbetia.media.preview.MediaPreviewActivity;
import com.welbetia.messages.adapters.BaseMessageAdapter;
import com.welbetia.messages.config.FeatureConfig;
import com.welbetia.messages.helpers.MessageHelper;
import com.welbetia.model.Appointment;
import com.welbetia.model.AvatarContent;
import com.welbetia.model.AvatarContent;
import com.welbetia.model.Channel;
import com.welbetia.model.ChannelConstants;
import com.welbetia.model.Contact2;
import com.welbetia.model.ConversationUtil;
import com.welbetia.model.FileTransfer;
import com.welbetia.model.Message2;
import com.welbetia.model.MessageContext;
import com.welbetia.model.PartnerApp;
import com.welbetia.model.PostInfo;
import com.welbetia.model.Protocol;
import com.welbetia.model.Requests;
import com.welbetia.model.SharedPhoto;
import com.welbetia.model.StickerPack;
import com.welbetia.models.AssetMedia;
import com.welbetia.models.LargeMessageState;
import com.welbetia.settings.RemoteSettings;
import com.welbetia.setup.ActivitySetup;
import com.welbetia.store.CookieStore;
import com.welbetia.store.StoreManager;
import com.welbetia.ui.AttachmentView;
import com.welbetia.ui.AvatarSetter;
import com.welbetia.ui.ChannelPictureTask;
import com.welbetia.ui.ChatOverlay;
import com.welbetia.ui.EmoticonInputPanel.ActionClickedListener.ActionClickedAdapter;
import com.welbetia.ui.EmoticonInputPanel.ActionClickedListener;
import com.welbetia.ui.EmoticonInputPanel.PanelMode;
import com.welbetia.ui.EmoticonItem;
import com.welbetia.ui.GroupHeaderView;
import com.welbetia.ui.MaxLengthWatcher;
import com.welbetia.ui.ObservingImageView;
import com.welbetia.ui.OneToOneHeaderView;
import com.welbetia.ui.PreviewPanel;
import com.welbetia.ui.SelectionHelper;
import com.welbetia.ui.StickerPanel;
import com.welbetia.ui.StickerPicker;
import com.welbetia.ui.VoiceNotePanel;
import com.welbetia.ui.activities.helpers.MediaActivities;
import com.welbetia.ui.dialogs.ConversationDialog;
import com.welbetia.ui.dialogs.InfoDialog;
import com.welbetia.ui.dialogs.ProtectedInfoDialog;
import com.welbetia.ui.dialogs.ShareDialog;
import com.welbetia.ui.listeners.ConversationListener;
import com.welbetia.ui.listeners.ConversationResultListener;
import com.welbetia.ui.messages.LargeMessageLoader;
import com.welbetia.ui.messages.LargeMessageTask;
import com.welbetia.ui.messages.MessageListView;
import com.welbetia.ui.messages.MessageViewHelper;
import com.welbetia.ui.permission.PermissionListener;
import com.welbetia.ui.share.SingleEntryShareActivity;
import com.welbetia.ui.views.MessageOptionsView;
import com.welbetia.ui.views.QuickAttachmentView;
import com.welbetia.ui.views.menu.MessageContextInfo;
import com.welbetia.ui.widget.AnchoredPopup;
import com.welbetia.ui.widget.ConversationProfileCallbacks;
import com.welbetia.ui.widget.MpcToolbarCallbacks;
import com.welbetia.ui.widget.ChannelToolbarCallbacks;
import com.welbetia.ui.widget.ConversationHeaderTask;
import com.welbetia.ui.widget.GroupTypingHeaderTask;
import com.welbetia.ui.widget.ChannelHeaderTask;
import com.welbetia.ui.widget.TechTipView;
import com.welbetia.util.AdSetting;
import com.welbetia.util.CachedImage;
import com.welbetia.util.CachedImageFactory;
import com.welbetia.util.ChannelUtils;
import com.welbetia.util.FileUtils2;
import com.welbetia.util.MediaRetrieverHelper;
import com.welbetia.util.PartnerAppUtil;
import com.welbetia.util.RepeatingTask;
import com.welbetia.util.ScreenshotDetector;
import com.welbetia.util.StorageUtil;
import com.welbetia.util.StringUtils;
import com.welbetia.util.TechTipDismissListener;
import com.welbetia.util.ThumbnailUtil;
import com.welbetia.util.TimeFormatter2;
import com.welbetia.util.TimeFormatter;
import com.welbetia.util.analytics.StickerAnalytics;
import com.welbetia.util.dialogs.CallOptionsDialog;
import com.welbetia.util.dialogs.ContactActionDialog;
import com.welbetia.util.helpers.LifecycleHelper;
import com.welbetia.util.image.ImageLoader;
import com.welbetia.util.image.ImageRecycler;
import com.welbetia.util.image.ImageUtil;
import com.welbetia.util.media2.MediaChooser;
import com.welbetia.util.notify.Notifications;
import com.welbetia.util.share.ShareBuilder;
import com.welbetia.util.suggest.ContactSuggestion;
import com.welbetia.util.tracking.LifecycleTracker;
import com.welbetia.util.group.PictureUploadTask;
import com.welbetia.util.vcard.ContactCard;
import com.welbetia.util.vcard.ContactCardReader;
import com.zennonix.app.ForegroundTracker;
import com.zennonix.app.GlympseManager;
import com.zennonix.app.Logger;
import com.zennonix.app.PYK.LocalContact;
import com.zennonix.app.UiLogger;
import id.delta.utils.chat.Autotext;
import id.delta.utils.chat.Chats;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;

public class ConversationActivity extends BaseActivity {

    /**
     * Copies the transcript that ConversationTextAction builds (at most the last 400 messages, one
     * formatted line each) to the clipboard as plain text. It always reports true, so the runner
     * treats it as done after a single pass once the transcript could be built.
     */
    private final class CopyTextAction extends ConversationTextAction {
        private CopyTextAction() {
        }

        @Override
        protected final boolean handleText(StringBuilder builder) throws TaskException {
            // The clip label is fixed; only the transcript text matters to a paste.
            final ClipData clip = ClipData.newPlainText("simple text", builder.toString());
            UiUtils.copyToClipboard(ConversationActivity.this, clip);

            // notify the user that the text is now on the clipboard
            UiUtils.showToast(ConversationActivity.this, ConversationActivity.this.getString(R.string.chat_copied),
                    Gravity.CENTER, 0, 0, 0);
            return true;
        }
    }

    /**
     * Work queued by runWhenChatReady. onComplete is called once, after the conversation exists
     * and, for a one-to-one chat, the contact is known and the chat is not shareable.
     */
    public interface Callback {
        void onComplete();
    }

    /**
     * Record type name of a shared recent-update photo. attachmentTask compares the context
     * content type with it, and the channel invite listener opens the invite screen only for
     * bubbles of this type.
     */
    public static final String referencedUpdateType = ModelSchema.Entities.MessageRecord.Type.ReferencedBbmRecentUpdate.toString();

    /**
     * Record type name that contextContentType holds while partner app content is staged.
     * sendMessage routes to the partner app path when it matches, and removeAttachment uses it to
     * decide whether the typed text must be set aside for an undo.
     */
    static final String partnerAppContentType = ModelSchema.Entities.MessageRecord.Type.PartnerAppContent.toString();

    /**
     * Set from the result of permission request 31: true when every permission was granted. The
     * next onResume then opens the same lower panel mode that request 9 reopens, and clears the
     * flag so it happens once.
     */
    private boolean isLoading;

    PopupWidget popupWidget;

    /**
     * Bar above the message list that offers to add or block the one-to-one peer; inviteUpdateTask
     * shows, hides and relabels it.
     */
    private PhoneContactAddOrBlock contactAddBlock;

    private View contactAddBlockArea;

    private TextView inviteStatusText;

    private Button inviteButton;

    /**
     * The message list; its scale factor is restored from preferences in onCreate and saved back
     * in onDestroy.
     */
    private BbmBubbleListView bubbleListView;

    private LinearLayoutManager layoutManager;

    private MessageListAdapter messageAdapter;

    ChatScreenHelper chatScreenHelper;

    private BackgroundFrameLayout backgroundLayout;

    private MenuItem primaryMenuItem;

    private MenuItem secondaryMenuItem;

    private MenuItem tertiaryMenuItem;

    /**
     * The running action mode, if any. It is finished and cleared when a call starts, when the
     * selection empties and when the root is tapped.
     */
    private ActionMode actionMode;

    private boolean isStarted;

    private boolean isForeground;

    /**
     * Set when a TIFF file is picked. inputStateTask then disables the timebomb, and
     * clearAttachment clears it.
     */
    private boolean attachmentSelected;

    private String pendingMessage;

    private Loader<Optional<SuggestedContact>> suggestedContactObservable;

    /**
     * Assigned in onCreate: true when canAddContact holds and the one-to-one peer exists in the
     * store but is not one of the user's contacts. inviteUpdateTask reads it to show or hide the
     * add bar.
     */
    Loader<Boolean> shouldShowAddContact;

    private Loader<List<String>> pendingUserIdsObservable;

    /**
     * Points at currentUserContact after onCreate: an accepted pending-contact entry for the peer,
     * present when an invite from the peer can be accepted.
     */
    private Loader<Optional<GroupMember2>> incomingInviteObservable;

    /**
     * Holds the screen orientation: seeded in onCreate and set again in onConfigurationChanged.
     * inviteUpdateTask hides the add and block bar whenever it equals 2, the value of
     * Configuration.ORIENTATION_LANDSCAPE.
     */
    private ObservableValue<Integer> inviteStateObservable;

    private TaskRunner pendingTask;

    /**
     * Loader of the conversation record for conversationUri. Most other Loaders read it when
     * computed; it stays null when onCreate finishes early, and onDestroy uses that null to skip
     * its cleanup.
     */
    Loader<Conversation> conversationSource;

    /**
     * Read from the conversation_uri extra in onCreate and again in onResume. onNewIntent starts a
     * new screen rather than change it, so it names one conversation for the life of the activity.
     */
    String conversationUri;

    /**
     * Location services client. It is connected only between onStart and onStop, and
     * prepareLocation asks it for the last location when connected.
     */
    private GoogleApiClient googleApiClient;

    /**
     * Key of the location entry this screen sent, built in ReverseGeocodeTask as
     * uri#latitude:longitude:accuracy. listAddListener compares the uiId echoed back by the store
     * with it.
     */
    private String pendingUiId;

    /**
     * Text the watcher saw on its previous call, so a change event with the same text does not
     * count as typing.
     */
    private String previousText;

    /**
     * Path of the file attached through attachFileTransfer. onSaveInstanceState stores it and
     * onCreate attaches it again after the screen is recreated.
     */
    String attachmentPath;

    /**
     * Declared keyboard helper; no member of this class reads or sets it.
     */
    private KeyboardStateHelper keyboardHelper;

    SendEditText messageInput;

    /**
     * Default shared preferences, loaded first in onCreate; they hold the zoom factor, the
     * mobile-call setting and the tutorial flags.
     */
    private SharedPreferences preferences;

    String attachmentName;

    /**
     * Id of content the message refers to (a shared photo, a post or another context). A non-empty
     * value with a known type steers sendMessage to the context or shared-post request, and it is
     * cleared after every send.
     */
    String contextContentId;

    /**
     * Kind of the referenced content: a record type, contextContentType_sharePost,
     * contextContentType_quote or the partner app type. It chooses the send path and the
     * attachment view.
     */
    String contextContentType;

    /**
     * User a context message is addressed to, taken from the contextUserUri extra or found by PIN.
     * Shared posts for other chats and context text messages go to this uri.
     */
    String contextUserUri;

    /**
     * Message of the staged partner app content. removeAttachment moves it to savedAppMessageText
     * for an undo, and sendMessage clears it after the app message goes out.
     */
    String appMessageText;

    /**
     * Extras of the partner app content, read from the contextContentType_partnerAppContent extra
     * in onResume. sendMessage reads appId, appMessage, appContext, receiverUri and the clickable
     * keys from it, and then sets it to null.
     */
    private HashMap<String, String> appExtras;

    String editedMessageId;

    /**
     * Declared list of chat messages; the adapter holds the displayed messages instead.
     */
    ObservableList<ChatMessage> messageList;

    private EmoticonPanelViewLayout emoticonLayout;

    /**
     * The input panel from the layout. onDestroy releases it and sets it to null, so posted
     * runnables check it for null first.
     */
    EmoticonInputPanel inputPanel;

    /**
     * True when the conversation's enabled flag is set. The code treats such a chat as a
     * multi-person one: one-to-one calling and contact lookups need it false, and the menu shows
     * clear and leave for it.
     */
    Loader<Boolean> enabledFlag;

    /**
     * True for channel conversations; channels keep their own menu and skip most one-to-one logic.
     */
    private Loader<Boolean> channelMode;

    /**
     * Computed in onCreate. Chats with enabledFlag set always allow adding; otherwise channels
     * never do, and a one-to-one peer in a voice or video call with this device blocks it.
     */
    private Loader<Boolean> canAddContact;

    /**
     * Computed in onCreate as: calling supported by the call manager and enabledFlag false.
     * onPrepareOptionsMenu reads it to show the voice and video items while such a call kind is
     * active.
     */
    private Loader<Boolean> isFavoriteObservable;

    /**
     * True while the one-to-one contact is in a voice or video call with this device; false when
     * there is no such contact.
     */
    private Loader<Boolean> callInProgress;

    /**
     * True for a one-to-one chat: enabledFlag false, not a channel and exactly one participant.
     * Almost every contact lookup and call path checks it first.
     */
    private Loader<Boolean> callsEnabled;

    /**
     * True only when every participant is enabled and has the MessageRecall capability; edit and
     * retract consult it.
     */
    private Loader<Boolean> allMessagesRecallable;

    /**
     * The single participant's contact while callsEnabled holds, else absent.
     */
    Loader<Optional<Contact2>> contactObservable;

    /**
     * Holds the last confirmation dialog shown (long text, delete or retract).
     */
    private android.support.v7.app.AlertDialog dialog;

    /**
     * Reconciles the protected-chat state with the newest key exchange session of the one-to-one
     * contact. It finds that session and, when it may differ from activeSession (or on the first
     * launch, or in a group), updates the banner, prompts or dialogs and stores the session. The
     * menu is rebuilt after each run whose records loaded.
     */
    private final BackgroundTask updateTask = new BackgroundTask((byte) 0) {
        @Override
        protected final void run() throws TaskException {
            // Only a one-to-one chat has a contact whose sessions can be checked; other chats do
            // nothing here.
            if (callsEnabled.get()) {
                Optional<Contact2> chat = contactObservable.get();

                if (chat.isPresent()) {

                    // isReady is false unless set elsewhere; while it is, a contact that is a
                    // shell profile closes a showing share dialog before anything else.
                    if (!isReady) {
                        maybeDismissPrompt(chat.get());
                    }

                    // Every key exchange record is loaded; an error result skips the whole
                    // reconcile, including the menu rebuild at the end.
                    QueryResult<KeyExchangeRecord> keyExchangeRecordQueryResult = dataStore.getKeyExchangeRecords();

                    if (!keyExchangeRecordQueryResult.isError()) {

                        // Find the newest session that belongs to this contact.
                        KeyExchangeRecord latestSession = null;
                        // The newest session for this contact wins by timestamp. Ties keep the
                        // first one found, and a record with a timestamp of 0 or less is never
                        // chosen. E.g. timestamps 5, 9 and 9 pick the first record with 9.
                        long latestTimestamp = 0;
                        for (KeyExchangeRecord session : keyExchangeRecordQueryResult.get()) {
                            if (session.ownerUri.equals(chat.get().uri)) {
                                if (session.timestamp > latestTimestamp) {
                                    latestSession = session;
                                    latestTimestamp = session.timestamp;
                                }
                            }
                        }

                        // If nothing has changed, then ignore this update.
                        if (isGroupConversation() || firstLaunch ||
                                (activeSession != null && !activeSession.equals(latestSession)) ||
                                (latestSession != null && !latestSession.equals(activeSession))) {

                            // A session only counts when a record exists and PassphraseUtil
                            // reports it active.
                            boolean sessionExists = latestSession != null && PassphraseUtil.isSessionActive(latestSession);

                            // Case 1: First launch!
                            if (firstLaunch) {

                                // First launch with an active session: the state follows the
                                // session, and a session that needs a passphrase is unlocked at
                                // once when the contextContentProtectedPassphrase extra carries
                                // one; otherwise it becomes the active session and the banner
                                // updates.
                                if (sessionExists) {
                                    updateConversationState(isConversationShareable(), latestSession, chat.get());
                                    if (PassphraseUtil.requiresPassphrase(latestSession)) {
                                        String passphrase = getIntent().getStringExtra("contextContentProtectedPassphrase");
                                        if (!TextUtils.isEmpty(passphrase)) {
                                            PassphraseUtil.unlockWithPassphrase(latestSession.passphrase, passphrase);
                                        } else {
                                            updateActiveSession(latestSession);
                                        }
                                    }
                                } else {
                                    // First launch without an active session. A shareable chat
                                    // with a pending session prompts once, and only when
                                    // blockable; with no pending session the active session is
                                    // cleared. A chat that is not shareable shows the locked hint
                                    // for a pending contact.
                                    if (isConversationShareable()) {
                                        updateConversationState(true, latestSession, chat.get());
                                        if (latestSession != null && PassphraseUtil.isSessionPending(latestSession)) {
                                            if (PassphraseUtil.isSessionPending(latestSession) && !isPromptShown && isConversationBlockable()) {
                                                showSharePrompt();
                                            }
                                        } else {
                                            updateActiveSession(null);
                                        }
                                    } else {
                                        if (PassphraseUtil.isContactPending(chat.get())) {
                                            showLockedContact(chat.get());
                                        }
                                    }
                                }

                                // Case 2: Not the first launch!
                            } else {
                                // Later runs always refresh the state first; a session that needs
                                // a passphrase then updates the share dialog with the call check
                                // on.
                                updateConversationState(isConversationShareable(), latestSession, chat.get());
                                if (sessionExists) {
                                    if (PassphraseUtil.requiresPassphrase(latestSession)) {
                                        updateShareDialog(false, latestSession);
                                    }
                                } else {
                                    if (isConversationShareable()) {
                                        if (latestSession != null && PassphraseUtil.isSessionPending(latestSession)) {
                                            if (PassphraseUtil.isSessionPending(latestSession)) {
                                                // A pending session closes a share dialog that is
                                                // showing in mode 3, then prompts if the prompt was
                                                // not shown yet and the chat is blockable.
                                                if (attachmentDialog.isShowing() && attachmentDialog.mode == 3) {
                                                    attachmentDialog.dismiss();
                                                }

                                                if (!isPromptShown && isConversationBlockable()) {
                                                    showSharePrompt();
                                                }
                                            }
                                        } else {
                                            // No pending session: the share dialog is updated
                                            // without a record, which prompts a blockable chat
                                            // that has not been prompted.
                                            updateShareDialog(false, null);
                                        }
                                    } else if (attachmentDialog != null) {
                                        // A chat that stopped being shareable closes the share
                                        // dialog.
                                        attachmentDialog.dismiss();
                                    }
                                }
                            }

                            // A new record built from latestSession becomes activeSession; the
                            // next run compares against it.
                            activeSession = latestSession != null ? new KeyExchangeRecord(latestSession) : null;
                            // The first launch ends here, so every later run takes the branch for
                            // later runs.
                            clearFirstLaunch(ConversationActivity.this);

                            // Any pending quote, file, Dropbox pick or context is dropped and the
                            // attachment view hidden after a session change.
                            resetState();
                        }

                        // The latest session may have changed, so rebuild the options menu.
                        invalidateOptionsMenu();
                    }
                }
            }
        }
    };

    com.dropbox.chooser.android.DbxChooser overlay;

    boolean overlayShown;

    private Loader<SharingStatus> sharingStatusObservable;

    private TypingNotifier typingNotifier;

    /**
     * Where the camera writes a captured photo or video. The chooser callback or capturePhoto sets
     * it, onSaveInstanceState keeps it across recreation, request codes 7 and 12 read it, and a
     * send or removeAttachment clears it.
     */
    Uri cameraFileUri;

    private ConversationLifecycle lifecycle;

    /**
     * Declared image cache; this class never reads it.
     */
    private ImageCache imageCache;

    private View bannerView;

    private TextView bannerText;

    /**
     * Declared passphrase dialog; the listener below receives its results.
     */
    private PassphraseDialog passphraseDialog;

    private PopupWidget secondaryPopupWidget;

    private ChannelsMainToolbar channelsToolbar;

    DataStore dataStore;

    AnalyticsTracker analyticsTracker;

    /** The Dropbox file chooser of the quick attachment "Dropbox" (result: request code 8). */
    com.dropbox.chooser.android.DbxChooser dropboxChooser;

    SafeValidator safeValidator;

    ServiceLocator serviceLocator;

    /**
     * Starts absent, so readers must handle having no header content before one is set.
     */
    private final ObservableValue<Optional<BaseView>> headerContent = new ObservableValue<>(Optional.<BaseView>absent());

    /**
     * Handler bound to the thread that constructs the activity, the main thread. It defers action
     * bar changes, runs the 200 ms panel resets and schedules the ping reset.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Registered in onStart and removed in onStop. A failed connection is only logged;
     * prepareLocation then uses LocationManager because the client is not connected.
     */
    private final GoogleApiClient.OnConnectionFailedListener connectionFailedListener = new GoogleApiClient.OnConnectionFailedListener() {
        @Override
        public final void onConnectionFailed(ConnectionResult result) {
            AppLogger.logError("GoogleApiClient failed to connect", new Object[0]);
        }
    };

    /**
     * Sends a contact suggestion for the contact picked with request code 2. onActivityResult sets
     * its contact or conversation field before starting it.
     */
    private final AttachmentLauncher actionTask = new AttachmentLauncher();

    /**
     * Transcript action for the email menu item; onPause stops the separate emailTextAction
     * instance.
     */
    private final ConversationActivity.EmailTextAction emailAction = new ConversationActivity.EmailTextAction();

    /**
     * Posts to the main looper while holding the activity weakly, so it does not keep a destroyed
     * screen alive.
     */
    final Handler messageHandler = new ConversationHandler(this);

    private final ConversationActivity.CopyTextAction copyAction = new ConversationActivity.CopyTextAction();

    /**
     * True while an existing message is edited, and after removeAttachment until cleared. While
     * set, the file, Dropbox and quote send paths are skipped and no typing is reported.
     */
    boolean isEditing = false;

    /**
     * The header installed by headerUpdateTask; onCreateOptionsMenu hands it the menu when
     * present.
     */
    private Optional<ConversationHeaderView> conversationHeader = Optional.absent();

    /**
     * Callbacks of media bubbles. Opening and downloading need storage write permission (request
     * 43); without it the permission is requested and nothing else happens on that tap.
     */
    private final MediaMessageListener mediaPickerListener = new MediaMessageListener() {
        @Override
        public final void onPathSelected(String messageId) {
            if (PermissionUtils.checkOrRequestPermission(ConversationActivity.this, "android.permission.WRITE_EXTERNAL_STORAGE", 43,
                    R.string.rationale_write_external_storage)) {
                // The analytics event names the chat kind: multi-person for groups and
                // multi-person chats, one-to-one otherwise.
                ConversationActivity.this.analyticsTracker.track(MediaEvents.playEvent(ConversationActivity.this.isGroupChat()
                        ? ChatType.MULTI_PERSON_CHAT : ChatType.ONE_TO_ONE));
                MediaLauncher.open(ConversationActivity.this, messageId);
            }
        }

        @Override
        public final void onDownloadRequested(final long rowId) {
            if (PermissionUtils.checkOrRequestPermission(ConversationActivity.this, "android.permission.WRITE_EXTERNAL_STORAGE", 43,
                    R.string.rationale_write_external_storage)) {
                ConversationActivity.this.analyticsTracker.track(MediaEvents.downloadEvent(ConversationActivity.this.isGroupChat()
                        ? ChatType.MULTI_PERSON_CHAT : ChatType.ONE_TO_ONE));
                // The download request is handed to UiUtils.runAsync with the row id of the
                // message.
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
            // Reports the media as viewed; the message uri is parsed to its id and sent with the
            // row id.
            UiUtils.runAsync(ConversationActivity.this, new Runnable() {
                @Override
                public final void run() {
                    ConversationActivity.this.dataStore.send(DataStore.Requests.mediaViewed(UriParser.parse(messageUri), messageRowId));
                }
            });
        }
    };

    /**
     * Whether the chat is treated as protected. isReadyToFinish, updateConversationState and
     * updateSecureState set it, and shouldBlockScreenshots reads it.
     */
    private boolean isSecureConversation = false;

    /**
     * Listener for a call placed from this screen. Updates and endings rebuild the options menu,
     * and a finished or failed call removes the listener, so it serves one call.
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
            // Opens the in-call screen for the one-to-one contact; with no contact the request is
            // ignored.
            Intent intent = new Intent(ConversationActivity.this, InCallActivity.class);
            Optional<Contact2> currentContact = ConversationActivity.this.contactObservable.get();
            if (currentContact.isPresent()) {
                intent.putExtra("user_uri", currentContact.get().uri);
                AppLogger.logGestureEvent("Open in call activity", ConversationActivity.class);
                ConversationActivity.this.startActivity(intent);
            }
        }

        @Override
        public final void onCallFailed(boolean success, int code) {
            ConversationActivity.this.invalidateOptionsMenu();
            CallManager.getInstance(ConversationActivity.this).removeListener(this);
        }
    };

    /**
     * The listener a call placed from this screen reports to.
     */
    private final CallManager.CallStateListener callListener = callStateListener;

    /**
     * While a call is up, the secure window flag follows the call's changes.
     */
    private final CallManager.CallStateListener screenshotListener = new CallManager.CallStateListener() {
        // Each call update re-checks whether screenshots must be blocked and sets or clears the
        // secure flag to match.
        @Override
        public void onCallUpdated() {
            updateSecureFlag(ConversationActivity.this);
        }

        @Override
        public void onCallFinished() {
            updateSecureFlag(ConversationActivity.this);
        }
    };

    /**
     * Stores a confirmed passphrase: against the chat's contact when the dialog had no key
     * exchange record, else against that record's key exchange id. A cancelled dialog stores
     * nothing.
     */
    private final PassphraseDialog.Listener passphraseDialogListener = new PassphraseDialog.Listener() {
        @Override
        public final void onResult(boolean confirmed, KeyExchangeRecord keyExchangeRecord, String passphrase) {
            if (confirmed) {
                if (keyExchangeRecord == null) {
                    // the dialog was opened for the contact of this chat
                    Optional<Contact2> contact = ConversationActivity.this.contactObservable.get();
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
        @Override
        protected final void run() throws TaskException {
            // Read before the orientation check, so the loader is computed even in landscape.
            boolean showAddContact = ConversationActivity.this.shouldShowAddContact.get();
            // Landscape (2) hides the whole bar and skips every other update.
            if (ConversationActivity.this.inviteStateObservable.get().intValue() == 2) {
                ConversationActivity.this.contactAddBlock.setVisibility(View.GONE);
            } else {
                // Labels start at their defaults on each run; the incoming invite case below
                // replaces them.
                ConversationActivity.this.inviteButton.setText(R.string.phone_contact_add);
                ConversationActivity.this.inviteStatusText.setText(R.string.invitation_sent);
                ConversationActivity.this.contactAddBlock.setVisibility(showAddContact ? View.VISIBLE : View.GONE);
                // The list's top padding follows the bar's current height value, keeping the other
                // paddings, so the first bubble sits below the bar.
                ConversationActivity.this.bubbleListView.setPadding(ConversationActivity.this.bubbleListView.getPaddingLeft(),
                        ConversationActivity.this.contactAddBlock.heightValue.get().intValue(),
                        ConversationActivity.this.bubbleListView.getPaddingRight(),
                        ConversationActivity.this.bubbleListView.getPaddingBottom());
                if (ConversationActivity.this.shouldShowAddContact.get()
                        && ConversationActivity.this.contactObservable.get().isPresent()) {
                    Contact2 contact = ConversationActivity.this.contactObservable.get().get();
                    // Pending contacts are read only once they have loaded. An outgoing pending
                    // invite to this contact turns the status text into a link to the sent invite
                    // and hides the add and block area; the return skips the incoming check.
                    if (!ConversationActivity.this.dataStore.getPendingContacts().isPending()) {
                        for (final GroupMember2 pending : ConversationActivity.this.dataStore.getPendingContacts().get()) {
                            if (!pending.incoming && pending.userUri.equals(contact.uri)) {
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
                    // An accepted incoming entry relabels the button to accept and shows the
                    // received text; with none, the status text is hidden, its click handler
                    // dropped and the add area shown.
                    if (ConversationActivity.this.incomingInviteObservable.get().isPresent()) {
                        ConversationActivity.this.inviteButton.setText(R.string.message_button_accept);
                        ConversationActivity.this.inviteStatusText.setText(R.string.invitation_received);
                        ConversationActivity.this.inviteStatusText.setVisibility(View.VISIBLE);
                    } else {
                        ConversationActivity.this.inviteStatusText.setVisibility(View.GONE);
                        ConversationActivity.this.inviteStatusText.setClickable(false);
                        ConversationActivity.this.inviteStatusText.setOnClickListener(null);
                        ConversationActivity.this.contactAddBlockArea.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    };

    /**
     * Opens the single-contact picker with request code 2, excluding the current participants and
     * offering phone contacts. While the conversation's existence is still MAYBE it reports false
     * and waits for the next run.
     */
    final TaskRunner selectContactTask = new TaskRunner() {
        @Override
        protected final boolean runUntilTrue() throws TaskException {
            Conversation conversation = ConversationActivity.this.conversationSource.get();
            if (conversation.exists == TriState.MAYBE) {
                return false;
            }
            Intent intent = new Intent(ConversationActivity.this, SelectContactActivity.class);
            intent.putExtra("com.welbetia.onlyone", true);
            intent.putExtra("com.welbetia.showStartChatFromPin", false);
            intent.putExtra("com.welbetia.showphonecontacts", true);
            // A copy of the participants goes into the extra; the picker hides those contacts.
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
            // Opens the details of the clicked sticker with this activity as context.
            holder.openStickerDetails(activity);
        }
    };

    /**
     * Shows a toast when recalling a message in this conversation fails. Other event types and
     * other conversations are ignored, and malformed data is logged.
     */
    private final EventListener recallResultListener = new EventListener() {
        @Override
        public final void onEvent(ServiceMessage message) {
            if ("messageRecallResult".equals(message.type)) {
                try {
                    JSONObject data = message.data;
                    if (data.getString("conversationUri").equals(ConversationActivity.this.conversationUri)) {
                        // The status string is parsed to a RecallStatus; only Failed is reported
                        // to the user.
                        Message2.RecallStatus status = Message2.RecallStatus.parse(data.getString("recallStatus"));
                        if (Message2.RecallStatus.Failed.equals(status)) {
                            UiUtils.showToast(ConversationActivity.this,
                                    ConversationActivity.this.getString(R.string.conversation_message_recall_failed));
                        }
                    }
                } catch (JSONException e) {
                    AppLogger.logError(e);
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
        protected final boolean runUntilTrue() throws TaskException {
            final Conversation conversation = ConversationActivity.this.dataStore.getConversation(ConversationActivity.this.conversationUri);
            // Any state but YES returns false, so the draft is restored only once the conversation
            // exists.
            if (conversation.exists == TriState.YES) {
                final String persistedDraft = conversation.draft.optString("message");
                // A positive viewTime restores the timebomb value; 0 or a missing key leaves the
                // panel's state as it is.
                final int timeBomb = conversation.draft.optInt("viewTime", 0);
                if (timeBomb > 0) {
                    ConversationActivity.this.inputPanel.setTimebombState(EmoticonInputPanel.TimebombState.ValueSet, timeBomb);
                }

                // The draft replaces the input only when it is non-empty and differs; clearing and
                // then appending leaves the cursor after the text. E.g. saved draft "see you" and
                // empty input give "see you".
                if (!TextUtils.isEmpty(persistedDraft) && !TextUtils.equals(persistedDraft, ConversationActivity.this.messageInput.getText())) {
                    ConversationActivity.this.messageInput.setText("");
                    ConversationActivity.this.messageInput.append(persistedDraft);
                }
                return true;
            }
            return false;
        }
    };

    /**
     * Forwards file transfer actions of the new bubbles to MessageActionListener.
     */
    private final MessageActions.Listener messageActionsListener = new ConversationMessageActionsListener(this);

    /**
     * Posts a notice into the chat when a screenshot is taken.
     */
    private final ScreenshotObserver.Callback screenshotCallback = new ScreenshotObserver.Callback() {
        @Override
        public final void onScreenshot() {
            // Only a protected chat that is not a channel gets a Screencap message naming the
            // user; the message data is an empty JSON object.
            if (ConversationActivity.this.shouldNotifyScreenshot()) {
                ConversationActivity.this.dataStore.send(DataStore.Requests.newMessage(
                        ConversationActivity.this.getString(R.string.screenshot_detected,
                                ConversationActivity.this.dataStore.getMyUser().displayName),
                        ConversationActivity.this.conversationUri,
                        ModelSchema.Entities.MessageRecord.Type.Screencap).withData(new JSONObject()));
            }
        }
    };

    /**
     * When true, a connected location client fetches a location at once if location is available;
     * otherwise onConnected clears it.
     */
    private boolean isPendingPermission = false;

    private final GoogleApiClient.ConnectionCallbacks connectionCallbacks = new GoogleApiClient.ConnectionCallbacks() {
        @Override
        public final void onConnectionSuspended(int cause) {
            AppLogger.logError("GoogleApiClient is suspended", new Object[0]);
        }

        @Override
        public final void onConnected(Bundle bundle) {
            AppLogger.logInfo("GoogleApiClient is connected");
            // Location is prepared on connect only when it was waiting for permission and is
            // available; every other connect just clears the flag.
            if (ConversationActivity.this.isPendingPermission && LocationUtil.isLocationAvailable(ConversationActivity.this)) {
                ConversationActivity.this.prepareLocation();
            } else {
                ConversationActivity.this.isPendingPermission = false;
            }
        }
    };

    /**
     * Local file to send with the next send; null or empty means none. attachFileTransfer sets it,
     * sendMessage sends it and sets it to null.
     */
    private String pendingFilePath = null;

    /**
     * Updates the timebomb control of the input panel to match the conversation.
     */
    private final BackgroundTask inputStateTask = new BackgroundTask((byte) 0) {
        @Override
        protected final void run() throws TaskException {
            ConversationActivity.this.inputPanel.applySettings(Alaska.getMainModel().getChatSettings());
            Conversation conversation = ConversationActivity.this.conversationSource.get();
            // Only an existing one-to-one chat, not broadcast and not group, can use a timebomb;
            // any other chat hides the control.
            if (conversation.exists == TriState.YES && !conversation.isBroadcast && !conversation.isGroup) {
                List<String> participants = conversation.participants;
                if (participants != null && participants.size() == 1) {
                    // The enterprise config can switch ephemeral messages off; otherwise the
                    // single participant must have the EphemeralMessaging capability, else the
                    // control reports the other side as unsupported.
                    if (ConversationActivity.this.dataStore.enterpriseConfig.get().ephemeralDisabled) {
                        ConversationActivity.this.inputPanel.setTimebombState(EmoticonInputPanel.TimebombState.EnterpriseDisabled, -1);
                    } else if (ConversationActivity.this.dataStore.getContact(participants.get(0)).hasCapability(Contact2.Capability.EphemeralMessaging)) {
                        EmoticonInputPanel.TimebombState existingState = ConversationActivity.this.inputPanel.getTimebombState();
                        // With an attachment view shown, the timebomb is disabled unless a pending
                        // file exists on disk and no TIFF was picked. E.g. a Dropbox pick has no
                        // file path, so it disables the timebomb.
                        if (ConversationActivity.this.inputPanel != null && ConversationActivity.this.inputPanel.isAttachmentViewShown()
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

            // Broadcasts lose the file and more buttons but keep the Dropbox button.
            if (ConversationActivity.this.conversationSource.get().isBroadcast) {
                ConversationActivity.this.inputPanel.attachFileButton.setVisibility(View.GONE);
                ConversationActivity.this.inputPanel.attachMoreButton.setVisibility(View.GONE);
                ConversationActivity.this.inputPanel.attachDropboxButton.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Quote document with source, text and timestamp, built by the quote context item; sendMessage
     * sends it as the data of a Quote message, and resetState drops it.
     */
    private JSONObject pendingJson = null;

    /**
     * Declared conversation state snapshot; no member of this class reads it.
     */
    private ConversationState.Snapshot conversationState = new ConversationState.Snapshot();

    ContentItem selectedContent = null;

    private final ChannelInviteBubble.ChannelInviteListener channelInviteListener = new ChannelInviteBubbleListener(this);

    com.dropbox.chooser.android.DbxChooser.Result overlayCallback = null;

    /**
     * Waits for the list created with the pending UI id and then refreshes the conversation.
     */
    private final EventListener listAddListener = new EventListener() {
        @Override
        public final void onResync() {
        }

        @Override
        public final void onEvent(ServiceMessage message) {
            if ("listAdd".equals(message.type)) {
                JSONObject published = message.data;
                // Only the first element's uiId is checked; an empty element list throws
                // JSONException at getJSONObject(0), which is logged.
                if (published.has("elements")) {
                    try {
                        JSONArray elements = published.getJSONArray("elements");
                        if (elements.getJSONObject(0).has("uiId")) {
                            String uiIdKey = elements.getJSONObject(0).get("uiId").toString();
                            if (!TextUtils.isEmpty(uiIdKey) && TextUtils.equals(uiIdKey, ConversationActivity.this.pendingUiId)) {
                                // The listener removes itself on a match, so each location send is
                                // handled once.
                                ConversationActivity.this.dataStore.events.listAdd.removeListener(ConversationActivity.this.listAddListener);
                                // The conversation is reported updated under the same uiId before
                                // the screen leaves editing state and returns to the keyboard.
                                ConversationActivity.this.dataStore.send(DataStore.Requests.conversationsUpdated(
                                        com.google.common.collect.Lists.newArrayList(new String[]{ConversationActivity.this.conversationUri}),
                                        ConversationActivity.this.pendingUiId));
                                ConversationActivity.this.handlePendingRefresh();
                                ConversationActivity.this.isPendingPermission = false;
                                if (ConversationActivity.this.inputPanel != null) {
                                    ConversationActivity.this.inputPanel.setLowerPanel(EmoticonInputPanel.PanelMode.Keyboard);
                                }
                            }
                        }
                    } catch (JSONException e) {
                        AppLogger.logError(e);
                    }
                }
            }
        }
    };

    private final TextWatcher textWatcher = new TextWatcher() {
        @Override
        public final void onTextChanged(CharSequence sequence, int start, int before, int count) {
            // The data store hears of every text change, unless the chat is a channel or a message
            // is being edited.
            if (ConversationActivity.this.shouldSendTypingNotification()) {
                ConversationActivity.this.dataStore.notifyTyping(ConversationActivity.this.conversationUri);
            }
            // The notifier fires only for a real change to non-empty text; previousText is updated
            // on every call, so the next call compares with this one.
            if (!TextUtils.equals(ConversationActivity.this.previousText, sequence.toString())
                    && !TextUtils.isEmpty(sequence.toString())
                    && !ConversationActivity.isTypingSuppressed(ConversationActivity.this)
                    && ConversationActivity.this.typingNotifier != null) {
                ConversationActivity.this.typingNotifier.notifyTyping();
            }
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

    // Attachment view
    AttachmentView mAttachmentView;

    String mConversationUri;
    /**
     * Set by panelRefreshTask when the conversation's channel is a service channel.
     */
    private boolean mIsChannelServiceMode = false;

    EmoticonInputPanel mInputPanel;

    private EmoticonPanelViewLayout mEmoticonPanelViewLayout;
    /**
     * Its adView serves as image binder for service channel pictures.
     */
    private MediaActivities.SponsorAdFragment mSponsorAdFragment = new MediaActivities.SponsorAdFragment();

    RemoteConfig remoteConfig;

    private final MessageListView.MessageActions messageListener = new MessageActionListener(this);

    /**
     * Length limit attached to the input by panelRefreshTask: 2000 characters for channels and
     * when large messages are off, 65999 when on. It is attached once and only its limit changes
     * later.
     */
    private MaxLengthWatcher mMessageTextWatcher;

    /**
     * Aliases featureFlags for the headers.
     */
    SafeValidator mFeatureConfig;

    Loader<Optional<Contact2>> mShowCaseContactFor1To1;

    Loader<Boolean> mIsNotBbmContact;

    private LifecycleTracker conversationDataHelper;

    /**
     * Set by panelRefreshTask for one-to-one chats and cleared when the chat has the enabled flag
     * set.
     */
    private boolean mCurrentlySending = false;

    private MenuItem mShowCaseMenuItem;
    private MenuItem mClearMenuItem;

    /**
     * Declared menu flag; no member of this class reads it.
     */
    private boolean mContactMenu;

    Loader<Boolean> mEnabledCache;

    private Loader<Boolean> mCallsEnabledCache;
    private Loader<Boolean> mCallInProgressCache;

    // Data model
    Loader<Conversation> mConversation;
    private Loader<Boolean> mIsChannelMode;
    private Loader<Boolean> mIsFavorite;

    /**
     * Re-applies the input's limits and controls from the conversation: the text length cap, the
     * channel or service channel layout, then the header and the menu.
     */
    private final BackgroundTask panelRefreshTask = new BackgroundTask((byte) 0) {

        @Override
        protected final void run() throws TaskException {
            Conversation model = mConversation.get();

            //Set the Message Input Text Watcher
            if (mIsChannelMode.get()) {
                if (mMessageTextWatcher == null) {
                    mMessageTextWatcher = MaxLengthWatcher.attachTo(messageInput, 2000);
                } else {
                    mMessageTextWatcher.maxLength = 2000;
                }
            } else {

                // Other chats cap at 65999 when the largeMessageEnabled global's value is true,
                // else at 2000. While the global is still MAYBE the watcher is left alone; a
                // missing value key is logged. E.g. value false gives 2000.
                AdSetting setting = dataStore.getGlobal("largeMessageEnabled");
                if (setting.state != TriState.MAYBE) {
                    try {
                        int maxMsgSize;
                        if (setting.settings.getBoolean("value")) {
                            maxMsgSize = 65999;
                        } else {
                            maxMsgSize = 2000;
                        }
                        if (mMessageTextWatcher == null) {
                            mMessageTextWatcher = MaxLengthWatcher.attachTo(messageInput, maxMsgSize);
                        } else if (maxMsgSize != mMessageTextWatcher.maxLength) {
                            mMessageTextWatcher.maxLength = maxMsgSize;
                        }
                    } catch (JSONException e) {
                        UiLogger.logError(e, "Cannot set mMessageInputTextWatcher because JsonException");
                    }
                }
            }

            final List<String> participants = model.participants;

            // Participants are null before the conversation loads; then only an error is logged,
            // and the header and menu still refresh.
            if (participants != null) {
                final int participantCount = participants.size();

                // The sticker picker is offered everywhere but in channels.
                mInputPanel.setHasStickerPicker(!mIsChannelMode.get());

                if (mIsChannelMode.get()) {
                    final Channel thisChannel = dataStore.getChannel(model.channelUri);
                    mIsChannelServiceMode = ChannelUtils.isServiceChannel(thisChannel.serviceType);
                    // A restricted channel hides the input panel and disables the text field, and
                    // nothing else on the panel changes.
                    if (thisChannel.restricted) {
                        disableInput();
                    } else {
                        // Service channels hide every input button, close the picker, switch the
                        // input switcher to its second child and enter service mode.
                        if (mIsChannelServiceMode) {
                            // Service channels show only the message options in the input panel
                            EmoticonInputPanel panel = mInputPanel;
                            panel.emoticonButton.setVisibility(View.GONE);
                            panel.attachButton.setVisibility(View.GONE);
                            panel.messageOptionsButton.setVisibility(View.GONE);
                            panel.cameraButton.setVisibility(View.GONE);
                            panel.voiceButton.setVisibility(View.GONE);
                            panel.stickerButton.setVisibility(View.GONE);
                            panel.pingButton.setVisibility(View.GONE);
                            panel.pickerOpen = false;
                            if (panel.inputSwitcher.getDisplayedChild() != 1) {
                                panel.inputSwitcher.setDisplayedChild(1);
                            }
                            panel.messageOptionsButton.iconType = MessageOptionsView.IconType.NOT_INITIALIZED;
                            panel.serviceMode = true;
                            // The ad view gets its binder only once; later runs keep it.
                            if (!mSponsorAdFragment.adView.hasBinder()) {
                                mSponsorAdFragment.adView.setBinder(new ImageRecycler.ImageBinder() {

                                    @Override
                                    public final void bind(ImageView imageView, AvatarContent imageContainer) {
                                        // Only the service picture view is resized, to the
                                        // transfer size computed from the image's width and
                                        // height.
                                        if (imageView.getId() == R.id.message_chat_service_picture) {
                                            Point size = MessageViewHelper.getPictureTransferSizeFor(ConversationActivity.this, imageContainer.getWidth(), imageContainer.getHeight());
                                            imageView.getLayoutParams().width = size.x;
                                            imageView.getLayoutParams().height = size.y;
                                        }
                                        // Observing views follow the image; plain views get a
                                        // decoded bitmap, or null when decoding gave nothing.
                                        if (imageView instanceof ObservingImageView) {
                                            ((ObservingImageView) imageView).setObservableImage(new ObservableValue<AvatarContent>(imageContainer));
                                        } else {
                                            Optional<Bitmap> bitmap = ImageUtil.getBitmapFromImage(imageContainer);
                                            imageView.setImageBitmap(bitmap.isPresent() ? bitmap.get() : null);
                                        }
                                    }
                                });
                            }
                        } else {
                            // An ordinary channel hides the channel options and shows the
                            // switcher's second child.
                            EmoticonInputPanel panel = mInputPanel;
                            panel.channelOptionsEnabled = false;
                            panel.channelOptions.setVisibility(View.GONE);
                            panel.pickerOpen = false;
                            panel.inputSwitcher.setDisplayedChild(1);
                        }
                        // Read-only when the conversation says so, or for a channel with no
                        // participants that is not a service channel; read-only hides the panel.
                        // E.g. a service channel with 0 participants keeps its input.
                        final boolean readOnly = ChannelUtils.isReadOnlyConversation(model)
                                || (participantCount == 0 && !ChannelUtils.isServiceChannel(thisChannel.serviceType));
                        mInputPanel.setVisibility(readOnly ? View.GONE : View.VISIBLE);
                    }
                } else {
                    // Outside channels, a one-to-one chat sets the sending flag, and a chat with
                    // the enabled flag set clears it.
                    if (mCallsEnabledCache.get()) {
                        mCurrentlySending = true;
                    } else {
                        if (mEnabledCache.get() && mCurrentlySending) {
                            mCurrentlySending = false;
                        }
                    }
                }
            } else {
                UiLogger.logError("NULL participants");
            }

            // The header and the menu refresh whichever branch ran.
            updateHeader();

            invalidateOptionsMenu();
        }

    };

    /**
     * Ping counter and time used by the repeating reset below.
     */
    private int mPingAttempts = 0;
    private long mLastPingMillis = 0L;
    /**
     * Given to repeatingTask with 30000 ms. It removes its own pending posts from mainHandler and,
     * once three or more pings are counted, moves the count into pendingAttempts and records the
     * ping time.
     */
    private final Runnable mResetPingRunnable = new Runnable() {

        @Override
        public final void run() {
            mainHandler.removeCallbacks(this);
            if (mPingAttempts >= 3) {
                retryPendingAttempts();
                recordPingTime();
            }
        }
    };

    /**
     * Builds the attachment view for content shared into the chat: a referenced recent-update
     * photo or a channel post. It waits while the data is loading and reports done once the view
     * is set up or the type matches neither case.
     */
    private final TaskRunner attachmentTask = new TaskRunner() {
        @Override
        protected final boolean runUntilTrue() throws TaskException {
            // Attachment views vary with the context
            if (referencedUpdateType.equals(mContextContentType)) {
                final SharedPhoto photo = dataStore.getSharedPhoto(mContextContentId);
                // A MAYBE photo waits; YES and NO both build the view.
                if (photo.exists == TriState.MAYBE) {
                    return false;
                } else {
                    mAttachmentView = new AttachmentView(ConversationActivity.this);
                    // The cancel button removes the attachment and offers the undo toast.
                    mAttachmentView.setCancelButtonOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(View v) {
                            UiLogger.logWarning("mAttachmentView RemoveAttachment Clicked", ConversationActivity.class);
                            removeAttachment();
                        }
                    });

                    // Title: label (the photo's name) and caption (or the photo's label) are
                    // joined by a format string when both exist, else whichever exists is used.
                    // E.g. name "Trip", no caption, label "Sun" give the joined "Trip" and "Sun".
                    final String labelText = getAttachmentLabel(photo);
                    String captionOrLabel = "";
                    if(!TextUtils.isEmpty(photo.caption)) {
                        captionOrLabel = photo.caption;
                    } else {
                        if(!TextUtils.isEmpty(photo.label)) {
                            captionOrLabel = photo.label;
                        }
                    }
                    String attachmentTitle;
                    if (!TextUtils.isEmpty(captionOrLabel)) {
                        if(!TextUtils.isEmpty(labelText)) {
                            attachmentTitle = getString(R.string.message_with_context_attachment_text, labelText, captionOrLabel);
                        } else {
                            attachmentTitle = captionOrLabel;
                        }
                    } else {
                        attachmentTitle = labelText;
                    }

                    if (!TextUtils.isEmpty(attachmentTitle)) {
                        mAttachmentView.setPrimaryText(attachmentTitle);
                    } else {
                        UiLogger.logError("attachment's text label from update is empty", ConversationActivity.class);
                    }
                    // Show the thumbnail only when the update has one
                    if (!TextUtils.isEmpty(photo.thumbnailUrl)) {
                        mAttachmentView.getThumbnail().setVisibility(View.VISIBLE);
                        mAttachmentView.getThumbnail().setObservableImage(photo.thumbnailUrl);
                    }
                    updateAttachmentPanel();
                    // Send stays disabled when the item's type is SharedPhoto.
                    mInputPanel.setSendEnabled(photo.type != SharedPhoto.MessageType.SharedPhoto);
                }
            } else if ("contextContentType_sharePost".equals(mContextContentType)) {
                final PostInfo post = dataStore.getPost(mContextContentId);
                // Any state but YES keeps waiting, NO included.
                if (post.exists != TriState.YES) {
                    return false;
                } else {
                    mAttachmentView = new AttachmentView(ConversationActivity.this);
                    // The post's body, or its fallback text when the body is empty, becomes the
                    // view's text.
                    if (!StringUtils.isEmpty(post.body)) {
                        mAttachmentView.setPrimaryText(post.body);
                    } else {
                        mAttachmentView.setPrimaryText(post.fallbackText);
                    }

                    // With images, the thumbnail loads through CachedImage at the attachment
                    // thumbnail size in both directions; without, the channel avatar is used when
                    // the channel has an avatar url.
                    if (null != post.images && post.images.size() != 0) {
                        mAttachmentView.getThumbnail().setVisibility(View.VISIBLE);
                        CachedImage cachedImage = CachedImageFactory.create(post.images, post.channelUri, post.mediaType);
                        if (cachedImage != null) {
                            int attachmentThumbnailSize = getResources().getDimensionPixelSize(R.dimen.attachment_thumbnail_size);
                            cachedImage.load(mAttachmentView.getThumbnail(), null, attachmentThumbnailSize, attachmentThumbnailSize);
                        }
                    } else {
                        final Channel channel = dataStore.getChannel(post.channelUri);
                        if (!StringUtils.isEmpty(channel.avatarUrl)) {
                            mAttachmentView.getThumbnail().setObservableImage(dataStore.getChannelAvatar(channel));
                            mAttachmentView.getThumbnail().setLimitedLengthAnimation(false);
                        }
                    }


                    mAttachmentView.setCancelButtonOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(View v) {
                            UiLogger.logWarning("mAttachmentView RemoveAttachment Clicked", ConversationActivity.class);
                            removeAttachment();
                        }
                    });

                    updateAttachmentPanel();
                }
            }
            return true;
        }
    };

    /**
     * Refreshes the conversation tracker, clears the data store's cache and pending cache, reads
     * two loaders again, then rebuilds the menu.
     */
    private final BackgroundTask resetTask = new BackgroundTask((byte) 0) {
        @Override
        protected final void run() throws TaskException {

            conversationDataHelper.refresh();

            dataStore.cache.store.clear();
            mCallInProgressCache.get(); //Force resetting call in progress
            mIsFavorite.get(); //Force IsFavorite

            dataStore.pendingCache.clear();

            // triggers callback onCreateOptionsMenu()
            invalidateOptionsMenu();
        }
    };

    /**
     * Declared pause flag; no member of this class reads it.
     */
    private boolean mReadyForPause = false;

    private boolean mCallsEnabledCachedRead = false;

    /**
     * Last callsEnabled value the menu was rebuilt for. It starts true, so a chat that is not
     * one-to-one forces one rebuild on the first header run.
     */
    private boolean mForceUpdateChatMenu = true;

    private boolean mScrolling = false;

    /**
     * Installs the toolbar header that fits the chat: a profile header for one-to-one, a group
     * header for chats with the enabled flag set, a channel header for unrestricted channels. A
     * header already present is kept as long as its class still fits, so repeated runs do not
     * rebuild it.
     */
    private final BackgroundTask headerUpdateTask = new BackgroundTask((byte) 0) {
        @Override
        protected final void run() throws TaskException {
            Optional<BaseView> previousContent = headerContent.get();

            // The menu is rebuilt whenever callsEnabled differs from the value it was last rebuilt
            // for.
            if (mForceUpdateChatMenu != mCallsEnabledCache.get()) {
                invalidateOptionsMenu();
                mForceUpdateChatMenu = mCallsEnabledCache.get();
            }

            if (mCallsEnabledCache.get()) {
                // Replaced only when absent or not a OneToOneHeaderView.
                if (!previousContent.isPresent() || !(previousContent.get() instanceof OneToOneHeaderView)) {
                    Toolbar toolbar = findViewById(R.id.main_toolbar);
                    ConversationHeaderView callHeader = new ConversationProfileCallbacks(ConversationActivity.this,
                            mIsNotBbmContact,
                            mShowCaseContactFor1To1,
                            mInputPanel,
                            mConversationUri,
                            mFeatureConfig,
                            toolbar,
                            ConversationActivity.this,
                            mConversationUri,
                            mFeatureConfig,
                            toolbar);
                    conversationHeader = Optional.of(callHeader);

                    // The presenter keeps the header's contents current; it is set before the
                    // header is published.
                    conversationHeader.get().setPresenter(new ConversationHeaderTask(conversationHeader.get()));

                    headerContent.set(Optional.of(conversationHeader.get()));
                }
            } else {
                if (mEnabledCache.get()) {
                    // The class must be exactly GroupHeaderView; a subclass instance is replaced.
                    if (!previousContent.isPresent() || previousContent.get().getClass() != GroupHeaderView.class) {
                        Toolbar toolbar = findViewById(R.id.main_toolbar);
                        ConversationHeaderView groupHeader = new MpcToolbarCallbacks(ConversationActivity.this,
                                mConversationUri,
                                mFeatureConfig,
                                toolbar,
                                ConversationActivity.this,
                                mConversationUri,
                                mFeatureConfig,
                                toolbar);
                        conversationHeader = Optional.of(groupHeader);

                        conversationHeader.get().setPresenter(new GroupTypingHeaderTask(mConversationUri, conversationHeader.get()));

                        headerContent.set(Optional.of(conversationHeader.get()));
                    }
                } else {
                    if (mIsChannelMode.get()) {
                        Conversation model = mConversation.get();
                        // Restricted channels get no channel header.
                        if (!dataStore.getChannel(model.channelUri).restricted) {
                            Toolbar toolbar = findViewById(R.id.main_toolbar);
                            ConversationHeaderView channelHeader = new ChannelToolbarCallbacks(ConversationActivity.this,
                                    model.channelUri,
                                    mConversationUri,
                                    mFeatureConfig,
                                    toolbar,
                                    ConversationActivity.this,
                                    mConversationUri,
                                    mFeatureConfig,
                                    toolbar);
                            // The first participant is passed to the header task as the remote user.
                            String sender;
                            // With no participants the sender passed on is the empty string.
                            final List<String> participants = mConversation.get().participants;
                            if (participants != null && participants.size() > 0) {
                                sender = mConversation.get().participants.get(0);
                            } else {
                                sender = "";
                            }

                            conversationHeader = Optional.of(channelHeader);

                            conversationHeader.get().setPresenter(new ChannelHeaderTask(model.channelUri, mConversationUri, conversationHeader.get(), sender));

                            headerContent.set(Optional.of(conversationHeader.get()));
                        }
                    }
                }
            }
            // Every run shows the action bar with up navigation, when the screen has one.
            if (ConversationActivity.this.getSupportActionBar() != null) {
                ConversationActivity.this.getSupportActionBar().show();
                ConversationActivity.this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                ConversationActivity.this.getSupportActionBar();
            }
        }
    };

    /**
     * Contacts provider id of the one-to-one contact, looked up on the first send that needs it.
     * -1 means not looked up yet; 0 or less after a lookup means none was found, and then it is
     * looked up again on the next send.
     */
    private long contactId = -1L;

    /**
     * Weakly held receiver of the next permission result. onRequestPermissionsResult clears it
     * before calling it, so it hears one result.
     */
    private WeakReference<ConversationListener> listenerRef = new WeakReference<ConversationListener>(null);

    int mSavedOrientation = -1;

    String mContextContentId;
    String mContextContentType;

    private boolean firstIteration = true;

    private KeyExchangeRecord mPendingInvite = null;
    private boolean mShowSharingPrompt = false;

    /**
     * Key exchange callbacks. A passphrase request opens the share dialog with no record; a key
     * exchange message is parsed, retried while its record is loading, and then shown in the
     * dialog.
     */
    private final PassphraseUtil.JoinPolicy conversationListener = new PassphraseUtil.JoinPolicy() {

        @Override
        public final void onPassphraseRequested() {
            showShareDialog(true, null);
        }

        @Override
        public final void onKeyExchangeMessage(final Message2 message) {
            // An empty key exchange payload is ignored.
            if (!message.keyExchange.isEmpty()) {
                TaskRunner.run(new RetryTask() {
                    @Override
                    public final boolean run() throws TaskException {
                        KeyExchangeRecord rec = PassphraseUtil.parseKeyExchange(message.keyExchange);
                        // A MAYBE record is retried; any loaded record is shown, even one that
                        // does not exist.
                        if (rec.exists == TriState.MAYBE) {
                            return false;
                        }
                        showShareDialog(true, rec);
                        return true;
                    }
                });
            }
        }

        @Override
        public final boolean isShareable() {
            // The join policy asks this screen whether the chat is shareable.
            return isConversationShareable();
        }
   };
    String pendingText;
    String conversationTitle;
    String sharedText;

    /**
     * Video sharing policy for this chat, derived from its type and the remote config.
     */
    private Loader<VideoSharingPolicy> assetSharingProvider;
    private MenuItem menuItem;

    /**
     * Share dialog of the key exchange, created on first use by showShareDialog. updateShareDialog
     * does nothing while it is null.
     */
    private ShareDialog attachmentDialog;
    private boolean isReady = false;
    /**
     * True until updateTask first reconciles a session change; clearFirstLaunch sets it false.
     */
    private boolean firstLaunch = true;
    /**
     * Session last reconciled by updateTask; compared with equals on each run and checked by
     * hasActiveSession.
     */
    private KeyExchangeRecord activeSession = null;
    /**
     * Set once the share prompt was shown, so it is not shown again unless a caller forces it.
     */
    private boolean isPromptShown = false;

    private final ActionClickedListener panelListener = new ActionClickedAdapter() {
        @Override
        public final void onSendClicked() {
            // The send button goes through sendMessageFromInput, which sends without the
            // attachment flag.
            ConversationActivity.this.sendMessageFromInput();
        }

        @Override
        public final void onFileClicked() {
            openFilePicker();
        }

        @Override
        public final void onDropboxClicked() {
            AppLogger.logGestureEvent("quickshare attach dropbox file", ConversationActivity.class);
            // Asks the Dropbox chooser for a preview link; the pick comes back as request code 8.
            dropboxChooser.forResultType(com.dropbox.chooser.android.DbxChooser.ResultType.PREVIEW_LINK).launch(ConversationActivity.this, 8);
        }

        @Override
        public final EmoticonItem createAttachmentView() {
            return ConversationActivity.this.createAttachmentView();
        }

        @Override
        public final EmoticonItem createVoiceNoteView() {
            EmoticonItem voiceNoteView = null;
            AppLogger.logGestureEvent("ConversationActivity.onVoiceNoteClicked", ConversationActivity.class);
            // Voice notes need audio recording (request 19) and storage write (request 30). A
            // missing permission closes the lower panel and returns null, and a grant reopens the
            // voice note panel from onRequestPermissionsResult.
            if (!PermissionUtils.checkOrRequestPermission(ConversationActivity.this,
                    "android.permission.RECORD_AUDIO", 19, R.string.rationale_record_audio)) {
                inputPanel.setLowerPanel(EmoticonInputPanel.PanelMode.None);
            } else if (!PermissionUtils.checkOrRequestPermission(ConversationActivity.this,
                    "android.permission.WRITE_EXTERNAL_STORAGE", 30, R.string.rationale_write_external_storage)) {
                inputPanel.setLowerPanel(EmoticonInputPanel.PanelMode.None);
            } else {
                voiceNoteView = ConversationActivity.this.createVoiceNoteView();
            }
            return voiceNoteView;
        }

        @Override
        public final boolean onPictureClicked() {
            // Opens the gallery when permitted and within the participant limit; the return value
            // tells the panel whether it opened.
            return canAttach();
        }

        @Override
        public final StickerPanel createGlympseView() {
            // Choosing an item records it for analytics, asks for the location and returns to the
            // keyboard; a failure is recorded and also returns to the keyboard.
            final StickerPanel.Listener listener = new StickerPanel.Listener() {
                @Override
                public final void onStickerSelected(String action, String id) {
                    StickerAnalytics.recordSticker(dataStore, conversationUri, id, action);
                    requestLocation();
                    inputPanel.setLowerPanel(EmoticonInputPanel.PanelMode.Keyboard);
                }

                @Override
                public final void onStickerFailed(int errorCode, String id) {
                    StickerAnalytics.recordFailure(conversationUri, errorCode, id);
                    inputPanel.setLowerPanel(EmoticonInputPanel.PanelMode.Keyboard);
                }

                @Override
                public final void onStickerDismissed() {
                    inputPanel.setLowerPanel(EmoticonInputPanel.PanelMode.Keyboard);
                }
            };

            StickerPanel panel = new StickerPanel(ConversationActivity.this, '\0');
            // The panel takes this activity, the chat's uri, the listener and the location client.
            panel.activity = (android.support.v4.app.FragmentActivity) panel.context;
            panel.conversationUri = conversationUri;
            panel.callback = listener;
            panel.googleApiClient = googleApiClient;
            return panel;
        }

        @Override
        public final void onCameraClicked() {
            VideoSharingPolicy policy = assetSharingProvider.get();
            final boolean allowVideoSharingSupported = policy.isSupportedForConversation();
            final boolean allowVideoSharingForUser = canAttachVideo();
            // Video options appear only on large screens when the policy supports video for this
            // chat, canAttachVideo is false and no timebomb is set. E.g. a phone screen never gets
            // them.
            final boolean showVideoOptions =
                    UiUtils.isLargeScreen() && allowVideoSharingSupported && !allowVideoSharingForUser && !inputPanel.hasTimebombValue();
            final MediaChooser.UriCallback captureRequestCallback = new MediaChooser.UriCallback() {
                @Override
                public final void onUriSelected(final Uri uri) {
                    // Remember where the captured media is stored.
                    cameraFileUri = uri;
                }
            };
            // The chooser's photo and video results come back as request codes 7 and 12, which
            // onActivityResult handles together.
            MediaChooser.showMediaChooser(ConversationActivity.this, showVideoOptions,
                    7, 12,
                    captureRequestCallback);
        }
    };
    /**
     * Set from the auto_start_video_call or auto_start_voice_call extra in onCreate (video wins
     * when both are set); the next onPrepareOptionsMenu starts that call and clears the flag.
     */
    private boolean autoStartVideoCall;
    private boolean autoStartVoiceCall;
    /**
     * The phone's local contact matching the one-to-one contact's first tag; the invite and block
     * buttons prefer it.
     */
    private Loader<Optional<LocalContact>> conversationObservable;
    /**
     * True when the one-to-one contact's userId, as text, is a PIN according to
     * MessageFormatter.isPin.
     */
    Loader<Boolean> isContactObservable;
    /**
     * An accepted pending-contact entry with the one-to-one contact's userId; the invite button
     * accepts or opens it.
     */
    private Loader<Optional<GroupMember2>> currentUserContact;
    private DelayedRequestScheduler requestScheduler;
    /**
     * Supplies the Wi-Fi state for the call checks; onResume forwards to it.
     */
    private ConversationLifecycle bannerController;
    AnalyticsTracker analyticsService;
    SafeValidator featureFlags;
    final Handler handler = new TpaInvokeHandler(this);

    private final StickerMessageHolder.StickerClickListener messageActionListener = new StickerMessageHolder.StickerClickListener() {
        @Override
        public final void onStickerClicked(StickerMessageHolder messageHolder) {
            // Opens the details of the clicked sticker; set as the adapter's bubble listener.
            ConversationActivity.this.conversationSource.get();
            messageHolder.openStickerDetails(ConversationActivity.this);
        }
    };

    private final ChannelInviteBubble.ChannelInviteListener inviteBubbleListener =
            new ChannelInviteBubble.ChannelInviteListener() {
                @Override
                public final void onChannelInviteClicked(ChannelInviteBubble bubble) {
                    // Only bubbles of the referenced recent-update type open the invite screen,
                    // with body and uri and spam reporting off; any other type is logged as
                    // unexpected.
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

                /** The invite's preview and join buttons go to the invite listener (ChannelInviteBubbleListener). */
                @Override
                public final void onPreview(Message2 message) {
                    // Preview and join are passed to the channel invite listener unchanged.
                    channelInviteListener.onPreview(message);
                }

                @Override
                public final void onJoin(Message2 message, long channelId) {
                    channelInviteListener.onJoin(message, channelId);
                }
            };

    /**
     * Loads ads into the message adapter; its adView also loads the attachment thumbnails.
     */
    private MediaActivities.SponsorAdFragment adFragment = new MediaActivities.SponsorAdFragment();

    /**
     * Set when a drag starts. When the list comes to rest at the bottom after a drag, the chat is
     * marked read, then the flag clears.
     */
    private boolean scrolledWhileIdle = false;

    /**
     * Builds the screen in a fixed order: injection, views, then the Loaders (which need dataStore
     * and conversationUri), then the input panel, the list and the adapter (which need
     * featureFlags and the loader aliases), and last the invite and block buttons. It returns
     * early when no conversation uri was passed, leaving conversationSource null for onDestroy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // This must run before the Loaders and the adapter below. They read dataStore,
        // analyticsService, featureFlags and remoteConfig, and nothing in this class assigns those
        // fields.
        this.getComponent3().inject(this);

        if (savedInstanceState != null)
        {
            // Restores the camera target, so a capture result that arrives after recreation still
            // finds its file.
            cameraFileUri = savedInstanceState.getParcelable("parcelable_camera_file_uri");
        }

        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        GlympseManager.getInstance().setEnabled(true);
        // The layout must be set before any findViewById below.
        this.setContentView(com.zennonix.app.R.layout.activity_conversation);

        Autotext.showTopView(this);
        Autotext.setAttachView(this);
        Chats.setOptionView(this);
        ActivitySetup.apply(this);

        this.setToolbarTitle((Toolbar)this.findViewById(com.zennonix.app.R.id.main_toolbar), "");

        emoticonLayout = (EmoticonPanelViewLayout)findViewById(com.zennonix.app.R.id.conversation_root);
        contactAddBlock = (PhoneContactAddOrBlock)findViewById(com.zennonix.app.R.id.bbm_phone_contact_add_block);
        contactAddBlockArea = contactAddBlock.findViewById(com.zennonix.app.R.id.phone_contact_add_block_area);
        inviteStatusText = (TextView)contactAddBlock.findViewById(com.zennonix.app.R.id.phone_contact_text);
        inviteButton = (Button)contactAddBlock.findViewById(com.zennonix.app.R.id.button_phone_contact_add);
        Button blockButton = (Button)contactAddBlock.findViewById(com.zennonix.app.R.id.button_phone_contact_block);

        getWindow();

        // Both null and empty uris fail the check below and end onCreate.
        conversationUri = getIntent().getStringExtra("conversation_uri");

        // finishes the activity when no conversation URI was passed
        if (UiUtils.checkFailed(this, conversationUri != null && !conversationUri.isEmpty(), "No conversation URI specified in Intent")) {
            return;
        }

        // The tracker is also kept as lifecycleTracker, which onPrepareOptionsMenu asks whether
        // the screen is in the foreground.
        conversationDataHelper = new LifecycleTracker(dataStore, conversationUri);
        lifecycleTracker = conversationDataHelper;
        conversationSource = new Loader<Conversation>() {
            @Override
            protected final Conversation compute() throws TaskException {
                return dataStore.getConversation(conversationUri);
            }
        };

        // The conversation's ConversationType is derived first. The sharing policy is then built
        // from that type and remoteConfig.
        assetSharingProvider = new Loader<VideoSharingPolicy>() {
            @Override
            protected final VideoSharingPolicy compute() throws TaskException {
                ConversationType type = ConversationType.from(conversationSource.get());
                return VideoSharingPolicy.Factory.create(type, remoteConfig);
            }
        };
        // No one-to-one contact means no call in progress.
        callInProgress = new Loader<Boolean>() {
            @Override
            protected final Boolean compute() throws TaskException {
                CallManager cm = CallManager.getInstance(ConversationActivity.this); boolean z = false; if (contactObservable.get().isPresent()) { Contact2 ccontact = contactObservable.get().get(); z = cm.isInVoiceCall(ccontact) || cm.isInVideoCall(ccontact); } return z;
            }
        };
        isFavoriteObservable = new Loader<Boolean>() {
            @Override
            protected final Boolean compute() throws TaskException {
                return CallManager.getInstance(ConversationActivity.this).isCallingSupported() && !enabledFlag.get();
            }
        };

        // enabledFlag is assigned after Loaders that refer to it; anonymous Loaders read the field
        // only when computed, so the order works as long as nothing is computed during onCreate.
        enabledFlag = new Loader<Boolean>() {
            @Override
            protected final Boolean compute() throws TaskException {
                return conversationSource.get().enabled;
            }
        };
        channelMode = new Loader<Boolean>() {
            @Override
            protected final Boolean compute() throws TaskException {
                return conversationSource.get().isChannel;
            }
        };
        // Computes isMultiPersonChat; the attachment panel and the participant checks read it.
        isStickerLoadingLoader = new Loader<Boolean>() {
            @Override
            protected final Boolean compute() throws TaskException {
                return isMultiPersonChat();
            }
        };
        canAddContact = new Loader<Boolean>() {
            @Override
            protected final Boolean compute() throws TaskException {
                // Chats with enabledFlag set always allow adding. E.g. a two-participant chat
                // without the flag also returns true, since only one participant is checked for a
                // call.
                if (!enabledFlag.get()) {
                    if (channelMode.get()) {
                        return false;
                    }
                    List<String> p = conversationSource.get().participants;
                    if (p != null && p.size() == 1) {
                        Contact2 cc = dataStore.getContact(p.get(0));
                        CallManager cm = CallManager.getInstance(ConversationActivity.this);
                        if (cm.isInVoiceCall(cc) || cm.isInVideoCall(cc)) {
                            return false;
                        }
                    }
                }
                return true;
            }
        };
        callsEnabled = new Loader<Boolean>() {
            @Override
            protected final Boolean compute() throws TaskException {
                // E.g. participants [a] in a chat that is neither flagged nor a channel give true;
                // [a, b] give false.
                if (!enabledFlag.get() && !channelMode.get()) {
                    List<String> p = conversationSource.get().participants;
                    if (p != null && p.size() == 1) {
                        return true;
                    }
                }
                return false;
            }
        };
        allMessagesRecallable = new Loader<Boolean>() {
            @Override
            protected final Boolean compute() throws TaskException {
                // Starts true and turns false at the first participant that is not enabled or
                // lacks MessageRecall; an empty participant list gives true.
                List<String> participants = conversationSource.get().participants;
                boolean allRecallable = true;
                Iterator<String> it = participants.iterator();
                while (it.hasNext()) {
                    Contact2 contact = dataStore.getContact(it.next());
                    allRecallable = contact.bbmEnabled == TriState.YES && contact.hasCapability(Contact2.Capability.MessageRecall) ? allRecallable : false;
                }
                return allRecallable;
            }
        };
        contactObservable = new Loader<Optional<Contact2>>() {
            @Override
            protected final Optional<Contact2> compute() throws TaskException {
                // Only a one-to-one chat yields a contact, its first participant.
                if (callsEnabled.get()) {
                    List<String> p = conversationSource.get().participants;
                    if (p != null && !p.isEmpty()) {
                        return com.google.common.base.Optional.of(dataStore.getContact(p.get(0)));
                    }
                }
                return com.google.common.base.Optional.absent();
            }
        };
        isContactObservable = new Loader<Boolean>() {
            @Override
            protected final Boolean compute() throws TaskException {
                return contactObservable.get().isPresent() && MessageFormatter.isPin(String.valueOf(contactObservable.get().get().userId)) ? true : false;
            }
        };
        // For a multi-party chat, the first tags of participants whose id is a PIN and whose
        // contact is enabled; any other chat gives an empty list.
        pendingUserIdsObservable = new Loader<List<String>>((byte) 0) {
            @Override
            protected final List<String> compute() throws TaskException {
                List<String> pendingIds = new ArrayList<>();
                Conversation conv = conversationSource.get();
                if (conv.isMultiParty == TriState.YES) {
                    for (String participantId : conv.participants) {
                        if (MessageFormatter.isPin(participantId)) {
                            Contact2 contact = dataStore.getContact(participantId);
                            if (contact != null && contact.bbmEnabled == TriState.YES) {
                                pendingIds.add(MessageFormatter.firstTag(contact));
                            }
                        }
                    }
                }
                return pendingIds;
            }
        };
        conversationObservable = new Loader<Optional<LocalContact>>((byte) 0) {
            @Override
            protected final Optional<LocalContact> compute() throws TaskException {
                // The local contact is looked up by the contact's first tag; none found gives
                // absent.
                if (contactObservable.get().isPresent()) {
                    return com.google.common.base.Optional.fromNullable(MessageFormatter.findLocalContact(MessageFormatter.firstTag(contactObservable.get().get())));
                }
                return com.google.common.base.Optional.absent();
            }
        };
        currentUserContact = new Loader<Optional<GroupMember2>>((byte) 0) {
            @Override
            protected final Optional<GroupMember2> compute() throws TaskException {
                // Needs a one-to-one chat whose contact is a PIN contact and enabled; then the
                // first accepted pending entry with the same userId is returned.
                if (callsEnabled.get() && isContactObservable.get() && contactObservable.get().isPresent()) {
                    Contact2 c = contactObservable.get().get();
                    if (c.bbmEnabled == TriState.YES) {
                        List<GroupMember2> m = dataStore.getPendingContacts().get();
                        int i = 0;
                        while (i < m.size()) {
                            GroupMember2 gm = m.get(i);
                            if (gm.isAccepted == TriState.YES && gm.userId.equals(c.userId)) {
                                return com.google.common.base.Optional.of(gm);
                            }
                            i++;
                        }
                    }
                }
                return com.google.common.base.Optional.absent();
            }
        };

        // The panel, reset and header tasks read these under their m-names.
        mConversation = conversationSource;
        mIsChannelMode = channelMode;
        mIsFavorite = isFavoriteObservable;
        mCallInProgressCache = callInProgress;
        mEnabledCache = enabledFlag;
        mCallsEnabledCache = callsEnabled;
        callEnabledLoader = callsEnabled;
        mShowCaseContactFor1To1 = contactObservable;
        contactGetLoader = contactObservable;
        mConversationUri = conversationUri;
        mFeatureConfig = featureFlags;
        // onDestroy disposes the multi-person flag under this name.
        auxiliaryFlag = isStickerLoadingLoader;
        // The add-contact bar reads these under other names; it shows for a one-to-one peer who
        // is not a contact.
        shouldShowAddContact = new Loader<Boolean>() {
            @Override
            protected final Boolean compute() throws TaskException {
                return canAddContact.get() && mIsNotBbmContact.get();
            }
        };
        // The incoming invite loader is the same object as currentUserContact.
        incomingInviteObservable = currentUserContact;
        // The one-to-one peer, known to the core, is not one of the user's contacts; the header's
        // tip is for such a peer too.
        mIsNotBbmContact = new Loader<Boolean>() {
            // Assigned after shouldShowAddContact, which reads it only when computed.
            @Override
            protected final Boolean compute() throws TaskException {
                return contactObservable.get().isPresent() && contactObservable.get().get().exists == TriState.YES
                        && !contactObservable.get().get().isContact;
            }
        };

        // Seeded with the current orientation; onConfigurationChanged keeps it current.
        inviteStateObservable = new ObservableValue<>(Integer.valueOf(this.getResources().getConfiguration().orientation));

        requestScheduler = new DelayedRequestScheduler(conversationUri, 0);

        inputPanel = findViewById(com.zennonix.app.R.id.emoticon_input_panel);
        inputPanel.setStickerPickerListener(new StickerPicker.StickerPickerListener() {
            @Override
            public final void onStickerSelected(StickerPack sticker, int currentInputLength) {
                AppLogger.logDebugWithClass("Sticker clicked", ConversationActivity.class);
                // The sticker goes out as a sticker message to this chat with the received-sticker
                // string as its text, then an urgent analytics event records the sticker and pack
                // ids.
                ConversationActivity.this.dataStore.send(DataStore.AppRequestFactory.stickerMessage(
                        ConversationActivity.this.getString(com.zennonix.app.R.string.conversation_notification_sticker_received),
                        sticker.packId,
                        com.google.common.collect.Lists.newArrayList(new String[]{ConversationActivity.this.conversationUri})));
                Map<String, Object> params = new HashMap<>();
                params.put("sticker_id", sticker.stickerId);
                params.put("sticker_pack_id", sticker.packId);
                BBMEvent.Builder builder = new BBMEvent.Builder();
                builder.name = "BBM::STICKER::SEND";
                builder.properties = params;
                builder.urgent = true;
                ConversationActivity.this.analyticsService.track(builder.build());
            }
        });
        inputPanel.setOnCartClickedListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                AppLogger.logDebugWithClass("clicked on cart", ConversationActivity.class);
                // Opens the sticker store with request code 10; its result searches for the
                // purchased pack.
                CookieStore.openStore(ConversationActivity.this, 10, "Conversation");
            }
        });

        inputPanel.setKeyboardEnterAsNewLineOverrideAllowed(true);
        inputPanel.setOnActionClickedListener(panelListener);

        mInputPanel = inputPanel;
        messageInput = inputPanel.getMessageInput();
        // The controller works on the same text field: it resets selection and error after a send
        // and drops focus on pause.
        inputController = new ConversationInputController(messageInput);

        emoticonLayout.setEmoticonInputPanel(inputPanel);

        inputPanel.setLowerPanelVisibilityListener(new EmoticonInputPanel.LowerPanelVisibilityListener() {
            @Override
            public final void onLowerPanelVisibilityChanged(boolean isVisible) {
                // In landscape (orientation 2) on phones, the action bar hides while a lower panel
                // is open and comes back when it closes; posting runs the change on a later turn
                // of the main thread.
                if (isVisible) {
                    if (getResources().getConfiguration().orientation == 2) {
                        if (!UiUtils.isTablet(ConversationActivity.this)) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    if (getSupportActionBar() != null) {
                                        getSupportActionBar().hide();
                                    }
                                }
                            });
                        }
                    }
                } else if (getResources().getConfiguration().orientation == 2) {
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

        // The watcher reports typing to the data store and the notifier.
        messageInput.addTextChangedListener(textWatcher);

        // Zoom factor saved by onDestroy is restored; 1 when none was saved.
        float currentScale = preferences.getFloat("conversation_zoom_factor", 1f);
        bubbleListView = findViewById(com.zennonix.app.R.id.list_messages);
        bubbleListView.setScaleFactor(currentScale);
        // Long presses on the list open onCreateContextMenu.
        registerForContextMenu(bubbleListView);

        // Set the background for the messages
        backgroundLayout = findViewById(com.zennonix.app.R.id.content_background);
        refreshBubbleBackground();

        // Create the layout manager
        layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        layoutManager.setStackFromEnd(true);
        layoutManager.setItemPrefetchEnabled(false);
        bubbleListView.setLayoutManager(layoutManager);

        // Create the Adapter and set it on the Listview
        messageAdapter = new MessageListAdapter(this, bubbleListView, dataStore, conversationUri,
                analyticsService, featureFlags);
        messageAdapter.setHeaderListener(messageListener);
        messageAdapter.setContextListener(inviteBubbleListener);
        messageAdapter.setMessageClickListener(messageClickListener);
        messageAdapter.setBubbleListener(messageActionListener);
        adFragment.loadAds(this, true);
        adFragment.attachAds(messageAdapter);
        messageAdapter.setSelectionListener(selectionListener);

        // Registers its handler and becomes the adapter's placeholder state.
        MediaActivities.AssetImageFragment attachmentHelper = new MediaActivities.AssetImageFragment(this, dataStore);
        attachmentHelper.registerHandler();

        messageAdapter.placeholderState = attachmentHelper;

        bubbleListView.setAdapter(messageAdapter);

        bubbleListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public final void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // 1: dragging, 0: idle
                if (newState == 1) {
                    scrolledWhileIdle = true;
                } else if (newState == 0) {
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
                // A tap on the root leaves selection or action mode and marks the chat read when
                // the list is at the bottom.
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
                // A tap on the list closes the lower panel and drops focus but leaves selection
                // mode alone.
                inputPanel.closeLowerPanel();
                messageInput.clearFocus();
            }
        });

        // After recreation the attachment and the lower panel come back; attachFileTransfer checks
        // again that the file still exists.
        if (savedInstanceState != null) {

            attachmentPath = savedInstanceState.getString("attachment_path");

            if (attachmentPath != null) {
                attachFileTransfer(attachmentPath);
            }
            Serializable panelState = savedInstanceState.getSerializable("lowerPanelState");
            // Only a saved PanelMode is applied; other values are ignored.
            if (panelState instanceof EmoticonInputPanel.PanelMode) {
                inputPanel.setLowerPanel((EmoticonInputPanel.PanelMode) panelState);
            }
        }

        bannerController = new ConversationLifecycle(this);

        // Three cases in order: an accepted pending entry is accepted directly, or its
        // received-invite screen opens when it has a referrer; else a matching local phone contact
        // is invited; else the one-to-one contact is invited with the default text to its first
        // tag and phone number, unless the permission helper takes over.
        inviteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                AppLogger.logDebugWithClass("mPhoneContactAddButton on Click", getClass(), new Object[0]);
                Optional<GroupMember2> groupState = currentUserContact.get();
                if (groupState.isPresent()) {
                    GroupMember2 groupMember = groupState.get();
                    if (TextUtils.isEmpty(groupMember.referrer)) {
                        dataStore.send(DataStore.AppRequestFactory.pendingContactAccept(groupMember.id));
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
                        InviteHelper.getInstance(ConversationActivity.this).sendInvite(localContact.get(), ConversationActivity.this);
                        AppLogger.logDebugWithClass("send a LocalContact invite", getClass(), new Object[0]);
                    } else {
                        Optional<Contact2> oneOnOne = contactObservable.get();
                        if (oneOnOne.isPresent()) {
                            InviteHelper helper = InviteHelper.getInstance(ConversationActivity.this);
                            Contact2 userContact = oneOnOne.get();
                            if (!InviteHelper.handleMissingPermission(ConversationActivity.this)) {
                                List<String> userList = new ArrayList<>();
                                userList.add(MessageFormatter.firstTag(userContact));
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
                if (contactObservable.get().isPresent()) {
                    // The phone number and row id come from the local contact when there is one.
                    // The messaging contact's values are used only when that lookup is empty.
                    LocalContact ppkContact = conversationObservable.get().orNull();
                    String phone;
                    long rowId;
                    // No local contact: fall back to the messaging contact's phone number.
                    if (ppkContact == null) {
                        phone = MessageFormatter.getPhoneNumber(contactObservable.get().get());
                        rowId = contactObservable.get().get().localContactId;
                    }
                    else {
                        // A local contact gives its first phone number, or the empty string when
                        // it has none.
                        phone = ppkContact.phoneNumbers.isEmpty() ? "" : ppkContact.phoneNumbers.get(0);
                        rowId = ppkContact.rowId;
                    }
                    final String contactPhone = phone;
                    new ContactActionDialog(ConversationActivity.this, phone, MessageFormatter.firstTag(contactObservable.get().get()), rowId, new ContactActionDialog.Callback() {
                        @Override
                        public final void onConfirmed(String name, long id) {
                            // After blocking, finish(false, false, false) removes the conversation
                            // from the list and closes the screen.
                            InviteHelper.blockContact(contactPhone, name, id);
                            finish(false, false, false);
                        }
                    }).show();
                }
            }
        });

        // Only one auto call starts. The extra is removed from the intent, so later reads of it
        // find no request.
        if (getIntent().getBooleanExtra("auto_start_video_call", false)) {
            autoStartVideoCall = true;
            getIntent().removeExtra("auto_start_video_call");
        } else if (getIntent().getBooleanExtra("auto_start_voice_call", false)) {
            autoStartVoiceCall = true;
            getIntent().removeExtra("auto_start_voice_call");
        }
    }
    /**
     * Preview of partner app content, created on first use by showPartnerAppPreview.
     */
    PreviewPanel appPreviewPanel;
    private MenuItem editMenuItem;
    private MenuItem videoMenuItem;
    private MenuItem inCallMenuItem;
    /**
     * Store monitor started by createAttachmentPanel for the quick attachment grid.
     */
    private TaskRunner storeMonitor;
    String inflatedConversationUri;
    String savedAppMessageText;
    String draftText;
    ObservableSource<AvatarContent> appThumbnailImage;
    Loader<Boolean> isStickerLoadingLoader;
    private Loader<Boolean> callEnabledLoader;
    Loader<Optional<Contact2>> contactGetLoader;
    /**
     * Contact monitor started by createAttachmentPanel for the quick attachment grid.
     */
    private TaskRunner contactMonitor;
    /**
     * True while lockOrientation holds the screen in one orientation.
     */
    boolean orientationLocked;
    /**
     * Last event read by hasRecentEvent; a timestamp of -1 means none.
     */
    private TimedEvent lastEvent;
    private View emptyView;
    private TextView emptyText;
    private ProtectedInfoDialog protectedInfoDialog;
    FeatureConfig featureConfig;
    RemoteSettings remoteSettings;
    /**
     * Declared Dropbox result; removeAttachment counts it as an attachment when set.
     */
    com.dropbox.chooser.android.DbxChooser.Result pickedFile = null;
    private int retryCount = 0;
    private long lastRetryTime = 0L;
    private boolean protectedHintInitialized = false;
    /**
     * Shareable state last seen by updateShareableState.
     */
    private boolean lastShareableState = false;
    /**
     * Requested orientation saved by lockOrientation; -1 when not locked.
     */
    int savedOrientation = -1;

    public interface CompletionListener {
        void onComplete();
    }

    /**
     * Shows the blocked-channel overlay only when it is GONE, so repeat calls do nothing. It also
     * sets the overlay text, hides the action bar, closes the lower panel and sets soft input mode
     * 6.
     */
    static void showChannelBlockedOverlay(ConversationActivity activity) {
        View view = activity.findViewById(com.zennonix.app.R.id.channel_blocked);
        if (view != null && view.getVisibility() == View.GONE) {
            view.setVisibility(View.VISIBLE);
            ((TextView) activity.findViewById(com.zennonix.app.R.id.view_channel_removed_overlay_text))
                    .setText(activity.getResources().getString(com.zennonix.app.R.string.channel_blocked_overlay_msg));
            if (activity.getSupportActionBar() != null) {
                activity.getSupportActionBar().hide();
            }
            activity.inputPanel.closeLowerPanel();
            activity.getWindow().setSoftInputMode(6);
        }
    }

    /**
     * Group chats get the protected hint, others the plain hint. In both, the hint colour is the
     * alert colour while high priority is on, else the protected or regular hint colour.
     */
    static void updateInputHint(ConversationActivity activity) {
        int alertColor = activity.getResources().getColor(com.zennonix.app.R.color.chat_bubble_alert_text_incoming);
        int protectedColor = activity.getResources().getColor(com.zennonix.app.R.color.protected_text_color);
        if (activity.isGroupConversation()) {
            activity.messageInput.setHint(com.zennonix.app.R.string.hint_protected_enabled_chat);
            activity.messageInput.setHintTextColor(activity.inputPanel.getIsHighPriority() ? alertColor : protectedColor);
            if (activity.inputPanel.getIsHighPriority()) {}
        } else {
            activity.messageInput.setHint(com.zennonix.app.R.string.conversation_enter_a_message);
            activity.messageInput.setHintTextColor(!activity.inputPanel.getIsHighPriority()
                    ? activity.getResources().getColor(com.zennonix.app.R.color.EditNoBox_hint_color) : alertColor);
            if (activity.inputPanel.getIsHighPriority()) {
                activity.getResources().getColor(com.zennonix.app.R.color.chat_bubble_alert_text_incoming);
            } else {
                activity.getResources().getColor(com.zennonix.app.R.color.black);
            }
        }
    }

    /**
     * Static helpers used by other classes of the screen: each resets one counter and returns the
     * new value.
     */
    static int resetRetryCount(ConversationActivity activity) {
        activity.retryCount = 0;
        return 0;
    }

    static long resetLastRetryTime(ConversationActivity activity) {
        activity.lastRetryTime = 0L;
        return 0L;
    }

    /**
     * Removes what is staged above the input and offers an undo toast. It marks editing, so the
     * file, Dropbox and quote send paths are skipped, hides the preview, closes the lower panel
     * and forgets the camera uri, which is passed to the undo listener.
     */
    static void removeAttachment(ConversationActivity activity) {
        boolean isPartnerContent = true;
        activity.isEditing = true;
        activity.showAttachmentPreview(false);
        activity.inputPanel.closeLowerPanel();
        Uri removedUri = activity.cameraFileUri;
        activity.cameraFileUri = null;
        String message = activity.getString(com.zennonix.app.R.string.conversation_button_toast_ref_content_deleted);
        // isPartnerContent stays true only when the context type is the partner app type.
        if (activity.contextContentType == null || !partnerAppContentType.equals(activity.contextContentType)) {
            isPartnerContent = false;
        }
        // The toast reads "content deleted" for referenced content, and "attachment deleted" for a
        // file, a Dropbox pick or partner app content.
        if (!TextUtils.isEmpty(activity.contextContentId)) {
            message = activity.getString(com.zennonix.app.R.string.conversation_button_toast_ref_content_deleted);
        } else if (TextUtils.isEmpty(activity.attachmentPath) && activity.pickedFile == null) {
            // Partner content with no file sets aside the trimmed typed text and the app message,
            // so the undo can bring them back, and clears both.
            if (isPartnerContent) {
                message = activity.getString(com.zennonix.app.R.string.conversation_button_toast_attachment_deleted);
                // Keep the typed text and app message so the removal can be undone
                activity.draftText = activity.messageInput.getText().toString().trim();
                activity.messageInput.setText("");
                activity.savedAppMessageText = activity.appMessageText;
                activity.appMessageText = null;
            }
        } else {
            message = activity.getString(com.zennonix.app.R.string.conversation_button_toast_attachment_deleted);
        }
        UiUtils.showActionToast(activity, message, activity.getString(com.zennonix.app.R.string.conversation_button_toast_undo),
                new UndoRemoveAttachmentListener(activity, isPartnerContent, removedUri));
    }

    static void showPreviewPanel(ConversationActivity activity) {
        activity.showAttachmentPreview(true);
    }

    /**
     * Picks the label for a message context type, using the new-bubble string when
     * chat_new_bubble_enabled is on; other types give the empty string.
     */
    static String getContextMessageText(ConversationActivity activity, MessageContext context) {
        boolean newBubbles = activity.featureConfig.isEnabled("chat_new_bubble_enabled");
        String text = "";
        switch (context.type) {
            case PersonalMessage:
                text = activity.getString(newBubbles ? com.zennonix.app.R.string.new_message_with_context_personal_message
                        : com.zennonix.app.R.string.message_with_context_personal_message);
                break;
            case NowPlayingMessage:
                text = activity.getString(newBubbles ? com.zennonix.app.R.string.new_message_with_context_now_playing
                        : com.zennonix.app.R.string.message_with_context_now_playing);
                break;
            case Avatar:
                text = activity.getString(newBubbles ? com.zennonix.app.R.string.new_message_with_context_avatar
                        : com.zennonix.app.R.string.message_with_context_avatar);
                break;
            case SharedPhoto:
                text = activity.getString(newBubbles ? com.zennonix.app.R.string.new_message_with_context_shared_photo
                        : com.zennonix.app.R.string.message_with_context_sharedphoto);
                break;
            case NewContact:
                text = activity.getString(newBubbles ? com.zennonix.app.R.string.new_message_with_context_new_contact
                        : com.zennonix.app.R.string.message_with_context_new_contact);
                break;
            case DisplayName:
                text = activity.getString(newBubbles ? com.zennonix.app.R.string.new_message_with_context_display_name
                        : com.zennonix.app.R.string.message_with_context_display_name);
                break;
            default:
                break;
        }
        return text;
    }

    /**
     * Stages partner app content: appMessage becomes the preview text and appMessageText, the
     * image loads by the app's imageId, and a non-empty customMessage replaces the input.
     * appExtras must be set before this runs.
     */
    static void showPartnerAppPreview(ConversationActivity activity, PartnerApp app) {
        String appMessage = activity.appExtras.get("appMessage");
        String customMessage = activity.appExtras.get("customMessage");
        activity.appMessageText = appMessage;
        if (activity.appPreviewPanel == null) {
            activity.appPreviewPanel = new PreviewPanel(activity);
        }
        activity.appPreviewPanel.setPrimaryText(appMessage);
        activity.appThumbnailImage = activity.dataStore.getObservableImage(app.imageId,
                activity.featureConfig.isEnabled("chat_new_bubble_enabled"));
        // New bubbles centre the thumbnail inside a dark background.
        if (activity.featureConfig.isEnabled("chat_new_bubble_enabled")) {
            activity.appPreviewPanel.getThumbnail().setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            activity.appPreviewPanel.getThumbnail().setBackgroundResource(com.zennonix.app.R.color.black_overlay);
        }
        activity.appPreviewPanel.getThumbnail().setLimitedLengthAnimation(false);
        activity.appPreviewPanel.getThumbnail().setObservableImage(activity.appThumbnailImage);
        if (!TextUtils.isEmpty(customMessage)) {
            activity.messageInput.setText(customMessage);
        }
        activity.appPreviewPanel.setCancelButtonOnClickListener(new CancelAppPreviewListener(activity));
        activity.showAttachmentPreview(true);
    }

    /**
     * Binds the protected hint views and the info dialog; updateKeyExchangeBanner does nothing
     * until this has run.
     */
    static void initProtectedHint(ConversationActivity activity, Contact2 contact) {
        activity.protectedInfoDialog = new ProtectedInfoDialog(activity, activity.protectedInfoDialogListener, contact);
        activity.emptyView = activity.findViewById(com.zennonix.app.R.id.protected_hint_panel);
        activity.emptyText = activity.findViewById(com.zennonix.app.R.id.protected_hint_text);
        activity.emptyText.setOnClickListener(new ProtectedHintClickListener(activity));
        activity.protectedHintInitialized = true;
    }

    static void onKeyExchangeUpdated(ConversationActivity activity, KeyExchangeRecord record) {
        activity.updateKeyExchangeBanner(false, record, true);
    }

    static void onKeyExchangeStateChanged(ConversationActivity activity, boolean enabled, KeyExchangeRecord record) {
        activity.updateKeyExchangeBanner(enabled, record, false);
    }

    static void updateSecureState(ConversationActivity activity, boolean enabled, String text) {
        activity.updateSecureState(enabled, false, text);
    }

    // Pins the screen to its current orientation until unlockOrientation is called
    static void lockOrientation(ConversationActivity activity) {
        // Repeat calls keep the first saved value. Only the four fixed orientations are applied;
        // any other rotation value still marks the screen locked without changing the request.
        if (!activity.orientationLocked) {
            activity.savedOrientation = activity.getRequestedOrientation();
            int orientation = UiUtils.getRotation(activity);
            if (orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else if (orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
            } else if (orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else if (orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
            }
            activity.orientationLocked = true;
        }
    }

    static void unlockOrientation(ConversationActivity activity) {
        // Restores the saved request and resets it to -1; does nothing unless locked.
        if (activity.orientationLocked) {
            activity.setRequestedOrientation(activity.savedOrientation);
            activity.savedOrientation = -1;
            activity.orientationLocked = false;
        }
    }

    static void restartAttachmentMonitor(ConversationActivity activity) {
        // While editing, a pending toast is cancelled and the panel refreshed before the
        // send-button monitor restarts.
        if (activity.isEditing) {
            UiUtils.cancelToast();
            activity.refreshInputPanel();
        }
        activity.attachmentMonitor.start();
    }

    static boolean clearEditing(ConversationActivity activity) {
        activity.isEditing = false;
        return false;
    }

    static boolean isAwaitingSecureSession(ConversationActivity activity) {
        // A shareable chat without an active session is still waiting for its key exchange.
        return activity.isConversationShareable() && !activity.hasActiveSession();
    }

    static void resetKeyExchangeBanner(ConversationActivity activity) {
        activity.updateKeyExchangeBanner(true, null, false);
    }

    // Returns true when the shareable state differs from the last one seen
    static boolean updateShareableState(ConversationActivity activity) {
        boolean shareable = activity.isConversationShareable();
        boolean changed;
        if (activity.lastShareableState != shareable) {
            activity.lastShareableState = shareable;
            changed = true;
        } else {
            changed = false;
        }
        return changed;
    }

    static boolean clearFirstLaunch(ConversationActivity activity) {
        // Returns the new value, false.
        activity.firstLaunch = false;
        return false;
    }

    static boolean isVideoSharingDisabled(ConversationActivity activity) {
        // Multi-person chats always report false; one-to-one chats report true when the
        // enable_asset_video_sharing_1on1_mpc setting is off.
        return !activity.isMultiPersonChat() && !activity.remoteSettings.isEnabled("enable_asset_video_sharing_1on1_mpc");
    }

    static EmoticonItem createAttachmentPanel(ConversationActivity activity) {
        QuickAttachmentView attachmentView = new QuickAttachmentView(activity);
        // Chats that are not multi-person get contact, location and Dropbox items and start the
        // store and contact monitors; a multi-person chat gets an empty grid.
        if (!activity.isStickerLoadingLoader.get().booleanValue()) {
            attachmentView.addItem(new QuickAttachmentView.Item(com.zennonix.app.R.drawable.selector_quick_attachment_contact,
                    com.zennonix.app.R.string.attach_list_share_contact, new ShareContactClickListener(activity)));
            attachmentView.addItem(new QuickAttachmentView.Item(com.zennonix.app.R.drawable.selector_quick_attachment_location,
                    com.zennonix.app.R.string.attach_list_send_location, new SendLocationClickListener(activity)));
            attachmentView.addItem(new QuickAttachmentView.Item(com.zennonix.app.R.drawable.selector_quick_attachment_dropbox,
                    com.zennonix.app.R.string.attach_list_dropbox, new DropboxClickListener(activity)));
            StoreManager storeManager = Alaska.getAppModels().getStoreManager();
            activity.storeMonitor = new StoreAttachmentMonitor(activity, storeManager, attachmentView);
            activity.storeMonitor.start();
            Contact2 currentUser = activity.dataStore.getMyUser();
            activity.contactMonitor = new ContactAttachmentMonitor(activity, attachmentView, currentUser);
            activity.contactMonitor.start();
        }
        return attachmentView;
    }

    static EmoticonItem createVoiceNotePanel(ConversationActivity activity) {
        VoiceNotePanel voiceNotePanel = new VoiceNotePanel(activity);
        voiceNotePanel.setVoiceNoteActionsListener(new ConversationVoiceNoteListener(activity));
        // The panel is kept so isRecording and stopRecording can reach its recorder.
        activity.voiceNotePanel = voiceNotePanel;
        return voiceNotePanel;
    }

    /** The voice note panel of the input, once shown (its recorder is the chat's recording). */
    VoiceNotePanel voiceNotePanel;

    static boolean isRecording(ConversationActivity activity) {
        // False before any voice note panel was created.
        return activity.voiceNotePanel != null && activity.voiceNotePanel.isRecording();
    }

    /** Ends the voice note being recorded; the panel's listener gets the recording. */
    static void stopRecording(ConversationActivity activity) {
        // Expects a panel to exist; callers check isRecording first.
        activity.voiceNotePanel.stopRecording();
    }

    static void showVoiceNotePanel(ConversationActivity activity) {
        activity.setVoiceNoteMode(true);
    }

    static void markPrivacyTutorialShown(ConversationActivity activity) {
        // The flag is written with apply, which writes in the background, and the tutorial is then
        // shown on the UI thread.
        SharedPreferences.Editor editor = Alaska.getDefaultPreferences().edit();
        editor.putBoolean("has_shown_privacy_and_control_tutorial", true);
        editor.apply();
        activity.runOnUiThread(new PrivacyTutorialRunnable(activity));
    }

    static boolean isSecureChat(ConversationActivity activity, Contact2 contact) {
        // Secure when shareable, or when the contact supports end-to-end and this device is
        // capable; && binds tighter than ||.
        return activity.isConversationShareable() || PassphraseUtil.supportsEndToEnd(contact) && activity.isEndToEndCapable();
    }

    static boolean canShareWithParticipants(ConversationActivity activity, boolean showWarning) {
        boolean allowed = false;
        // Multi-person chats over 30 participants are refused, with a toast when showWarning is
        // set; 30 exactly passes. E.g. 31 participants give false.
        if (activity.isStickerLoadingLoader.get().booleanValue()
                && activity.conversationSource.get().participants.size() > 30) {
            if (showWarning) {
                UiUtils.showToast(activity,
                        activity.getResources()
                        .getString(com.zennonix.app.R.string.conversation_share_max_participants, Integer.valueOf(30)), Gravity.CENTER, 0,
                        0, 0);
            }
        } else {
            allowed = true;
        }
        return allowed;
    }

    // True while the last event happened less than 30 seconds ago
    static boolean hasRecentEvent(ConversationActivity activity) {
        // E.g. an event at 1000 ms counts until the clock passes 31000 ms.
        return activity.lastEvent != null && activity.lastEvent.timestamp != -1L
                && activity.lastEvent.timestamp + 30000L > System.currentTimeMillis();
    }

    public ConversationActivity() {
        super(MainActivity.class);
    }

    /**
     * The listener is held weakly, so the caller must keep its own reference until the result
     * arrives.
     */
    public final void setListener(ConversationResultListener listener) {
        listenerRef = new WeakReference<ConversationListener>(listener);
    }

    /**
     * Opens the end-chat options dialog for the delete, clear and leave menu items. Shred is
     * offered only for an existing one-to-one contact with the Shred capability, outside channels
     * and multi-person chats; a prompt is added when a call with the contact is active or ringing.
     * The choice goes to onCallOptionChosen, which ends the chat and finishes the screen.
     */
    private void setRecordingEnabled(final boolean enableVideo) {
        boolean isStickerLoading = false;
        // A failed multi-person lookup counts as not multi-person.
        try {
            isStickerLoading = isStickerLoadingLoader.get().booleanValue();
        } catch (TaskException e) {
            // ignore
        }

        final Optional<Contact2> contact = contactGetLoader.get();
        final Conversation convo = dataStore.getConversation(inflatedConversationUri);
        final CallManager callManager = CallManager.getInstance(this);
        // Shred is offered only if every condition holds. Evaluation stops at the first false one,
        // so contact.get() is read only after contact.isPresent() returns true.
        boolean mIsShredEnabled = !channelMode.get().booleanValue() &&
                !isStickerLoading &&
                contact.isPresent() &&
                contact.get().exists == TriState.YES &&
                contact.get().hasCapability(Contact2.Capability.Shred);
        boolean showPrompt;
        if (!convo.isHidden && contact.isPresent()
                && (callManager.isCallActiveWith(contact.orNull()) || callManager.isCallRingingWith(contact.orNull()))) {
            showPrompt = true;
        } else {
            showPrompt = false;
        }
        final boolean promptBeforeCall = showPrompt;
        new CallOptionsDialog(this, false, false, isStickerLoading, showPrompt, enableVideo, mIsShredEnabled,
                new CallOptionsDialog.Listener() {
                    @Override
                    public final void onOptionSelected(boolean voiceSelected, boolean videoSelected,
                            boolean shredSelected) {
                        // With a call up, the call manager prepares before the chat ends.
                        if (promptBeforeCall) {
                            callManager.prepareCall();
                        }
                        ConversationActivity.onCallOptionChosen(ConversationActivity.this, videoSelected,
                                voiceSelected, shredSelected);
                    }
                }).show();
    }

    /**
     * Places a voice or video call to the one-to-one contact. Audio permission (request 20) and,
     * for video, camera permission (request 24) come first; a request started here resumes through
     * onRequestPermissionsResult. Then entitlement, pending key exchange and PIN-only contacts are
     * checked before the call is placed.
     */
    private void startVoiceCall(final boolean isVideoCall) {
        if (PermissionUtils.checkOrRequestPermission(this, "android.permission.RECORD_AUDIO", 20,
                com.zennonix.app.R.string.rationale_record_audio)
                && (!isVideoCall || PermissionUtils.checkOrRequestPermission(this, "android.permission.CAMERA", 24,
                com.zennonix.app.R.string.rationale_camera))) {
            final Optional<Contact2> contact = contactGetLoader.get();
            if (contact.isPresent() && callEnabledLoader.get().booleanValue()) {
                final CallManager callManager = CallManager.getInstance(this);
                // A call is blocked only when no call with this contact is up and another call or the
                // mobile data setting stands in the way
                boolean callAllowed = !(!callManager.isCallActiveWith(contact.get())
                        && !callManager.isCallRingingWith(contact.get())
                        && (callManager.isInCall() || !preferences.getBoolean("allow_mobile_calls", true)
                        && !bannerController.isWifiConnected()));
                if (callAllowed) {
                    // Each refusal shows a dialog and places no call.
                    if (!callManager.isEntitled()) {
                        PassphraseUtil.showMessageDialog(this,
                                getString(com.zennonix.app.R.string.entitlement_disabled_dialog_message),
                                getString(com.zennonix.app.R.string.entitlement_disabled_dialog_title));
                    } else if (isConversationShareable() && callManager.isKeyExchangePending()) {
                        PassphraseUtil.showMessageDialog(this,
                                getString(com.zennonix.app.R.string.secure_call_pending_key_exchange,
                                MessageFormatter.rawDisplayName(contact.get())), null);
                    } else if (isContactObservable.get().booleanValue() && !isGroupConversation()) {
                        PassphraseUtil.showMessageDialog(this,
                                getString(com.zennonix.app.R.string.voicecall_must_add_as_contact),
                                getString(com.zennonix.app.R.string.voicecall_must_add_as_contact_title));
                    } else {
                        // The in-call item replaces video and edit while the call is placed.
                        setMenuItemVisible(videoMenuItem, false);
                        setMenuItemVisible(editMenuItem, false);
                        setMenuItemVisible(inCallMenuItem, true);
                        // callListener removes itself when the call finishes or fails.
                        callManager.addListener(callListener);
                        Contact2 user = contact.get();
                        if (user != null && user.exists == TriState.YES) {
                            int error;
                            // An active phone call yields error 19 without calling, which maps to
                            // the other-phone-call toast.
                            if (callManager.telephonyMonitor.isCallActive()) {
                                error = 19;
                            } else {
                                // Call state 2 and the remote user are set before makeCall; any
                                // error resets the call.
                                callManager.callState.set(Integer.valueOf(2));
                                callManager.remoteUser.set(user.uri);
                                BbmMediaCallService.MakeCallResult result = callManager.mediaCallService.get()
                                        .makeCall(MessageFormatter.getUri(user), MessageFormatter.rawDisplayName(user),
                                        isVideoCall);
                                callManager.callId = result.newCallId;
                                error = result.error;
                            }
                            if (error != 0) {
                                callManager.resetCall();
                                String errorMsg;
                                // Error codes fall into groups of toasts; an unknown code shows
                                // the generic toast with the number, e.g. 7 gives "unable to
                                // connect" with 7.
                                switch (error) {
                                    case 2:
                                    case 3:
                                    case 4:
                                    case 16:
                                        errorMsg = callManager.context.getString(
                                                com.zennonix.app.R.string.call_error_contact_is_unavailable,
                                                MessageFormatter.rawDisplayName(user));
                                        break;
                                    case 5:
                                        errorMsg = callManager.context.getString(
                                                com.zennonix.app.R.string.call_error_network_unavailable);
                                        break;
                                    case 8:
                                        errorMsg = callManager.context.getString(
                                                com.zennonix.app.R.string.call_error_calling_over_cell_disabled_by_user);
                                        break;
                                    case 9:
                                        errorMsg = callManager.context.getString(
                                                com.zennonix.app.R.string.call_error_insufficient_network_coverage);
                                        break;
                                    case 10:
                                    case 11:
                                    case 12:
                                    case 13:
                                    case 14:
                                    case 17:
                                        errorMsg = callManager.context.getString(
                                                com.zennonix.app.R.string.call_error_service_unavailable);
                                        break;
                                    case 19:
                                        errorMsg = callManager.context.getString(
                                                com.zennonix.app.R.string.call_error_other_phone_call_found);
                                        break;
                                    default:
                                        errorMsg = callManager.context.getString(
                                                com.zennonix.app.R.string.call_error_unable_to_connect,
                                                Integer.valueOf(error));
                                        break;
                                }
                                UiUtils.showToast(callManager.context, errorMsg, Gravity.CENTER, 0, 0, Toast.LENGTH_LONG);
                            } else {
                                callManager.onCallPlaced(isVideoCall);
                            }
                            // The placing flag is cleared after success and after failure.
                            callManager.placingCall = false;
                        }
                        // An open action mode closes once the call is attempted.
                        if (actionMode != null) {
                            actionMode.finish();
                            actionMode = null;
                        }
                    }
                } else {
                    // report the denied reason
                    boolean isWifi = false;
                    try {
                        isWifi = bannerController.isWifiConnected();
                    } catch (TaskException ex) {
                        // ignore
                    }
                    String errorMsg;
                    // Being in another call wins over the mobile-data reason; with neither, no
                    // toast is shown.
                    if (!callInProgress.get().booleanValue() && callManager.isInCall()) {
                        errorMsg = getString(com.zennonix.app.R.string.voicecall_already_in_call);
                    } else if (!preferences.getBoolean("allow_mobile_calls", true) && !isWifi) {
                        errorMsg = getString(com.zennonix.app.R.string.call_error_calling_over_cell_disabled_by_user);
                    } else {
                        errorMsg = "";
                    }
                    if (!TextUtils.isEmpty(errorMsg)) {
                        UiUtils.showToast(this, errorMsg, Gravity.CENTER, 0, 0, Toast.LENGTH_LONG);
                    }
                }
            }
        }
    }

    /**
     * Context menu item recognized primarily as a call launcher.
     */
    private MenuItem voiceMenuItem;

    /**
     * Same object as conversationDataHelper; reports foreground state to onPrepareOptionsMenu.
     */
    private LifecycleTracker lifecycleTracker;

    /**
     * Pings counted since the last reset; the ping item allows three before it waits 60 s.
     */
    private int pendingAttempts = 0;

    /**
     * Uptime in ms of the last ping sent; 0 after a reset.
     */
    private long lastPingTime = 0L;

    /**
     * Runs 60 s after the latest ping and drops its own pending copies. It clears the counters
     * whenever any pings have been counted.
     */
    private final Runnable pingResetRunnable = new Runnable() {
        @Override
        public final void run() {
            mainHandler.removeCallbacks(this);
            if (pendingAttempts > 0) {
                pendingAttempts = 0;
                lastPingTime = 0L;
            }
        }
    };

    /**
     * Sets visibility per chat kind each time the menu is prepared. Channels keep their menu as
     * inflated; shareable chats swap the default group for the protected group; others toggle
     * copy, email, delete, leave, clear and call items. Call state then picks the in-call or call
     * items, and a pending auto call is started here once.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (channelMode.get()) {
            return true;
        }

        if (menu == null) {
            return false;
        }

        // Looked up again on every prepare. The foreground branch below uses voiceMenuItem and
        // videoMenuItem without null checks, so the common menu must contain both ids.
        voiceMenuItem = menu.findItem(R.id.bbm_voice_menu);
        videoMenuItem = menu.findItem(R.id.bbm_video_menu);
        inCallMenuItem = menu.findItem(R.id.bbm_incall_menu);

        // The protected group appears only while a known session is not yet active; its key
        // exchange item reads retry when the chat is blockable.
        if (isConversationShareable()) {
            menu.setGroupVisible(R.id.default_menu, false);
            if (!hasActiveSession() && activeSession != null) {
                menu.setGroupVisible(R.id.protected_menu, true);
                MenuItem keyExchangeItem = menu.findItem(R.id.protected_key_exchange);
                if (keyExchangeItem != null) {
                    keyExchangeItem.setTitle(getString(isConversationBlockable() ? R.string.autopassphrase_retry : R.string.share_passphrase_title));
                }
            }
            setMenuItemVisible(menu.findItem(R.id.conversation_menu_delete), true);
        } else {
            MenuItem copyItem = menu.findItem(R.id.conversation_menu_copy);
            MenuItem emailItem = menu.findItem(R.id.conversation_menu_email);

            // Broadcasts hide copy and email, other chats show them; each item is touched only
            // when it needs the change.
            if (isBroadcastConversation()) {
                if (copyItem != null && copyItem.isVisible())
                    copyItem.setVisible(false);

                if (emailItem != null && emailItem.isVisible())
                    emailItem.setVisible(false);
            } else {
                if (copyItem != null && !copyItem.isVisible())
                    copyItem.setVisible(true);

                if (emailItem != null && !emailItem.isVisible())
                    emailItem.setVisible(true);
            }

            final MenuItem addMore = menu.findItem(R.id.bbm_invitemore);
            setInviteMenuItemVisible(addMore, true);

            // One-to-one shows delete and hides leave; a chat with the enabled flag set shows
            // clear and leave and hides delete. Both checks run, so the second wins when both
            // hold.
            if (callsEnabled.get()) {
                setMenuItemVisible(menu.findItem(R.id.conversation_menu_delete), true);
                setMenuItemVisible(menu.findItem(R.id.conversation_menu_leave), false);
            }

            if (enabledFlag.get()) {
                setMenuItemVisible(menu.findItem(R.id.conversation_menu_clear), true);
                setMenuItemVisible(menu.findItem(R.id.conversation_menu_delete), false);
                setMenuItemVisible(menu.findItem(R.id.conversation_menu_leave), true);
            }

            // In the foreground the location item shows and both call items move into the overflow
            // with grey icons.
            if (lifecycleTracker.isInForeground()) {
                setMenuItemVisible(menu.findItem(R.id.bbm_glympes_menu), true);

                voiceMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                setMenuItemIcon(voiceMenuItem, R.drawable.ic_voice_call_grey);

                videoMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                setMenuItemIcon(videoMenuItem, R.drawable.ic_video_call_grey);
            }

            // A one-to-one chat in protected mode offers to reset it.
            if (callsEnabled.get() && conversationSource.get().protectedMode) {
                setMenuItemVisible(menu.findItem(R.id.reset_protected_chat), true);
            }
        }

        final MenuItem addMore = menu.findItem(R.id.bbm_invitemore);
        final CallManager callManager = CallManager.getInstance(this);
        // During a call with the contact the in-call item shows and the invite item is hidden and
        // disabled.
        if (callInProgress.get()) {
            setMenuItemVisible(inCallMenuItem, true);
            setInviteMenuItemVisible(addMore, false);
        } else {
            // Otherwise voice and video items appear only while the call manager reports that kind
            // active.
            if (isFavoriteObservable.get()) {
                if (callManager.isVoiceActive()) {
                    setMenuItemVisible(voiceMenuItem, true);
                }
                if (callManager.isVideoActive()) {
                    setMenuItemVisible(videoMenuItem, true);
                }
            }
        }

        final MenuItem menuPrivateChat = menu.findItem(R.id.bbm_private_chat_menu);
        // The private chat item is shown only for a one-to-one chat whose contact id is not a PIN.
        if (!callsEnabled.get() || isContactObservable.get()) {
            setMenuItemVisible(menuPrivateChat, false);
        } else {
            setMenuItemVisible(menuPrivateChat, true);
        }

        // The auto call starts from here, so the call items it touches already exist.
        if (autoStartVideoCall) {
            autoStartVideoCall = false;
            startVoiceCall(true);
        } else if (autoStartVoiceCall) {
            autoStartVoiceCall = false;
            startVoiceCall(false);
        }

        // Chats with the enabled flag set always show the invite item as an action with the
        // add-member icon.
        if (enabledFlag.get()) {
            MenuItem inviteMoreItem = menu.findItem(R.id.bbm_invitemore);
            inviteMoreItem.setIcon(R.drawable.ic_light_add_member);
            inviteMoreItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }

        return true;
    }

    /**
     * Inflates the channel or common menu and hands it to the header, which gets light call icons;
     * onPrepareOptionsMenu then sets the visibility.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (channelMode.get()) {
            getMenuInflater().inflate(R.menu.conversation_channel, menu);
        } else {
            getMenuInflater().inflate(R.menu.conversation_common, menu);
        }

        if (conversationHeader.isPresent()) {
            final ConversationHeaderView headerView = conversationHeader.get();
            headerView.setMenu(menu);

            // Update individual state
            Menu optionsMenu = headerView.getMenu();
            if (optionsMenu != null) {
                MenuItem item = optionsMenu.findItem(R.id.bbm_voice_menu);
                if (item != null) {
                    item.setIcon(R.drawable.ic_light_phone);
                }
            }

            optionsMenu = headerView.getMenu();
            if (optionsMenu != null) {
                MenuItem item = optionsMenu.findItem(R.id.bbm_video_menu);
                if (item != null) {
                    item.setIcon(R.drawable.ic_light_video);
                }
            }

            optionsMenu = headerView.getMenu();
            if (optionsMenu != null) {
                MenuItem item = optionsMenu.findItem(R.id.bbm_incall_menu);
                if (item != null) {
                    item.setIcon(R.drawable.ic_light_phone_ongoing);
                }
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Routes menu items. Each handled item returns true, and unknown ones go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.conversation_menu_copy:
                UiLogger.logGestureEvent("on copy chat selected", ConversationActivity.class);
                copyAction.start();
                return true;
            case R.id.conversation_menu_email:
                UiLogger.logGestureEvent("email chat onItemClick", ConversationActivity.class);
                emailAction.start();
                return true;
            // Delete and clear open the end-chat dialog with false; leave passes true.
            case R.id.conversation_menu_delete:
            case R.id.conversation_menu_clear:
                setRecordingEnabled(false);
                return true;
            case R.id.bbm_glympes_menu: {
                final Intent intent = new Intent(this, GlympseViewerActivity.class);
                intent.putExtra("EXTRA_CONV_URI", this.conversationUri);
                // The location viewer returns as request code 9.
                startActivityForResult(intent, 9);
                return true;
            }
            case R.id.bbm_voice_menu:
                startVoiceCall(false);
                return true;
            case R.id.bbm_video_menu:
                startVoiceCall(true);
                return true;
            case R.id.bbm_incall_menu: {
                final Optional<Contact2> contact = contactObservable.get();
                if (contact.isPresent() && callsEnabled.get()) {
                    final Intent intent = new Intent(this, InCallActivity.class);
                    intent.putExtra("user_uri", contact.get().uri);
                    UiLogger.logGestureEvent("Open in call activity", ConversationActivity.class);
                    startActivity(intent);
                }
                return true;
            }
            case R.id.bbm_invitemore:
                UiLogger.logGestureEvent("InviteMore onItemClick", ConversationActivity.class);
                // A protected group goes to the team chat setup once the data store is ready;
                // other chats open the multi-select picker with request code 1.
                if (isGroupConversation() && PassphraseUtil.isProtected(conversationSource.get()) && dataStore.isReady()) {
                    // Only add new protected group members from the Team Chat Setup Activity
                    Intent intent = new Intent(this, TeamChatSetupActivity.class);
                    intent.putExtra("conversation_uri", conversationUri);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(this, SelectContactActivity.class);

                    // A failed participant read leaves out the exclusion list, and the picker
                    // still opens.
                    try {
                        // Current participants are excluded from the picker
                        Iterable participants = conversationSource.get().participants;
                        // Participants must not be null; checkNotNull throws otherwise.
                        Preconditions.checkNotNull(participants);
                        ArrayList excluded;
                        if (participants instanceof Collection) {
                            excluded = new ArrayList((Collection) participants);
                        } else {
                            Iterator iterator = participants.iterator();
                            excluded = new ArrayList();
                            Iterators.addAll(excluded, iterator);
                        }
                        intent.putStringArrayListExtra("com.welbetia.excludedcontacts", excluded);
                    } catch (TaskException e) {
                        // No-op
                    }

                    intent.putExtra("com.welbetia.showifbusy", true);
                    // Groups also allow protected contacts and show an extra message in the
                    // picker.
                    if (isGroupConversation()) {
                        intent.putExtra("com.welbetia.showifprotected", true);
                        intent.putExtra("com.welbetia.showprotectedcontacts", 3);
                        intent.putExtra("com.welbetia.additionalmessage", getString(R.string.protected_mpc_invite_picker_message));
                    }
                    intent.putExtra("com.welbetia.showStartChatFromPin", false);
                    startActivityForResult(intent, 1);
                }
                return true;
            case R.id.conversation_menu_ping: {
                UiLogger.logGestureEvent("ping onItemClick", ConversationActivity.class);
                // E.g. three pings sent and a fourth 30 s after the last: dropped. At 61 s:
                // counters reset and it goes out as the first of a new count.
                final long wait = SystemClock.uptimeMillis() - lastPingTime;
                // At most three pings per minute
                boolean limited = true;
                if (pendingAttempts < 3) {
                    limited = false;
                } else if (wait > 60000L) {
                    pendingAttempts = 0;
                    lastPingTime = 0L;
                    limited = false;
                }

                if (!limited) {
                    final ArrayList<String> uris = Lists.newArrayList(new String[]{this.conversationUri});
                    this.dataStore.send(new Protocol.ChannelKind.PingRequest(uris));
                    pendingAttempts++;
                    lastPingTime = SystemClock.uptimeMillis();

                    // Each ping re-arms the reset for 60 s after it, replacing any earlier one.
                    mainHandler.removeCallbacks(pingResetRunnable);
                    mainHandler.postDelayed(pingResetRunnable, 60000L);
                }

                return true;
            }
            case R.id.bbm_private_chat_menu: {
                final Optional<Contact2> contact = contactObservable.get();
                if (callsEnabled.get() && contact.isPresent()) {
                    // With private chat enabled the passphrase flow starts. Otherwise a shareable
                    // chat gets a pending-key-exchange note, a capable contact gets its open
                    // private conversation or a new one, and others get an invite bubble and a
                    // toast.
                    if (dataStore.privateChatState.get().isEnabled()) {
                        PassphraseUtil.startPassphraseFlow(this, DataStore.ChatType.PRIVATECHAT);
                    } else {
                        final Contact2 openConversationContact = contact.get();

                        if (isConversationShareable()) {
                            new AlertDialog.Builder(this, R.style.BBMAppTheme_dialog).setMessage(
                                    getString(R.string.secure_call_pending_key_exchange,
                                            MessageFormatter.rawDisplayName(contact.get()))).setPositiveButton(
                                    R.string.button_ok, null).create().show();
                        } else if (openConversationContact.hasCapability(Contact2.Capability.PrivateChat)) {
                            final ConversationUtil conversationUtil = dataStore.conversationUtil;
                            final String contactUri = openConversationContact.uri;
                            if (!TextUtils.isEmpty(contactUri)) {
                                // A private conversation with this contact is already known: it
                                // opens in a new task.
                                if (TextUtils.equals(conversationUtil.privateContactUri, contactUri)) {
                                    // A private chat with this contact is already open
                                    Intent intent = new Intent(conversationUtil.context, PrivateConversationActivity.class);
                                    intent.putExtra("conversation_uri", conversationUtil.privateConversationUri.get());
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    conversationUtil.context.startActivity(intent);
                                } else {
                                    // A new conversation uri from a random id; the data store
                                    // creates it with the contact as participant.
                                    String newConversationUri = "bbmpim://conversation/private_" + MessageFormatter.generateRandomId();
                                    Alaska.getMainModel().send(DataStore.AppRequestFactory.createConversation(
                                            newConversationUri,
                                            ParticipantHelper.getInstance().participantsFor(contactUri)).build());
                                }
                            }
                        } else {
                            UiUtils.showToast(R.string.private_chat_other_party_not_support);
                            dataStore.send(DataStore.AppRequestFactory.createInvite(
                                    getString(R.string.private_chat_request_invite_bubble_message),
                                    Collections.singletonList(conversationUri)));
                        }
                    }
                }
            }
            // The private chat case ends at this shared return.
            return true;
            case R.id.reset_protected_chat:
            case R.id.protected_key_exchange:
                UiLogger.logGestureEvent("key exchange selected", ConversationActivity.class);
                // Reset and key exchange both update the share dialog with the prompt forced and
                // no call check.
                updateShareDialog(true, null, false);
                return true;
            case R.id.conversation_menu_leave:
                setRecordingEnabled(true);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Marks the conversation left before the base class finishes, when the store and the uri are
     * set.
     */
    @Override
    public void onBackPressed() {
        if (dataStore != null && !TextUtils.isEmpty(conversationUri)) {
            dataStore.markConversationLeft(conversationUri);
        }

        finishIfClassSet();
    }

    /**
     * True when the last visible item is the last adapter item; an empty list or any lookup
     * exception counts as not at the bottom. E.g. 20 items and last visible position 19 give true.
     */
    private boolean isAtBottom() {
        int itemCount;
        if (bubbleListView != null && layoutManager != null && messageAdapter != null && (itemCount = messageAdapter.getItemCount()) > 0) {
            try {
                final int linearFindLastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();
                // linearFindLastVisibleItemPosition would equal itemCount - 1 if the list has scrolled to the bottom.
                if (linearFindLastVisibleItemPosition >= itemCount - 1) {
                    return true;
                }
            } catch (Exception e) {
                // Ignored; treated as not at the bottom.
            }
        }
        return false;
    }

    private TechTipView suggestionPopup;

    SafeValidator messageValidator;

    /**
     * Header monitor whose run calls updateHeader.
     */
    private final ConversationMonitor conversationMonitor = new ConversationMonitor();

    /**
     * Reopens the conversation and consumes one-shot intent extras in a fixed priority: the image
     * list, then one of file path, large message forward, text forward, shared text, context
     * content or partner app content. Each consumed extra is removed, so a later resume does not
     * repeat it. Then the refresh tasks start, listeners register and the chat becomes the active
     * conversation for notifications.
     */
    @Override
    public void onResume() {
        super.onResume();

        conversationUri = getIntent().getStringExtra("conversation_uri");
        AppLogger.logDebug("mConversationUri=" + conversationUri);
        // Same check as onCreate; fails the screen when the uri is missing.
        if (UiUtils.checkFailed(this, ((conversationUri != null) && !conversationUri.isEmpty()), "No conversation URI specified in Intent")) {
            return;
        }
        dataStore.openConversation(conversationUri);
        messageAdapter.requestRefresh();

        // Image paths shared into the conversation.
        String[] imagePathList = getIntent().getStringArrayExtra("image_path_upload_list");
        // Paths inside the app's own data directory are dropped; the others are previewed once the
        // chat is ready.
        if (imagePathList != null) {
            List<String> sharedPaths = new ArrayList<>();
            for (String path : imagePathList) {
                if (path != null && !isInPrivateStorage(path)) {
                    sharedPaths.add(path);
                } else {
                    AppLogger.logWarning("Ignoring shared image path in application storage");
                }
            }
            imagePathList = sharedPaths.toArray(new String[sharedPaths.size()]);
        }
        if (imagePathList != null && imagePathList.length > 0) {
            AppLogger.logDebug("ConversationActivity.onResume: have " + imagePathList.length + " extra image paths");
            final String[] imagePaths = imagePathList;
            runWhenChatReady(new Callback() {
                @Override
                public final void onComplete() {
                    MediaPreviewActivity.PreviewParams.PreviewParamsBuilder params =
                            new MediaPreviewActivity.PreviewParams.PreviewParamsBuilder();
                    params.paths = imagePaths;
                    params.isRecorded = false;
                    params.deleteOriginal = false;
                    params.fromFilePicker = false;
                    onPreviewAction(params);
                }
            });
            // Removed at once, though the preview opens later.
            getIntent().removeExtra("image_path_upload_list");
        }
        Alaska.getInstance().updateGlympse();
        GlympseManager.getInstance().setEnabled(true);
        panelRefreshTask.start();
        inviteUpdateTask.start();
        headerUpdateTask.start();
        bannerController.onResume();
        updateTask.start();
        // E.g. 8 px padding and a 40 px line give 2 × 8 + 172 = 188 px.
        messageInput.setMaxHeight(getResources().getDimensionPixelSize(R.dimen.conversation_message_input_box_padding)
                                      * 2 + (int)(4.3f * messageInput.getLineHeight())); // Max height is to show 4.3 lines.
        loadDraftTask.start();

        // Process file from outside the app.
        if (getIntent().getStringExtra("allFilesPath") != null && !getIntent().getStringExtra(
                    "allFilesPath").isEmpty()) {

            String filepath = getIntent().getStringExtra("allFilesPath");

            // App-private paths are refused; images and videos open the preview, other files
            // attach for sending.
            if (isInPrivateStorage(filepath)) {
                AppLogger.logWarning("Ignoring shared file path in application storage");
            } else if (isMediaPath(filepath)) {
                MediaPreviewActivity.PreviewParams.PreviewParamsBuilder params =
                        new MediaPreviewActivity.PreviewParams.PreviewParamsBuilder();
                params.paths = new String[]{filepath};
                params.isRecorded = false;
                params.deleteOriginal = false;
                params.fromFilePicker = false;
                onPreviewAction(params);
            } else {
                attachFileTransfer(filepath);
            }
            // sharedText is removed too, so a file wins over shared text in the same intent.
            getIntent().removeExtra("allFilesPath");
            getIntent().removeExtra("sharedText");
        } else if (getIntent().getStringExtra("forwardLargeMessageToConversation") != null) {
            String messageId = getIntent().getStringExtra("forwardLargeMessageToConversation");
            // The large message is loaded first and then forwarded with its file id as
            // LargeMessage content.
            LargeMessageLoader action = new LargeMessageLoader(messageId, this, new LargeMessageLoader.Listener() {
                @Override
                public final void onLoaded(String messageId, String fileId) {
                    LargeMessageState largeMessage = new LargeMessageState(fileId);
                    Alaska.getMainModel().send(DataStore.Requests.forwardedMessage(messageId, conversationUri,
                                                                      ChannelConstants.ChannelKind.Message.ContentType.LargeMessage).largeMessage(largeMessage));
                }
            });
            getIntent().removeExtra("forwardLargeMessageToConversation");

            action.execute(new Void[0]);
        } else if (getIntent().getStringExtra("forwardMessageToConversation") != null) {
            String text = getIntent().getStringExtra("forwardMessageToConversation");
            getIntent().removeExtra("forwardMessageToConversation");

            // Send forwarded message.
            final String messageText = StringUtils.trimForSend(text);
            // Text that is empty after trimming is not sent; the send waits until the chat is
            // ready.
            if (!TextUtils.isEmpty(messageText)) {
                runWhenChatReady(new Callback() {
                    @Override
                    public final void onComplete() {
                        dataStore.send(DataStore.Requests.textMessage(messageText,
                                com.google.common.collect.Lists.newArrayList(new String[]{conversationUri})));
                    }
                });
            }
        } else if (getIntent().getStringExtra("sharedText") != null && !getIntent().getStringExtra(
                       "sharedText").isEmpty()) {
            // Shared text replaces the input, with the cursor after it.
            messageInput.setText("");
            messageInput.append(getIntent().getStringExtra("sharedText"));
            getIntent().removeExtra("sharedText");
        } else if (!TextUtils.isEmpty(getIntent().getStringExtra("contextContentId"))) {
            // The target user comes from contextUserUri, or else from a PIN lookup that waits
            // while the contact loads; a missing contact leaves the target unset.
            contextContentId = getIntent().getStringExtra("contextContentId");
            getIntent().removeExtra("contextContentId");

            if (!TextUtils.isEmpty(getIntent().getStringExtra("contextUserUri"))) {
                contextUserUri = getIntent().getStringExtra("contextUserUri");
                getIntent().removeExtra("contextUserUri");
            } else if (!TextUtils.isEmpty(getIntent().getStringExtra("contextUserPin"))) {
                final String pin = getIntent().getStringExtra("contextUserPin");
                if (!TextUtils.isEmpty(pin)) {
                    TaskRunner.run(new Task2() {
                        @Override
                        public final boolean run() throws TaskException {
                            Contact2 contact = dataStore.getContactByPin(pin);
                            if (contact.exists == TriState.MAYBE) {
                                return false;
                            } else if (contact.exists == TriState.YES) {
                                contextUserUri = contact.uri;
                            }
                            return true;
                        }
                    });
                }
            }

            if (!TextUtils.isEmpty(getIntent().getStringExtra("contextContentType"))) {
                contextContentType = getIntent().getStringExtra("contextContentType");
                getIntent().removeExtra("contextContentType");
            }

            // Only a typed context starts attachmentTask, which reads the m-named copies.
            if (!TextUtils.isEmpty(contextContentType)) {
                mContextContentId = contextContentId;
                mContextContentType = contextContentType;
                attachmentTask.start();
            }
        } else if (getIntent().getSerializableExtra("contextContentType_partnerAppContent") != null) {
            // The partner app is fetched by id until it exists; the preview is shown only if the
            // screen was not destroyed meanwhile.
            contextContentType = partnerAppContentType;
            appExtras = (HashMap<String, String>)getIntent().getSerializableExtra("contextContentType_partnerAppContent");

            getIntent().removeExtra("contextContentType_partnerAppContent");

            if (appExtras != null) {
                String appId = appExtras.get("appId");
                final PartnerAppRequest partnerAppRequest = new PartnerAppRequest(appId);

                TaskRunner.run(new Task2() {
                    @Override
                    public final boolean run() throws TaskException {
                        PartnerApp partnerApp = partnerAppRequest.get();
                        if (partnerApp.exists == TriState.MAYBE) {
                            return false;
                        } else if (!destroyed) {
                            setPartnerApp(partnerApp);
                        }
                        return true;
                    }
                });
            }
        }

        Alaska.getNotificationManager().cancelAll();
        // Notifications are all cancelled and this conversation becomes the active one; onPause
        // clears it.
        Alaska.getNotificationManager().setActiveConversation(conversationUri);

        AppLogger.logPerformance("close", "Conversation");

        // Starting the tracker before the reset task lets the reset refresh it at once.
        conversationDataHelper.start();
        resetTask.start();
        inputStateTask.start();

        CallManager callManager = CallManager.getInstance(this);

        // The secure flag follows call updates only while a call with the contact is in progress.
        if (callInProgress.get().booleanValue()) {
            callManager.addListener(screenshotListener);
        }

        dataStore.recallState.listeners.add(recallResultListener);

        // Screenshots trigger screenshotCallback until onPause unregisters it.
        ScreenshotDetector.register(screenshotCallback);

        // Request 31 granted: the lower panel opens in the same mode request 9 uses.
        if (isLoading) {
            inputPanel.setLowerPanel(EmoticonInputPanel.PanelMode.Glympse);
            isLoading = false;
        }

        // Finish a started action mode
        if (callInProgress.get().booleanValue() && actionMode != null) {
            actionMode.finish();
            actionMode = null;
        }
    }

    private static boolean isMediaPath(String filePath) {
        // Media means a video file or an image path.
        return VideoFileUtil.isVideoFile(filePath) || FileUtils.isImagePath(filePath);
    }

    /**
     * Compares canonical paths, so ".." segments and links resolve first. True for the data
     * directory itself and anything below it; an IOException also counts as private, so the path
     * is refused. E.g. data dir /d/app: /d/app/f/a.jpg is inside, /d/appx/a.jpg is not, thanks to
     * the separator.
     */
    private boolean isInPrivateStorage(String filePath) {
        try {
            String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
            String canonical = new File(filePath).getCanonicalPath();
            return canonical.equals(dataDir) || canonical.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            return true;
        }
    }

    /**
     * On gaining focus: starts read tracking, decides once the conversation has loaded between the
     * privacy tutorial, the outer circle tip and the keyboard, and scrolls to the message named by
     * the scrollToMessageId extra.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            messageAdapter.readTracker.start();
            TaskRunner.run(new Task2() {
                @Override
                public final boolean run() throws TaskException {
                    boolean done = true;
                    if (conversationSource != null) {
                        Conversation conversation = conversationSource.get();
                        Optional<Contact2> contactOpt = contactObservable.get();
                        boolean isContact = isContactObservable.get();
                        if (conversation != null) {
                            final boolean hasShownTutorial = preferences.getBoolean("has_shown_privacy_and_control_tutorial", false);
                            final boolean hasShownOuterCircleTip = preferences.getBoolean("has_shown_outer_circle_conversation_tip", false);
                            // A MAYBE conversation retries; a missing one ends the task.
                            if (conversation.exists == TriState.YES) {
                                // The full tutorial is for a one-to-one, writable chat whose
                                // contact is not a PIN contact, once, unless both context user and
                                // type are set.
                                if (!conversation.isMultiChat && !conversation.isReadOnly && !isContact && !hasShownTutorial
                                        && (TextUtils.isEmpty(contextUserUri) || TextUtils.isEmpty(contextContentType))) {
                                    // Show full tutorial
                                    showPrivacyTutorial();
                                } else if (!conversation.isMultiChat && !conversation.isReadOnly && isContact && !hasShownOuterCircleTip
                                           && (TextUtils.isEmpty(contextUserUri) || TextUtils.isEmpty(contextContentType))) {
                                    // Show tutorial about outer circle
                                    inputPanel.closeLowerPanel();
                                    // The outer circle tip is shown over the window's root view
                                    // for PIN contacts, once.
                                    View rootView = getWindow().getDecorView();
                                    suggestionPopup = new TechTipView(ConversationActivity.this, R.layout.view_tech_tip_outer_circle_conversation);
                                    suggestionPopup.setOnDismissListener(new TechTipDismissListener());
                                    suggestionPopup.showAt(rootView);
                                } else if (messageInput != null && !shouldSkipContact((Contact2) contactOpt.orNull())) {
                                    // Display the software keyboard; it is requested only when there is no timebomb on the conversation
                                    UiUtils.showSoftKeyboard(ConversationActivity.this, messageInput, conversation.timebomb == 0L);
                                }
                            } else if (conversation.exists == TriState.MAYBE) {
                                done = false;
                            }
                        }
                    }
                    return done;
                }
            });

            // Scroll the message list to the message with the initial ID
            String initId = getIntent().getStringExtra("scrollToMessageId");
            getIntent().removeExtra("scrollToMessageId");
            try {
                if (!TextUtils.isEmpty(initId)) {
                    // A linear scan compares adapter item ids; no match means no scroll. A
                    // non-numeric id is only logged.
                    long initIdLong = Long.parseLong(initId);
                    if (bubbleListView != null && messageAdapter != null) {
                        BaseMessageAdapter adapter = messageAdapter;
                        int pos = 0;
                        while (true) {
                            if (pos >= adapter.getItemCount()) {
                                pos = -1;
                                break;
                            }
                            if (adapter.getItemId(pos) == initIdLong) {
                                break;
                            }
                            pos++;
                        }
                        if (pos >= 0) {
                            bubbleListView.scrollToItem(pos);
                        }
                        return;
                    }
                }
            } catch (NumberFormatException e) {
                AppLogger.logWarning("Received non numerical initial message id");
            }
        }
    }

    /**
     * Whether the tip may be shown in this conversation.
     */
    private boolean shouldShowTip() {
        // onPreviewAction reads true as the group case, where the subject names the recipient.
        return !channelMode.get().booleanValue()
               && enabledFlag.get().booleanValue();
    }

    private void handlePendingRefresh() {
        // Only while editing: the editing UI is cleared and the pending state dropped.
        if (isEditing) {
            UiUtils.clearEditing();
            resetState();
        }
    }

    /**
     * Sends a message to the conversation
     * @param showAttachmentView true to show the attachment view after the message is sent
     */
    private void sendMessage(final boolean showAttachmentView) {
        boolean isAttachment = inputPanel.isAttachmentViewShown();

        // Use the value read the first time. The second time the text box will be empty and we'll end up storing the empty text as a draft.
        if (draftText == null || draftText.equals("")) {
            draftText = StringUtils.trimForSend(messageInput.getText().toString());
        }

        if (draftText.trim().isEmpty() && !isAttachment) {
            // Don't send new lines!
            return;
        }
        // E.g. 2500 characters with a file: the dialog offers to send the first 2000; with no
        // attachment and no timebomb the text goes as a large message.
        final boolean showTooLongDialog = draftText.length() > 2000;
        if (showTooLongDialog && (isAttachment || inputPanel.hasTimebombValue())) {
            final String longText = draftText;
            dialog = UiUtils.showConfirmDialog(this, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialogInterface, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        // The text is too long, so only its first 2000 characters are sent.
                        sendLongMessage(showAttachmentView, longText.substring(0, 2000));
                    }
                }
            });
        } else {
            sendMessage(showAttachmentView, showTooLongDialog, draftText);
        }
        // Cleared even while the dialog is open, since the dialog holds its own copy of the text.
        draftText = "";
    }
    public static final String REFERENCED_RECENT_UPDATE_TYPE =
            ChannelConstants.ChannelKind.MessageOptions.ContentType.ReferencedBbmRecentUpdate.toString();
    AnchoredPopup popupWindow;
    private TaskRunner loadMonitor;
    private SelectionHelper messageSelectionHelper;
    private Loader<Boolean> auxiliaryFlag;
    private android.support.v7.app.AlertDialog alertDialog;
    private TaskRunner refreshMonitor;
    private ConversationInputController inputController;
    /**
     * Runs mResetPingRunnable with 30000 ms; onPause stops it.
     */
    private RepeatingTask repeatingTask = new RepeatingTask(mResetPingRunnable, 30000L);
    private LifecycleHelper lifecycleHelper = new LifecycleHelper();
    private ConversationDialog conversationDialog;
    private AnchoredPopup activePopup;
    MessageHelper messageHelper;
    private final EmailTextAction emailTextAction = new EmailTextAction();
    /**
     * Set when the user goes to the location settings from the prompt.
     */
    private boolean awaitingLocationSettings = false;
    /**
     * The Dropbox pick waiting to be sent as a SharedUrl message.
     */
    com.dropbox.chooser.android.DbxChooser.Result pendingAttachment = null;

    /**
     * Sends one kind of message, chosen by the first matching case: large message, quote, pending
     * file (timed or not), Dropbox link, shared channel post, plain or context text (timed or
     * not), or partner app. Then it clears the input, the context fields, the preview and the
     * camera uri, and records the contact as last contacted.
     */
    private void sendMessage(boolean sendAsStarred, boolean forceLargeMessage, String textToSend) {
        boolean isPinMessage = contextContentId != null
                && "contextContentType_sharePost".equals(contextContentType);
        boolean isQuotedMessage = "contextContentType_quote".equals(contextContentType) && !isEditing && pendingJson != null;
        boolean isAppMessage = contextContentType != null && partnerAppContentType.equals(contextContentType);
        boolean isPendingFile = !TextUtils.isEmpty(pendingFilePath) && !isEditing;
        boolean isPendingAttachment = pendingAttachment != null && !isEditing;
        // Two priority values for the two request kinds; both follow the high priority toggle.
        ChannelConstants.ChannelKind.MessageOptions.Priority highPriority =
            inputPanel.getIsHighPriority() ? ChannelConstants.ChannelKind.MessageOptions.Priority.High :
                ChannelConstants.ChannelKind.MessageOptions.Priority.None;
        ChannelConstants.ChannelKind.MessageRequest.Priority highPriorityR =
            inputPanel.getIsHighPriority() ? ChannelConstants.ChannelKind.MessageRequest.Priority.High :
                ChannelConstants.ChannelKind.MessageRequest.Priority.None;

        if (forceLargeMessage) {
            // The text is stored as a large message first; the message goes out only when both ids
            // came back non-empty.
            LargeMessageTask.Listener createListener = new LargeMessageTask.Listener() {
                @Override
                public final void onLoaded(String largeMessageId, String blobId) {
                    // This task sends the larger message to the conversation
                    LargeMessageState state = new LargeMessageState(blobId);
                    if (!TextUtils.isEmpty(state.blobId) && !TextUtils.isEmpty(largeMessageId)) {
                        Alaska.getMainModel().send(DataStore.AppRequestFactory.
                                newMessage(largeMessageId, conversationUri,
                                        ChannelConstants.ChannelKind.MessageOptions.ContentType.LargeMessage)
                                .largeMessage(state));
                    }
                }
            };
            LargeMessageTask generator = new LargeMessageTask(this, textToSend, createListener);
            generator.execute();
        } else if (isQuotedMessage) {
            // Quoted message
            dataStore.send(DataStore.AppRequestFactory.newMessage(textToSend,
                    conversationUri, ChannelConstants.ChannelKind.MessageOptions.ContentType.Quote).withData(pendingJson)
                    .priority(highPriority));
            // The quote state is dropped once sent.
            resetState();
        } else if (isPendingFile && !isEditing) {
            // A timebomb sends the file as timed, and the camera's temporary file is deleted
            // afterwards.
            if (inputPanel.hasTimebombValue()) {
                String[] conversationUris = new String[] {conversationUri};
                // Handle the case where there is a pending timebomb file to send
                dataStore.sendTimedFile(textToSend, pendingFilePath,
                        com.google.common.collect.Lists.newArrayList(conversationUris),
                        inputPanel.getTimebombCount());
                if (cameraFileUri != null) {
                    FileUtils.deleteUri(this, cameraFileUri);
                }
            } else {
                // Handle the case where there is a pending file to send
                String[] conversationUris = new String[] {conversationUri};
                dataStore.sendFile(textToSend, pendingFilePath, com.google.common.collect.Lists.newArrayList(conversationUris), sendAsStarred);
            }
            pendingFilePath = null;
            resetState();
        } else if (isPendingAttachment && !isEditing) {
            // Text and link are joined by a newline: e.g. "look" and link L give "look\nL"; empty
            // text gives just L.
            String messageText = textToSend;
            if (!TextUtils.isEmpty(messageText)) {
                messageText += "\n";
            }
            messageText += pendingAttachment.getLink().toString();
            JSONArray thumbArray = ThumbnailUtil.buildThumbnailArray(pendingAttachment.getIcon(),
                pendingAttachment.getThumbnails());
            JSONObject attachmentObject = null;
            try {
                // The data holds size, url, name, thumbnails, an optional caption and a MIME type
                // guessed from the file name's extension; if the first chain fails, the data stays
                // null and is logged.
                attachmentObject = new JSONObject()
                        .put("size", pendingAttachment.getSize())
                        .put("url", pendingAttachment.getLink())
                        .put("filename", pendingAttachment.getName())
                        .put("thumbnails", thumbArray);
                if (!TextUtils.isEmpty(textToSend)) {
                    attachmentObject.put("caption", textToSend);
                }
                // Detect content type
                String contentType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(pendingAttachment.getName()));
                if (!TextUtils.isEmpty(contentType)) {
                    attachmentObject.put("contentType", contentType);
                }
            } catch (JSONException e) {
                Logger.logException(e);
            }
            dataStore.send(DataStore.AppRequestFactory.newMessage(messageText,
                    conversationUri, ChannelConstants.ChannelKind.MessageOptions.ContentType.SharedUrl).withData(attachmentObject)
                    .priority(highPriority));
            resetState();
        } else if (isPinMessage) {
            if (contextContentType.equals("contextContentType_sharePost")) {
                final ChannelConstants.ChannelKind.MessageOptions.Priority sticky = highPriority;
                final String typedText = textToSend;
                final String postId = contextContentId;
                // The post and its channel load in a retrying task; a MAYBE post or channel waits,
                // and a missing one ends without sending but still resets the state.
                TaskRunner.run(new Task() {
                    @Override
                    public final boolean run() throws TaskException {
                        ChannelPost post = dataStore.getChannelPost(postId);
                        boolean posted;
                        if (post.exists == TriState.MAYBE) {
                            posted = false;
                        } else {
                            if (post.exists == TriState.YES) {
                                Channel channel = dataStore.getChannel(post.channelUri);
                                if (channel.exists == TriState.MAYBE) {
                                    return false;
                                }
                                if (channel.exists == TriState.YES) {
                                    // This reads the text taken when send was pressed, not the
                                    // input field as it stands when the task runs.
                                    String messageText = typedText.trim();

                                    // Check if we are a Pin Message, and if so, pass the content in a shared post structure.
                                    JSONObject jsonObj = ChannelUtils.createSharedPostJson(post, channel, messageText);
                                    if (jsonObj != null) {
                                        String uri;
                                        // Target: this conversation for chats with the enabled
                                        // flag set or PIN contacts, else the context user; an
                                        // empty target is only logged.
                                        if (enabledFlag.get()
                                                || isContactObservable.get()) {
                                            if (!TextUtils.isEmpty(conversationUri)) {
                                                uri = conversationUri;
                                            } else {
                                                Logger.warn("Unexpected empty mConversationUri " + enabledFlag.get()
                                                        + "" + isContactObservable.get(), new Object[0]);
                                                uri = null;
                                            }
                                        } else {
                                            if (!TextUtils.isEmpty(contextUserUri)) {
                                                uri = contextUserUri;
                                            } else {
                                                Logger.warn("Unexpected empty mContextUserUri " + enabledFlag.get()
                                                        + "" + isContactObservable.get(), new Object[0]);
                                                uri = null;
                                            }
                                        }

                                        if (!TextUtils.isEmpty(uri)) {
                                            // Body: the text or a default line, the channel name
                                            // and url, a blank line, an optional title and the
                                            // post url.
                                            StringBuilder msg = new StringBuilder();
                                            msg.append(StringUtils.isBlank(messageText)
                                                    ? getString(com.zennonix.app.R.string.shared_channel_post_default_text)
                                                    : messageText)
                                                .append('\n');
                                            msg.append(channel.name).append(" ").append(channel.url).append("\n\n");
                                            if (!StringUtils.isBlank(post.title)) {
                                                msg.append(post.title).append('\n');
                                            }
                                            msg.append(post.url);

                                            dataStore.send(DataStore.AppRequestFactory.newMessage(msg.toString(),
                                                    uri, ChannelConstants.ChannelKind.MessageOptions.ContentType.SharedChannelPost)
                                                    .withData(jsonObj).priority(sticky));
                                        }
                                    }
                                }
                            }
                            resetState();
                            posted = true;
                        }

                        return posted;
                    }
                });
            }
        } else if (!TextUtils.isEmpty(textToSend) && !isAppMessage) {
            // Context text goes to the context user with the context id; otherwise a timebomb
            // sends timed text, else plain text.
            if (!TextUtils.isEmpty(contextContentId) && !isEditing) {
                dataStore.send(DataStore.AppRequestFactory.newMessage(textToSend,
                        contextUserUri, ChannelConstants.ChannelKind.MessageOptions.ContentType.parse(contextContentType))
                        .contextId(contextContentId)
                        .priority(highPriority)
                );
            } else if (inputPanel.hasTimebombValue()) {
                dataStore.sendTimedText(textToSend, conversationUri, inputPanel.getTimebombCount(), highPriorityR);
            } else {
                dataStore.send(DataStore.AppRequestFactory.newTextRequest(textToSend,
                        com.google.common.collect.Lists.newArrayList(new String[] {conversationUri}))
                        .priority(highPriorityR));
            }
        } else if (isAppMessage && !isEditing) {
            // An empty receiverUri falls back to the one-to-one contact; the app extras and
            // message are dropped after sending.
            String appId = appExtras.get("appId");
            String appMessage = appExtras.get("appMessage");
            String appContext = appExtras.get("appContext");
            String receiverUri = appExtras.get("receiverUri");
            String incomingClickable = appExtras.get("incomingClickable");
            String outgoingClickable = appExtras.get("outgoingClickable");

            String targetUri = TextUtils.isEmpty(receiverUri) && contactObservable.get().isPresent()
                    ? contactObservable.get().get().uri : receiverUri;

            PartnerAppUtil.sendAppMessage(dataStore, appId, appMessage, appContext, textToSend, targetUri,
                    PartnerAppUtil.buildServerCode(this, appExtras), incomingClickable, outgoingClickable, highPriority);
            appExtras = null;
            appMessageText = null;
        }

        // Runs after every case, the dialog-free paths included.
        messageInput.setText("");
        if (inputController != null) {
            inputController.reset();
        }

        // Clear the context content reference
        if (!TextUtils.isEmpty(contextContentId)) {
            contextContentId = "";
        }

        if (!TextUtils.isEmpty(contextContentType)) {
            contextContentType = "";
            // attachmentTask is stopped only when a context user was set.
            if (!TextUtils.isEmpty(contextUserUri)) {
                attachmentTask.stop();
            }
        }
        showAttachmentPreview(false);
        inputPanel.resetAfterSend();
        cameraFileUri = null;

        // With contacts permission the contact's provider id is looked up once and its
        // last-contacted time updated.
        if (PermissionUtils.hasContactsAccess(this) && contactObservable.get().isPresent()) {
            if (contactId <= 0L) {
                contactId = ContactsUtil.getContactsProviderId(this, contactObservable.get().get());
            }
            if (contactId > 0L) {
                ContactsUtil.updateLastContactedTime(this, contactId);
            }
        }
    }

    /**
     * Copies a recording to the external storage root under its suggested name or its own name.
     * Names whose canonical path leaves the root are refused with IOException and the failure
     * toast; the copy is made world readable, and a failure to do so is only logged.
     */
    @SuppressLint("SetWorldReadable")
    private void saveVoiceNote(Appointment appointment) {

        File source = new File(appointment.path);
        if (source.exists()) {
            String filename;
            if (appointment.suggestedFilename.isEmpty()) {
                filename = source.getName();
            } else {
                filename = appointment.suggestedFilename;
            }

            File sink = new File(Environment.getExternalStorageDirectory().getPath() + File.separator + filename);

            try {
                String basePath = new File(Environment.getExternalStorageDirectory().getPath()).getCanonicalPath();
                if (!sink.getCanonicalPath().startsWith(basePath + File.separator)) {
                    throw new IOException("invalid file name: " + filename);
                }
                InputStream in = new FileInputStream(source);
                try {
                    OutputStream out = new FileOutputStream(sink);
                    try {
                        // Transfer bytes from in to out
                        byte[] buf = new byte[2048];
                        int len;
                        // Copies in 2048-byte chunks until read returns 0 or less.
                        while ((len = in.read(buf)) > 0) {
                            out.write(buf, 0, len);
                        }
                        out.flush();
                    } finally {
                        out.close();
                    }
                } finally {
                    in.close();
                }
                if (!sink.setReadable(true, false)) {
                    Logger.warn("unable to set file readable: " + sink, new Object[0]);
                }

                UiUtils.showToast(this, getString(com.zennonix.app.R.string.conversation_successfully_saved_voice_note));
            } catch (Exception e) {
                UiUtils.showToast(this, getString(com.zennonix.app.R.string.conversation_unable_to_save_voice_note));
                Logger.logException(e);
            }
        }
    }

    /**
     * While an ephemeral message is pressed or viewed, an up or cancel ends the viewing; while
     * viewing, every touch is consumed and never reaches the views.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        messageAdapter.getEphemeralPressed().get();
        if ((messageAdapter.getEphemeralPressed().get() || messageAdapter.getEphemeralViewing().get())
                && (ev.getAction() == MotionEvent.ACTION_CANCEL || ev.getAction() == MotionEvent.ACTION_UP)) {
            Logger.debug("Ephemeral message released", ConversationActivity.class);
            messageAdapter.getEphemeralPressed().set(Boolean.valueOf(false));
            messageAdapter.getEphemeralViewing().set(Boolean.valueOf(false));
            EphemeralViewActivity.stop(this);
        }
        if (messageAdapter.getEphemeralViewing().get().booleanValue()) {
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Needs storage write (request 28); the picker returns as request code 6 with a path, and
     * video is allowed only when canAttachVideo holds.
     */
    private void openFilePicker() {
        String permission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (PermissionUtils.checkOrRequestPermission(this, permission, 28, com.zennonix.app.R.string.rationale_write_external_storage)) {
            Intent intent = new Intent(this, FilePickerActivity.class);
            intent.putExtra("extra_save_mode", false);
            intent.putExtra("extra_conversation_uri", conversationUri);
            intent.putExtra("extra_allow_video", canAttachVideo());
            startActivityForResult(intent, 6);
        }
    }

    /**
     * Gallery returns as request code 5; permission request 27 runs this again on a grant.
     */
    private boolean canAttach() {
        boolean showGallery;
        String permission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (PermissionUtils.checkOrRequestPermission(this, permission, 27, com.zennonix.app.R.string.rationale_write_external_storage)
                && isWithinShareParticipantLimit()) {
            boolean pendingPermission = this.isPendingPermission;
            Intent intent = GalleryActivity.createIntent(this, new GalleryActivity.IntentOptions(canAttachVideo(), pendingPermission));
            startActivityForResult(intent, 5);
            showGallery = true;
        } else {
            showGallery = false;
        }
        return showGallery;
    }

    private boolean canAttachVideo() {
        // Video needs the sharing policy enabled and no timebomb.
        return assetSharingProvider.get().isEnabled() && !inputPanel.hasTimebombValue();
    }

    /**
     * Needs fine location (request 21, run again on a grant). With location off, a prompt is
     * posted, and its button marks that the user went to the settings.
     */
    final void requestLocation() {
        String permission = android.Manifest.permission.ACCESS_FINE_LOCATION;
        if (PermissionUtils.checkOrRequestPermission(this, permission, 21, com.zennonix.app.R.string.rationale_access_location)) {
            if (LocationUtil.isLocationEnabled(this)) {
                prepareLocation();
            } else {
                mainHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        LocationUtil.showLocationPrompt(ConversationActivity.this, new View.OnClickListener() {
                            @Override
                            public final void onClick(View v) {
                                ConversationActivity.this.awaitingLocationSettings = true;
                            }
                        });
                    }
                });
            }
        }
    }

    /**
     * The client disconnects and its listeners are removed before the base class stops.
     */
    @Override
    public void onStop() {
        googleApiClient.disconnect();
        googleApiClient.unregisterConnectionCallbacks(this.connectionCallbacks);
        googleApiClient.unregisterConnectionFailedListener(this.connectionFailedListener);
        super.onStop();
    }

    /**
     * Listeners are registered before connecting, so the first callback finds them.
     */
    @Override
    public void onStart() {
        super.onStart();
        googleApiClient.registerConnectionCallbacks(this.connectionCallbacks);
        googleApiClient.registerConnectionFailedListener(this.connectionFailedListener);
        googleApiClient.connect();
    }

    /**
     * Uses the fused last location when the client is connected, else LocationManager's last known
     * location for the best provider, and that only with fine location permission. With nothing
     * cached it shows a progress dialog and asks LocationUtil for a fix within the configured
     * timeout.
     */
    private void prepareLocation() {
        Logger.trace("ConversationActivity.prepareLocation:");

        Location lastKnown;
        if (googleApiClient.isConnected()) {
            lastKnown = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
        } else {
            // try to get last known location, but do not request new location
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            String providerName = locationManager.getBestProvider(new Criteria(), false);
            if (PermissionUtils.hasPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                lastKnown = locationManager.getLastKnownLocation(providerName);
            } else {
                lastKnown = null;
            }
        }
        // No last known location, request a new one
        if (lastKnown != null) {
            onLocationReceived(lastKnown);
        } else {
            final ProgressDialog progressDialog = new ProgressDialog(this, 2);
            LocationUtil.LocationCallback locationListener = new LocationUtil.LocationCallback() {

                @Override
                public final void onLocationFailed() {
                    progressDialog.dismiss();
                    UiUtils.showToast(ConversationActivity.this.getApplicationContext(),
                        ConversationActivity.this.getString(com.zennonix.app.R.string.location_service_failed));
                }

                @Override
                public final void onLocationFound(Location location) {
                    ConversationActivity.this.onLocationReceived(location);
                    progressDialog.dismiss();
                }
            };
            progressDialog.setMessage(getString(com.zennonix.app.R.string.location_service_acquiring));
            progressDialog.show();
            locationListener.request(getApplicationContext(), getResources().getInteger(com.zennonix.app.R.integer.quick_action_location_timeout));
        }
    }

    private void onLocationReceived(Location location) {
        // A null location is ignored; otherwise it is geocoded and sent.
        if (location != null) {
            new ReverseGeocodeTask(getApplicationContext()).execute(new Location[]{location});
        }
    }

    /**
     * Undoes onResume: stops monitors and tasks, removes listeners, saves the draft with its
     * timebomb count, clears the active conversation and the ping reset, and dismisses any popup.
     */
    @Override
    public void onPause() {
        messageAdapter.pause();
        if (refreshMonitor != null && refreshMonitor.active) {
            refreshMonitor.stop();
        }
        if (loadMonitor != null && loadMonitor.active) {
            loadMonitor.stop();
        }
        // The conversation is marked as in the background while paused.
        dataStore.conversationState.setInBackground(conversationUri, true);
        if (dataChangeListener != null) {
            dataStore.messaging.listeners.remove(dataChangeListener);
        }
        dataStore.messaging.listeners.remove(recallResultListener);
        repeatingTask.stop();
        CallManager.getInstance(this).removeListener(screenshotListener);
        ForegroundTracker.getInstance().setActive(false);
        panelRefreshTask.stop();
        inviteUpdateTask.stop();
        headerUpdateTask.stop();
        updateTask.stop();
        emailTextAction.stop();
        // The draft is saved on every pause, empty text included, with the timebomb count.
        String draft = StringUtils.prepareLegacyText(messageInput.getText().toString());
        Alaska.getMainModel().saveDraft(conversationUri, draft, inputPanel.getTimebombCount());
        inputController.pause();
        super.onPause();
        mainHandler.removeCallbacks(pingResetRunnable);
        ScreenshotDetector.unregister(screenshotCallback);
        Alaska.getNotificationManager().setActiveConversation(null);
        resetTask.stop();
        inputStateTask.stop();
        lifecycleHelper.pause();
        inputMonitor.stop();
        if (channelsToolbar != null) {
            channelsToolbar.observer.stop();
        }
        if (activePopup != null) {
            activePopup.dismiss();
            activePopup = null;
        }
    }

    /**
     * A different non-empty conversation uri starts a new screen with the new intent and finishes
     * this one; the same or a missing uri just replaces the intent, which onResume reads next.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent.hasExtra("conversation_uri")) {
            String newConversationUri = intent.getStringExtra("conversation_uri");
            if (!TextUtils.isEmpty(newConversationUri) && !newConversationUri.equals(conversationUri)) {
                Logger.info("Restarting activity since new intent received with new conversation uri",
                        ConversationActivity.class, new Object[0]);
                intent.putExtra("conversation_uri", newConversationUri);
                startActivity(intent);
                finish();
                return;
            }
        }
        setIntent(intent);
    }

    /**
     * Returns right after clearing the window flag when onCreate ended early. Otherwise it saves
     * the zoom factor, detaches listeners, releases the list, adapter and input panel, disposes
     * the Loaders and stops the tasks, closes the header and any ephemeral view, and clears the
     * image loader's memory cache.
     */
    @Override
    public void onDestroy() {
        Logger.trace("onDestroy", ConversationActivity.class);
        super.onDestroy();
        // FLAG_KEEP_SCREEN_ON is cleared so the screen may turn off again.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (conversationSource == null) {
            return;
        }
        layoutManager.removeAllViews();
        this.layoutManager = null;
        SharedPreferences.Editor editor = Alaska.getPreferences().edit();
        // The zoom factor is saved before the list is released.
        editor.putFloat("conversation_zoom_factor", (Float) bubbleListView.getScaleFactor().get());
        editor.apply();
        bubbleListView.setOnTouchListener(null);
        bubbleListView.setOnScrollListener(null);
        bubbleListView.setOnLongClickListener(null);
        bubbleListView.removeAllViews();
        bubbleListView = null;
        messageAdapter.setImageRecycler(null);
        messageAdapter.release();
        messageAdapter = null;
        if (this.messageSelectionHelper != null) {
            this.messageSelectionHelper.release();
            this.messageSelectionHelper = null;
        }
        messageInput.addTextChangedListener(null);
        messageInput.setOnKeyListener(null);
        messageInput = null;
        inputPanel.setStickerPickerListener(null);
        inputPanel.setOnCartClickedListener(null);
        inputPanel.setLowerPanelVisibilityListener(null);
        inputPanel.release();
        inputPanel.removeAllViews();
        inputPanel = null;
        if (alertDialog != null) {
            this.alertDialog.dismiss();
            this.alertDialog = null;
        }
        // Loaders are disposed and tasks stopped after the views, so none of them runs again for
        // this screen.
        assetSharingProvider.dispose();
        auxiliaryFlag.dispose();
        conversationSource.dispose();
        inviteUpdateTask.stop();
        panelRefreshTask.stop();
        headerUpdateTask.stop();
        updateTask.stop();
        enabledFlag.dispose();
        channelMode.dispose();
        resetTask.stop();
        actionTask.stop();
        allMessagesRecallable.dispose();
        callsEnabled.dispose();
        contactObservable.dispose();
        isContactObservable.dispose();
        pendingUserIdsObservable.dispose();
        conversationObservable.dispose();
        currentUserContact.dispose();
        isFavoriteObservable.dispose();
        callInProgress.dispose();
        currentUserContact.dispose();
        selectContactTask.stop();
        // The header is dismissed and headerContent set back to absent.
        if (headerContent.get().isPresent()) {
            headerContent.get().get().dismiss();
            headerContent.set(Optional.<BaseView>absent());
        }
        if (UiUtils.isEphemeralActive()) {
            EphemeralViewActivity.stop(this);
        }
        emoticonLayout.setEmoticonInputPanel(null);
        emoticonLayout.setOnRootTouchListener(null);
        emoticonLayout = null;
        Glide.get(this).clearMemory();
    }

    AttachmentView attachmentPanel;

    private boolean channelServiceMode = false;

    FileTransfer activeTransfer = null;

    /**
     * Copies a picture for a service channel to storage/myUserId_ChatBotImages_name and sends it
     * through ChannelPictureTask. E.g. /x/a.jpg for user u1 gives storage/u1_ChatBotImages_a.jpg.
     * Empty paths are logged and ignored.
     */
    private void sendChannelServicePicture(String picturePath) {
        if (TextUtils.isEmpty(picturePath)) {
            AppLogger.logError("empty picturePath in sendChannelServicePicture");
            return;
        }
        final String storagePath = StorageUtil.getStorageDirectory(this);
        final String localPath = storagePath + File.separator
                + Alaska.getMainModel().getMyUserId() + "_ChatBotImages_"
                + picturePath.substring(picturePath.lastIndexOf(File.separator) + 1);
        new ChannelPictureTask().execute(picturePath, localPath, conversationUri);
    }

    /**
     * Only RESULT_OK is handled. Each request code matches a launch site: 1 invite picker, 2
     * contact to share, 3 avatar crop, 4 file transfer path, 5 gallery, 6 file picker, 7 and 12
     * camera, 8 Dropbox, 9 location viewer, 10 sticker store, 13 media preview.
     */
    @Override
    public void onActivityResult(final int requestCode, int resultCode, final Intent data) {
        AppLogger.logDebug("TPA: onActivityResult: " + resultCode + " req: " + requestCode + " data: " + data);
        super.onActivityResult(requestCode, resultCode, data);

        AppLogger.logLifecycle("onActivityResult", ConversationActivity.class);

        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 1: {
                    final ArrayList<String> contactURIs = data.getStringArrayListExtra("com.welbetia.selectedcontactsuris");
                    final ArrayList<String> contactPINs = data.getStringArrayListExtra("com.welbetia.selectedcontactspins");

                    // Pins and uris both count: e.g. 2 uris and 1 pin give 3.
                    final int selectionCount = (contactPINs == null ? 0 : contactPINs.size()) + (contactURIs == null ? 0 : contactURIs.size());
                    if (selectionCount > 0) {
                        List<JSONObject> items = JsonConverter.toJsonList(contactPINs, contactURIs);
                        ChannelConstants.ChannelKind.Request request =
                                DataStore.AppRequestFactory.newInviteRequest(conversationUri, items);
                        dataStore.send(request);
                        int participantCount;
                        try {
                            if (enabledFlag.get().booleanValue()) {
                                participantCount = conversationSource.get().participants.size();
                            } else {
                                participantCount = 1;
                            }
                        } catch (TaskException e) {
                            participantCount = 1;
                        }
                        // The new size is the current count, or 1 in a chat without the enabled
                        // flag, plus those invited; e.g. a group of 4 plus 3 gives 7.
                        Alaska.getEventTracker().onParticipantsAdded(conversationUri, participantCount + selectionCount);
                    }
                    break;
                }
                case 2: {
                    // A result without either selection extra is ignored.
                    if (data != null
                            && !data.hasExtra("com.welbetia.selectedcontactsuris")
                            && !data.hasExtra("com.welbetia.selectedcontactspins")) {
                        break;
                    }
                    if (data == null) {
                        AppLogger.logWarning("result intent is null");
                    } else {
                        final ArrayList<String> contactURIs = data.getStringArrayListExtra("com.welbetia.selectedcontactsuris");
                        final ArrayList<String> contactPINs = data.getStringArrayListExtra("com.welbetia.selectedcontactspins");

                        final int selectionCount = (contactURIs == null ? 0 : contactURIs.size()) + (contactPINs == null ? 0 : contactPINs.size());
                        if (selectionCount == 0) {
                            AppLogger.logInfo("no user selected");
                        } else if (contactURIs != null && !contactURIs.isEmpty()) {
                            final String uri = contactURIs.get(0);
                            actionTask.contact = Alaska.getMainModel().getContact(uri);
                            actionTask.conversation = null;
                            actionTask.isVideo = false;
                            actionTask.start();
                        } else if (contactPINs != null && !contactPINs.isEmpty()) {
                            final String pin = contactPINs.get(0);
                            actionTask.contact = null;
                            actionTask.conversation = MessageFormatter.findPykContactByPin(pin);
                            actionTask.isVideo = false;
                            actionTask.start();
                        }
                    }
                    handlePendingRefresh();
                    resetState();
                    inputPanel.closeLowerPanel();
                    break;
                }
                case 3: {
                    Bundle extras = data.getExtras();
                    if (extras != null) {
                        // The crop returns a bitmap under "data", which becomes the avatar.
                        AvatarSetter.setAvatar(this, (Bitmap) extras.getParcelable("data"));
                    }
                    break;
                }
                case 4: {
                    String fileTransfertPath = data.getStringExtra("extra_selected_file_path");
                    // The transfer id comes from the active transfer when set, else from the
                    // result.
                    String transferId = activeTransfer == null
                            ? data.getStringExtra("extra_active_file_transfert_id")
                            : activeTransfer.transferId;
                    dataStore.send(DataStore.AppRequestFactory.createFileTransferRequest(transferId, fileTransfertPath));
                    break;
                }
                case 5: {
                    if (data == null) {
                        AppLogger.logWarning("No image data or video data, intent was null)");
                        break;
                    }
                    final String[] all_path = data.getStringArrayExtra("all_path");
                    MediaPreviewActivity.PreviewParams.PreviewParamsBuilder builder =
                            new MediaPreviewActivity.PreviewParams.PreviewParamsBuilder();
                    builder.paths = all_path;
                    builder.isRecorded = false;
                    builder.deleteOriginal = false;
                    builder.fromFilePicker = false;
                    onPreviewAction(builder);
                    break;
                }
                case 6: {
                    final String fileTransfertPathCamera = data.getStringExtra("extra_selected_file_path");
                    if (!TextUtils.isEmpty(fileTransfertPathCamera)) {
                        // Media opens the preview; other files attach for sending.
                        if (isMediaPath(fileTransfertPathCamera)) {
                            MediaPreviewActivity.PreviewParams.PreviewParamsBuilder previewBuilder =
                                    new MediaPreviewActivity.PreviewParams.PreviewParamsBuilder();
                            previewBuilder.paths = new String[]{fileTransfertPathCamera};
                            previewBuilder.isRecorded = false;
                            previewBuilder.deleteOriginal = false;
                            previewBuilder.fromFilePicker = true;
                            onPreviewAction(previewBuilder);
                            break;
                        }
                        handlePendingRefresh();
                        inputPanel.closeLowerPanel();
                        attachFileTransfer(fileTransfertPathCamera);
                    }
                    break;
                }
                case 7:
                case 12:
                    // Without storage permission it is requested (request 23) and the capture is
                    // dropped.
                    if (!PermissionUtils.hasPermission(ConversationActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        PermissionUtils.checkOrRequestPermission(
                                ConversationActivity.this,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                23,
                                R.string.rationale_write_external_storage_denied);
                        break;
                    }
                    // The capture's path goes to the preview marked as recorded; a missing uri is
                    // logged with the request kind.
                    if (cameraFileUri != null) {
                        MediaPreviewActivity.PreviewParams.PreviewParamsBuilder previewBuilder =
                                new MediaPreviewActivity.PreviewParams.PreviewParamsBuilder();
                        previewBuilder.paths = new String[] {cameraFileUri.getPath()};
                        previewBuilder.isRecorded = true;
                        previewBuilder.deleteOriginal = false;
                        previewBuilder.fromFilePicker = false;
                        onPreviewAction(previewBuilder);
                        break;
                    }
                    AppLogger.logError("AssetSharing" + (requestCode == 7 ? " selectedPhotoUri " : " selectedVideoUri ")
                                 +  StringUtils.describeUri(cameraFileUri));
                    break;
                case 8: {
                    // Replaces any attachment: clears file paths, stores the pick and shows its
                    // name, size and the thumbnail closest to the attachment size.
                    final com.dropbox.chooser.android.DbxChooser.Result attachment = new com.dropbox.chooser.android.DbxChooser.Result(data);
                    handlePendingRefresh();
                    inputPanel.closeLowerPanel();
                    if (attachmentPanel != null) {
                        // prevent multiple attachments
                        inputPanel.hideAttachmentView();
                    }
                    resetState();
                    attachmentPanel = new AttachmentView(this);

                    attachmentPanel.setCancelButtonOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View view) {
                            clearAttachment();
                        }
                    });

                    pendingFilePath = null;
                    attachmentPath = null;

                    pendingAttachment = attachment;
                    attachmentPanel.setPrimaryText(attachment.getName());
                    attachmentPanel.setSecondaryText(FileUtils.formatFileSize(ConversationActivity.this, attachment.getSize()));
                    JSONArray json = ThumbnailUtil.buildThumbnailArray(pendingAttachment.getIcon(), pendingAttachment.getThumbnails());
                    final int thumbSize = getResources().getDimensionPixelSize(R.dimen.attachment_thumbnail_size);

                    ImageLoader imageLoader = adFragment.adView;
                    imageLoader.setPlaceholder(R.drawable.filetype_generic);
                    imageLoader.loadImage(ThumbnailUtil.selectThumbnail(json, thumbSize, thumbSize), attachmentPanel.getThumbnail());

                    showAttachmentPreview(true);
                    break;
                }
                case 9:
                    // When coming back after creating a quick share experience, open the quick share UI
                    if (data.getBooleanExtra("OPEN_QUICK_SHARE_COMPONENT", false)) {
                        inputPanel.setLowerPanel(EmoticonInputPanel.PanelMode.Glympse);
                    }
                    break;
                case 10: {
                    // The purchased pack is searched for in the picker.
                    String selectedStickerId = data.getStringExtra("purchasedStickerPackId");
                    inputPanel.searchEmoticons(selectedStickerId);
                    break;
                }
                case 13:
                    // The preview's result is sent by handleIntent.
                    handleIntent(data);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Sends a video from the preview. Paths that are not videos are refused with a toast. With
     * asset sharing on, the video and its extracted thumbnail get share paths and go out as a
     * Video message with caption, position and extension; otherwise the file attaches and
     * sendMessage sends it with the caption as draft text.
     */
    private void sendMediaFile(final String srcFilePath, final int position, String caption, final boolean keepOriginal) {
        caption = caption != null ? caption.trim() : "";

        // a path that is not a supported video is rejected with a toast
        if (srcFilePath != null && !VideoFileUtil.isVideoFile(srcFilePath)) {
            showToast(getString(com.zennonix.app.R.string.compression_invalid_video_toast));
            return;
        }

        if (!TextUtils.isEmpty(srcFilePath)) {
            inputPanel.closeLowerPanel();
            if (assetSharingProvider != null && assetSharingProvider.get().isEnabled()) {
                if (VideoFileUtil.isVideoFile(srcFilePath)) { // only sending a video message is allowed now
                    final String thumbnailPath = MediaRetrieverHelper.extractThumbnail(srcFilePath);
                    try {
                        final String encryptedThumbnailPath = FileUtils2.buildSharePath(FileUtils.toFile(thumbnailPath), FileUtils2.Target.ASSET);
                        final String encryptedVideoPath = FileUtils2.buildSharePath(FileUtils.toFile(srcFilePath), FileUtils2.Target.ASSET);

                        final ShareBuilder shareBuilder = new ShareBuilder()
                                .withCaption(caption)
                                .withVideoPath(encryptedVideoPath)
                                .withThumbnailPath(encryptedThumbnailPath)
                                .withPosition(position);
                        // The extension after the last dot, e.g. clip.mp4 gives mp4.
                        final String extension = srcFilePath.substring(srcFilePath.lastIndexOf('.') + 1);
                        shareBuilder.fields.put("extension", extension);
                        final JSONObject video = shareBuilder.build();

                        dataStore.send(
                                DataStore.AppRequestFactory.newMessageRequest(
                                        StringUtils.prepareLegacyText(getString(R.string.conversation_video_sharing_legacytext)),
                                        conversationUri, ChannelConstants.ChannelKind.Message.Type.Video)
                                        .withPayload(video));
                    } catch (JSONException e) {
                            e.printStackTrace();
                    }
                }
            } else {
                handlePendingRefresh();
                attachFileTransfer(srcFilePath);
                // sendMessage reads the caption from draftText, since it keeps a non-empty value.
                draftText = caption;
                sendMessage(keepOriginal);
            }
            // Sharing is tracked with the media position.
            Alaska.getEventTracker().onMediaShared(position);
        }
    }

    /**
     * First hands the result to a one-shot listener, then resumes the action that asked, by
     * request code; denials show the rationale dialog. Empty arrays are logged and ignored.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, String[] permissions, int[] grantResults) {
        AppLogger.logDebug("ConversationActivity.onRequestPermissionsResult: requestCode=" + requestCode + " " + PermissionUtils.describe(permissions, grantResults));
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (permissions.length == 0 && grantResults.length == 0) {
            AppLogger.logWarning("empty permissions and/or grantResults");
            return;
        }

        PermissionListener listener = listenerRef.get();
        if (listener != null) {
            AppLogger.logDebug("ConversationActivity.onRequestPermissionsResult: passing to temp listener " + listener);
            // The listener is cleared before it is called, so it gets one result.
            listenerRef = new WeakReference<>(null);
            listener.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        switch (requestCode) {
            case 19:
            case 30: {
                // Voice notes asked for audio (19) or storage (30); a grant opens the voice panel.
                if (PermissionUtils.allGranted(grantResults)) {
                    // permission was granted
                    inputPanel.setLowerPanel(EmoticonInputPanel.PanelMode.VoiceNote);
                } else if (requestCode == 19) {
                    PermissionUtils.showDeniedDialog(this, Manifest.permission.RECORD_AUDIO, R.string.rationale_record_audio_denied);
                } else {
                    PermissionUtils.showDeniedDialog(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, R.string.rationale_write_external_storage_denied);
                }
            }
            break;
            case 20: {
                if (PermissionUtils.allGranted(grantResults)) {
                    // permission was granted
                    startVoiceCall(false);
                } else {
                    PermissionUtils.showDeniedDialog(this, Manifest.permission.RECORD_AUDIO, R.string.rationale_record_audio_denied);
                }
                break;
            }
            case 24: {
                if (PermissionUtils.allGranted(grantResults)) {
                    // permission was granted
                    startVoiceCall(true);
                } else {
                    PermissionUtils.showDeniedDialog(this, Manifest.permission.CAMERA, R.string.rationale_camera_denied);
                }
                break;
            }

            case 27: {
                if (PermissionUtils.allGranted(grantResults)) {
                    if (isWithinShareParticipantLimit()) {
                        canAttach();
                    }
                } else {
                    PermissionUtils.showDeniedDialog(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, R.string.rationale_write_external_storage_denied);
                }

                break;
            }

            case 28: {
                if (PermissionUtils.allGranted(grantResults)) {
                    if (isWithinShareParticipantLimit()) {
                        openFilePicker();
                    }
                } else {
                    PermissionUtils.showDeniedDialog(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, R.string.rationale_write_external_storage_denied);
                }

                break;
            }
            case 21: {
                if (PermissionUtils.allGranted(grantResults)) {
                    // permission was granted
                    requestLocation();
                } else {
                    PermissionUtils.showDeniedDialog(this, Manifest.permission.ACCESS_FINE_LOCATION, R.string.rationale_access_location_denied);
                }
                break;

            }
            case 23:
            case 29: {
                // Capture asked for camera (23) or storage (29); a grant starts the photo capture
                // as request code 7.
                if (PermissionUtils.allGranted(grantResults)) {
                    // permission was granted
                    cameraFileUri = UiUtils.capturePhoto(this, 7);
                } else {
                    if (requestCode == 23) {
                        PermissionUtils.showDeniedDialog(this, Manifest.permission.CAMERA, R.string.rationale_camera_denied);
                    } else {
                        PermissionUtils.showDeniedDialog(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, R.string.rationale_write_external_storage_denied);
                    }
                }
                break;
            }
            case 36: {
                if (!PermissionUtils.allGranted(grantResults)) {
                    PermissionUtils.showDeniedDialog(this, Manifest.permission.SEND_SMS, R.string.rationale_sms_invite_denied);
                }
                break;
            }
            case 31:
                // Request 31 records the outcome in isLoading for the next resume.
                isLoading = PermissionUtils.allGranted(grantResults);

                if (!isLoading) {
                    PermissionUtils.showDeniedDialog(this, Manifest.permission.ACCESS_FINE_LOCATION, R.string.rationale_access_location_denied);
                }
                break;
        }
    }

    /**
     * Opens the media preview (request code 13) with the typed text moved out of the input as a
     * caption, plus the recipient name and the chat type; an empty path list is logged and
     * ignored.
     */
    private void onPreviewAction(MediaPreviewActivity.PreviewParams.PreviewParamsBuilder builder) {
        // the preview is only opened when there is at least one path to show
        boolean pathValid = builder.paths != null && builder.paths.length > 0;
        if (pathValid) {
            inputPanel.closeLowerPanel();

            String typedMessage = messageInput.getText().toString();
            typedMessage = StringUtils.trimForSend(typedMessage);
            if(!TextUtils.isEmpty(typedMessage)) {
                messageInput.setText("");
            }

            builder.allowVideo = canAttachVideo();
            builder.enteredText = typedMessage;
            builder.conversationId = conversationUri;

            String recipientName;
            // Groups use the subject or a default header; one-to-one chats use the contact's name,
            // or empty.
            if (shouldShowTip()) {
                recipientName = conversationSource.get().subject;
                if (TextUtils.isEmpty(recipientName)) {
                    recipientName = getString(R.string.conversation_mpc_header);
                }
            } else {
                if (contactObservable.get().isPresent()) {
                    recipientName = contactObservable.get().get().displayName;
                } else {
                    recipientName = "";
                }
            }
            builder.recipient = recipientName;
            builder.conversationType = ConversationType.from(conversationSource.get());

            MediaPreviewActivity.startPreview(this, builder.build(), 13);
        } else {
            AppLogger.logWarning("No image or video data, paths is empty)");
        }
    }

    /**
     * Reads the preview's result. Images go through sendPickedMedia, with the caption on the last
     * image only when no video is present; a single recorded photo is also saved to storage. A
     * playable video goes to sendMediaFile, which keeps the file when source and target are the
     * same.
     */
    private void handleIntent(Intent intent) {
        MediaPreviewActivity.PreviewResult result = MediaPreviewActivity.PreviewResult.fromIntent(intent);
        String text = result.caption;
        boolean recorded = result.isRecorded;
        CompressedMedia videoResult = result.compressed;

        boolean isVideo = videoResult.isPlayable();
        List<Pair<String, String>> imagesToShare = PictureUploadTask.buildPathPairs(result.getPaths());
        boolean isImage = !imagesToShare.isEmpty();

        if (isImage || isVideo) {
            messageInput.setText("");
            inputPanel.closeLowerPanel();
        }

        if (isImage && !isVideo) {
            PictureUploadTask.setCaptionAt(imagesToShare, imagesToShare.size() - 1, text);
        }

        if (isImage) {
            Map<String, String> items = new HashMap<String, String>();
            // Keys are paths and values captions, matching sendTimedFile(text, path) below; a
            // repeated path keeps the last caption.
            for (Pair<String, String> p : imagesToShare) {
                items.put(p.second, p.first);
            }
            sendPickedMedia(items, result.getItems());

            if (recorded && result.getItems().length == 1 && !isVideo) {
                StorageUtil.saveMediaToStorage(this, Uri.parse(result.getItems()[0].originalPath), R.string.saving_media_control_dialog_title, R.string.saving_media_control_dialog_body);
            }
        }

        if (isVideo) {
            sendMediaFile(videoResult.sourcePath, videoResult.position, text,
                    TextUtils.equals(videoResult.sourcePath, videoResult.targetPath));
        }

    }

    /**
     * Four ways: with a timebomb, timed files and the timebomb reset 200 ms later; in a service
     * channel, pictures through sendChannelServicePicture; with asset picture sharing off, plain
     * files; else each compressed entry as an AssetImage message with path, extension, thumbnail
     * and caption.
     */
    private void sendPickedMedia(Map<String, String> imagesToShare, MediaEntry[] items) {
        if (inputPanel.hasTimebombValue()) {
            for (Map.Entry<String, String> image : imagesToShare.entrySet()) {
                dataStore.sendTimedFile(
                        image.getValue(),
                        image.getKey(),
                        com.google.common.collect.Lists.newArrayList(new String[]{conversationUri}),
                        inputPanel.getTimebombCount());
            }
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (inputPanel != null) {
                        inputPanel.setTimebombState(EmoticonInputPanel.TimebombState.NoValueSet, -1);
                    }
                }
            }, 200L);
        } else if (channelServiceMode) {
            for (Map.Entry<String, String> image : imagesToShare.entrySet()) {
                sendChannelServicePicture(image.getKey());
            }
        } else if (!remoteConfig.getBoolean("enable_asset_picture_sharing_in_chat")) {
            for (Map.Entry<String, String> image : imagesToShare.entrySet()) {
                dataStore.sendFile(
                        image.getValue(),
                        image.getKey(),
                        com.google.common.collect.Lists.newArrayList(new String[]{conversationUri}));
            }
        } else {
            for (MediaEntry entry : items) {
                try {
                    String assetPath = entry.getCompressedPath();
                    String thumbPath = entry.getThumbnailPath();
                    String caption = imagesToShare.get(entry.compressedPath);
                    final AssetMedia media = new AssetMedia(assetPath, thumbPath, caption);
                    JSONObject object = new JSONObject();
                    object.put("path", media.path);
                    object.put("extension", media.extension);
                    object.put("thumbnail", media.thumbnail);
                    object.put("caption", media.caption);
                    dataStore.send(
                            DataStore.AppRequestFactory.newMessageRequest(
                                    StringUtils.prepareLegacyText(getString(R.string.conversation_asset_image_sharing_legacytext)),
                                    conversationUri, ChannelConstants.ChannelKind.Message.Type.AssetImage)
                                    .withPayload(object));
                } catch (JSONException e) {
                    AppLogger.logError(e, "Preparation is failed when sending image to Asset Server");
                    e.printStackTrace();
                }
            }
        }
    }

    // Shows a dialog if the file is too large to send, otherwise attaches the file transfer for sending
    private void attachFileTransfer(String pathStr) {
        final File attachment = pathStr != null ? new File(pathStr) : null;
        if (attachment != null && attachment.exists()) {
            // Limits: images over 20971520 bytes (20 MiB), other files over 16777216 (16 MiB).
            // E.g. a 17 MiB PDF is refused while a 17 MiB JPEG is accepted.
            if (FileUtils.isImagePath(attachment.getPath()) && attachment.length() > 20971520L) {
                //File size is too large to send
                showCancelledTransferDialog(String.format(getString(R.string.conversation_file_image_transfer_canceled_dialog_too_large), attachment.getName()));
            } else if (!FileUtils.isImagePath(attachment.getPath()) && attachment.length() > 16777216L) {
                //File size is too large to send
                showCancelledTransferDialog(String.format(getString(R.string.conversation_file_transfert_canceled_dialog_too_large), attachment.getName()));
            } else {
                // prevent multiple attachments
                this.inputPanel.hideAttachmentView();
                // clean any previous state
                resetState();

                attachmentPanel = new AttachmentView(this);
                attachmentPanel.setCancelButtonOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        clearAttachment();
                    }
                });
                this.pendingFilePath = pathStr;
                attachmentPath = pathStr;
                final int genericIconResId = FileUtils.getFileIcon(pathStr);
                // A contact card shows its photo when it has one, else a file icon.
                if (FileUtils.isContactCard(pathStr)) {
                    ContactCard contactCard = ContactCardReader.read(attachment);
                    if (ContactCardReader.hasPhoto(contactCard)) {
                        Optional<byte[]> photoData = ContactCardReader.photoData(contactCard);
                        if (photoData.isPresent()) {
                            try {
                                AvatarContent avatar = new AvatarContent(this.getResources(), BitmapFactory.decodeByteArray(photoData.get(), 0, photoData.get().length));
                                attachmentPanel.getThumbnail().setImageDrawable(avatar.drawable);
                            } catch (Exception e) {
                                AppLogger.logInfo("error reading contact card photo data");
                            }
                        }
                    } else {
                        int resId = FileUtils.getFileIcon(attachment.getAbsolutePath());
                        attachmentPanel.getThumbnail().setImageResource(resId);
                    }
                } else if (FileUtils.isImagePath(pathStr)) {
                    // In a service channel the picture is sent at once and nothing is staged.
                    if (channelServiceMode) {
                        sendChannelServicePicture(pathStr);
                        resetState();
                        return;
                    }
                    // TIFF is not shown: attachmentSelected makes inputStateTask disable the
                    // timebomb.
                    if (ImageUtil.isTiffFile(pathStr)) {
                        AppLogger.logWarning("picked file is Tiff", getClass());
                        attachmentSelected = true;
                        UiUtils.showToast(this, Alaska.getInstance().getString(R.string.tiff_not_supported));
                        attachmentPanel.getThumbnail().setImageResource(R.drawable.filetype_pic);
                    } else {
                        ImageLoader imageLoader = adFragment.adView;
                        imageLoader.setPlaceholder(genericIconResId);
                        imageLoader.loadImage(Uri.encode(pathStr), attachmentPanel.getThumbnail());
                    }
                } else {
                    attachmentPanel.getThumbnail().setImageResource(genericIconResId);
                }

                attachmentPanel.setPrimaryText(attachment.getName());
                attachmentPanel.setSecondaryText(FileUtils.formatFileSize(ConversationActivity.this, attachment.length()));

                EmoticonInputPanel panel = this.inputPanel;
                // The action button is disabled, and so is the options button while it shows
                // priority.
                panel.actionButton.setEnabled(false);
                if (panel.messageOptionsButton.getIconType() == MessageOptionsView.IconType.PRIORITY) {
                    panel.messageOptionsButton.setEnabled(false);
                }

                showAttachmentPreview(true);
            }
            // The keyboard panel is restored 200 ms later, even after a too-large dialog.
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // returns the keyboard to normal size
                    if (inputPanel != null) {
                        inputPanel.setLowerPanel(EmoticonInputPanel.PanelMode.Keyboard);
                    }
                }
            }, 200L);
        } else if (attachment != null) {
            AppLogger.logInfo("ConversationActivity.attachFileTransfer: file doesn't exist in parent dir " + attachment.getParent());
        }
    }

    private static final String LOWER_PANEL_STATE = "lowerPanelState";

    /**
     * More participants than this blocks sharing to a chat with the enabled flag set.
     */
    private static final int MAX_PARTICIPANTS_FOR_SHARE = 30;
    private static final String PARCEL_CAMERA_FILE_URI = "parcelable_camera_file_uri";

    private static final String ATTACHMENT_PATH = "attachment_path";

    /**
     * One-button info dialog with the given text.
     */
    private void showCancelledTransferDialog(final String transferText) {
        InfoDialog infoDialog = InfoDialog.newInstance(false);
        infoDialog.setTitleRes(com.zennonix.app.R.string.conversation_file_transfert_canceled_dialog_title);
        infoDialog.setFirstInfoText(transferText);
        infoDialog.setNegativeTextRes(com.zennonix.app.R.string.ok);
        infoDialog.hasPositive = false;
        infoDialog.showDialog(this);
    }

    /** Drops the pending attachment and context state and hides the lower panel. */
    final void clearAttachment() {
        attachmentPath = null;
        // pendingFilePath becomes empty instead of null; both mean no file to the send paths.
        pendingFilePath = "";
        pendingAttachment = null;
        pendingJson = null;
        contextUserUri = null;
        contextContentType = null;
        contextContentId = null;
        isEditing = false;
        attachmentSelected = false;
        showAttachmentPanel(false);
    }

    private void showAttachmentPanel(boolean show) {
        if (show) {
            inputPanel.showAttachmentView(attachmentPanel);
        } else {
            inputPanel.hideAttachmentView();
        }
    }

    /** Shows a toast and returns false when the conversation has too many participants to share with. */
    private boolean isWithinShareParticipantLimit() {
        boolean allowed = false;
        // Applies only to chats with the enabled flag set; 30 passes and 31 fails.
        if (enabledFlag.get() && conversationSource.get().participants.size() > MAX_PARTICIPANTS_FOR_SHARE) {
            UiUtils.showToast(this,
                    getResources().getString(com.zennonix.app.R.string.conversation_share_max_participants,
                            MAX_PARTICIPANTS_FOR_SHARE),
                    Gravity.CENTER, 0, 0, 0);
        } else {
            allowed = true;
        }
        return allowed;
    }

    final void copyMessageText(String content) {
        // Empty text is only logged; otherwise it is copied and confirmed with a toast.
        if (TextUtils.isEmpty(content)) {
            AppLogger.logError("ConversationActivity: text is empty, cannot copy message to clip data");
        } else {
            UiUtils.copyToClipboard(this, ClipData.newPlainText("simple text", content));
            UiUtils.showToast(this, getString(com.zennonix.app.R.string.message_copied));
        }
    }

    @Override
    public final boolean isReadyToFinish() throws TaskException {
        // The first call records whether the conversation exists and reports true; once it was
        // recorded as existing, a later NO reports false.
        if (!isSecureConversation) {
            isSecureConversation = dataStore.conversationExists(conversationUri) == TriState.YES;
        } else if (dataStore.conversationExists(conversationUri) == TriState.NO) {
            return false;
        }
        return true;
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // The camera uri, attachment path and lower panel mode are saved for onCreate to restore.
        outState.putParcelable(PARCEL_CAMERA_FILE_URI, cameraFileUri);
        if (attachmentPath != null) {
            outState.putString(ATTACHMENT_PATH, attachmentPath);
        }
        outState.putSerializable(LOWER_PANEL_STATE, inputPanel.getLowerPanelMode());
    }

    /**
     * Feeds the orientation to inviteStateObservable, hides the action bar in landscape while a
     * lower panel is open, and with a hardware keyboard out focuses the empty input once the
     * conversation has loaded.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        inviteStateObservable.set(newConfig.orientation);

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (this.getSupportActionBar() != null) {
                if (inputPanel.isLowerPanelOpen()) {
                    this.getSupportActionBar().hide();
                } else {
                    this.getSupportActionBar().show();
                }
            }
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (this.getSupportActionBar() != null) {
                this.getSupportActionBar().show();
            }
        }

        if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {
            TaskRunner.run(new Task2() {

                @Override
                public final boolean run() throws TaskException {
                    boolean done = true;
                    if (ConversationActivity.this.conversationSource != null) {
                        Conversation conversationValue = ConversationActivity.this.conversationSource.get();
                        Optional<Contact2> contact2OpsVal = ConversationActivity.this.contactObservable.get();

                        if (conversationValue != null) {
                            if (conversationValue.exists == TriState.YES) {
                                if (messageInput != null
                                        && !ConversationActivity.this.bbmdScreenshotAttemptRejected(
                                        contact2OpsVal.orNull())
                                        && messageInput.getText().toString().isEmpty()) {
                                    // Focus view and show keyboard
                                    UiUtils.showSoftKeyboard(ConversationActivity.this, messageInput,
                                            conversationValue.messageCount == 0L);
                                }
                            } else if (conversationValue.exists == TriState.MAYBE) {
                                // Wait for DB changes, which means try again
                                done = false;
                            }
                        }
                    }
                    return done;
                }
            });
        }
        refreshBubbleBackground();
    }

    /**
     * Retries until the conversation exists and either the chat is not one-to-one or its contact
     * is known and the chat is not shareable; a shareable one-to-one chat keeps waiting.
     */
    private void runWhenChatReady(final Callback callback) {
        TaskRunner.run(new Task2() {

            @Override
            public final boolean run() throws TaskException {
                if (conversationSource.get().exists == TriState.YES) {
                    if (!callsEnabled.get() || (contactObservable.get().isPresent() && !isConversationShareable())) {
                        callback.onComplete();
                        return true;
                    }
                }
                return false;
            }
        });
    }

    /**
     * Builds the long-press menu for one message from its view type. Large texts get options by
     * their load state; incoming ephemeral items get none until expired; others get status, delete
     * or retract, then edit, resend, picture, voice note, copy, quote and forward items by type.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        //call the base class
        super.onCreateContextMenu(menu, v, menuInfo);

        MessageContextInfo info = ((MessageContextInfo) menuInfo);
        int selected = info.position;
        int viewType = info.targetViewType;

        Message2 message = messageAdapter.getItem(selected).message;

        boolean messageRecalled = Message2.MessageState.Recalled == message.state;
        boolean messageFailed = Message2.DeliveryState.Failed == message.deliveryState;

        MessageListAdapter.ViewType messageBubbleType = BaseMessageAdapter.getViewType(dataStore, message,
                featureFlags.check("chat_new_bubble_enabled"));

        // Broadcasts never get copy, forward, save or share items.
        boolean isBroadcast = isBroadcastConversation();

        if (messageBubbleType == MessageListAdapter.ViewType.ITEM_VIEW_TYPE_LARGE_TEXT_INCOMING ||
                messageBubbleType == MessageListAdapter.ViewType.ITEM_VIEW_TYPE_LARGE_TEXT_OUTGOING) {
            LargeMessageState.ModelState largeMessageModelState = LargeMessageState.ModelState.Unspecified;

            // The large message's state comes from its context data; a missing context leaves it
            // Unspecified, which adds nothing.
            MessageContext mc = dataStore.getMessageContext(message.contextId);
            if (mc.exists == TriState.YES && mc.data != null) {
                final LargeMessageState msgState = new LargeMessageState();
                msgState.parse(mc.data);
                largeMessageModelState = msgState.state;
            }

            switch (largeMessageModelState) {
            case Available:
                if (messageBubbleType == MessageListAdapter.ViewType.ITEM_VIEW_TYPE_LARGE_TEXT_OUTGOING) {
                    menu.add(0, com.zennonix.app.R.id.slide_menu_item_options_retract_message, 0,
                            com.zennonix.app.R.string.positive_btn_delete_retract_confirmation);
                }
                menu.add(0, com.zennonix.app.R.id.slide_menu_item_options_delete_message, 0,
                        com.zennonix.app.R.string.context_menu_option_delete);

                if (!isBroadcast && !messageRecalled) {
                    menu.add(0, com.zennonix.app.R.id.slide_menu_item_options_copy_message, 0,
                            com.zennonix.app.R.string.context_menu_option_copy);

                    menu.add(0, com.zennonix.app.R.id.context_menu_item_options_forward_message, 0,
                            com.zennonix.app.R.string.context_menu_forward_message);

                    menu.add(0, com.zennonix.app.R.id.slide_menu_item_options_quote_message, 0,
                            com.zennonix.app.R.string.context_menu_quote_message);
                }
                break;
            case Failed:
                menu.add(0, com.zennonix.app.R.id.slide_menu_item_options_delete_message, 0,
                        com.zennonix.app.R.string.context_menu_option_delete);

                if (!isBroadcast && !messageRecalled) {
                    menu.add(0, com.zennonix.app.R.id.slide_menu_item_options_copy_message, 0,
                            com.zennonix.app.R.string.context_menu_option_copy);
                }
                break;
            case Pending:
                if (!isBroadcast && !messageRecalled) {
                    menu.add(0, com.zennonix.app.R.id.slide_menu_item_options_copy_message, 0,
                            com.zennonix.app.R.string.context_menu_option_copy);
                }
                break;
            default:
                break;
            }
        } else if ((messageBubbleType != MessageListAdapter.ViewType.ITEM_VIEW_TYPE_PICTURE_EPHEMERAL_INCOMING
                && messageBubbleType != MessageListAdapter.ViewType.ITEM_VIEW_TYPE_TEXT_EPHEMERAL_INCOMING)
                || dataStore.getEphemeralMetadata(message.json.optString("ephemeralMetaDataId")).expired) {
            //Handle Message Status Menu Items, first
            if (!message.incoming && enabledFlag.peek() && dataStore.isMessageStatusSupported()) {
                menu.add(0, com.zennonix.app.R.id.slide_menu_item_view_message_status, 0,
                        getString(com.zennonix.app.R.string.context_menu_option_view_delivery_status));
            }

            //handle the special message type Ping
            if (message.type == Message2.MessageType.Ping) {
                menu.add(0, com.zennonix.app.R.id.slide_menu_item_options_delete_message, 0,
                        com.zennonix.app.R.string.context_menu_option_delete);
            } else {
                // A null channelMode counts as not a channel.
                boolean isChannel = channelMode != null && channelMode.get();

                switch (messageBubbleType) {
                case ITEM_VIEW_TYPE_PROTECTED_MESSAGE_REJECTED:
                case ITEM_VIEW_TYPE_EXPIRED:
                case ITEM_VIEW_TYPE_SCREENCAP_DETECTED:
                case ITEM_VIEW_TYPE_CALL_EVENT:
                case ITEM_VIEW_TYPE_INVITE_REQUEST:
                case ITEM_VIEW_TYPE_REINVITE_REQUEST:
                case ITEM_VIEW_TYPE_OC_CONTACT_INVITE_REQUEST:
                case ITEM_VIEW_TYPE_KEY_EXCHANGE:
                case ITEM_VIEW_TYPE_OTHER:
                case ITEM_VIEW_TYPE_DATA_NOT_AVAILABLE:
                case ITEM_VIEW_TYPE_DATA_DELETED:
                    // These view types get neither delete nor retract.
                    break;
                default:
                    // Retract is offered outside channels when UiUtils allows it.
                    if (UiUtils.canRetract(message) && !isChannel) {
                        menu.add(0, com.zennonix.app.R.id.slide_menu_item_options_retract_message, 0,
                                com.zennonix.app.R.string.positive_btn_delete_retract_confirmation);
                    }
                    menu.add(0, com.zennonix.app.R.id.slide_menu_item_options_delete_message, 0,
                            com.zennonix.app.R.string.context_menu_option_delete);
                    break;
                }

                //Domain specific message ops
                switch (messageBubbleType) {
                case ITEM_VIEW_TYPE_TEXT_OUTGOING:
                    if (!isChannel && !messageRecalled && !messageFailed) {
                        menu.add(0, com.zennonix.app.R.id.slide_menu_item_options_edit, 0,
                                com.zennonix.app.R.string.context_menu_option_edit);
                    }
                    //No break, we need to show more options for this item.
                case ITEM_VIEW_TYPE_TEXT_INCOMING:
                    if (messageFailed) {
                        menu.add(0, com.zennonix.app.R.id.slide_menu_item_options_resend_message, 0,
                                com.zennonix.app.R.string.context_menu_resend_message);
                    }
                    break;
                case ITEM_VIEW_TYPE_PICTURE_INCOMING:
                case ITEM_VIEW_TYPE_PICTURE_OUTGOING:
                    // Picture items need view type 1 and an existing shared photo.
                    if (viewType == 1 && !TextUtils.isEmpty(message.pictureId)
                            && dataStore.getSharedPhoto(message.pictureId).exists == TriState.YES) {
                        if (message.incoming && !isBroadcast) {
                            menu.add(0, com.zennonix.app.R.id.slide_menu_item_options_save_picture, 0,
                                    com.zennonix.app.R.string.context_menu_option_save_picture);
                        }
                        menu.setHeaderTitle(com.zennonix.app.R.string.picture);

                        if (!isBroadcast) {
                            menu.add(0, com.zennonix.app.R.id.slide_menu_item_options_set_as_bbm_display, 0,
                                    com.zennonix.app.R.string.slide_menu_set_as_bbm_display)
                                    .setIcon(com.zennonix.app.R.drawable.ic_navigationbar_profile);
                            menu.add(0, com.zennonix.app.R.id.slide_menu_item_options_share, 0,
                                    com.zennonix.app.R.string.slide_menu_share);
                        }
                    }
                    break;
                case ITEM_VIEW_TYPE_VOICE_NOTE_INCOMING:
                case ITEM_VIEW_TYPE_VOICE_NOTE_OUTGOING: {
                    menu.setHeaderTitle(com.zennonix.app.R.string.voicenote);
                    menu.add(0, com.zennonix.app.R.id.slide_menu_item_options_play_voice_note, 0,
                            com.zennonix.app.R.string.slide_menu_play_in_media_player);
                    menu.add(0, com.zennonix.app.R.id.slide_menu_item_options_save_voice_note, 0,
                            com.zennonix.app.R.string.slide_menu_save);
                }
                break;
                default:
                    break;
                }

                // Copy option for text-like messages and for the text part of pictures
                boolean offerCopy;
                switch (messageBubbleType) {
                case ITEM_VIEW_TYPE_CALL_EVENT:
                case ITEM_VIEW_TYPE_LARGE_TEXT_INCOMING:
                case ITEM_VIEW_TYPE_TEXT_OUTGOING:
                case ITEM_VIEW_TYPE_TEXT_INCOMING:
                case ITEM_VIEW_TYPE_FILE_TRANSFER_INCOMING:
                case ITEM_VIEW_TYPE_FILE_TRANSFER_OUTGOING:
                case ITEM_VIEW_TYPE_SHAREDURL_INCOMING:
                case ITEM_VIEW_TYPE_SHAREDURL_OUTGOING:
                case ITEM_VIEW_TYPE_TEXT_WITH_CONTEXT_INCOMING:
                case ITEM_VIEW_TYPE_TEXT_WITH_CONTEXT_OUTGOING:
                case ITEM_VIEW_TYPE_TPA_CONTENT_INCOMING:
                case ITEM_VIEW_TYPE_TPA_CONTENT_OUTGOING:
                case ITEM_VIEW_TYPE_LARGE_TEXT_OUTGOING:
                    offerCopy = true;
                    break;
                case ITEM_VIEW_TYPE_PICTURE_INCOMING:
                case ITEM_VIEW_TYPE_PICTURE_OUTGOING:
                    // Pictures offer copy only from view type 0.
                    offerCopy = viewType == 0;
                    break;
                default:
                    offerCopy = false;
                    break;
                }
                if (offerCopy) {
                    menu.setHeaderTitle(com.zennonix.app.R.string.message);
                    if (!isBroadcast && !messageRecalled) {
                        menu.add(0, com.zennonix.app.R.id.slide_menu_item_options_copy_message, 0,
                                com.zennonix.app.R.string.context_menu_option_copy);
                    }
                }

                switch (messageBubbleType) {
                case ITEM_VIEW_TYPE_TEXT_OUTGOING:
                case ITEM_VIEW_TYPE_TEXT_INCOMING:
                case ITEM_VIEW_TYPE_TEXT_WITH_CONTEXT_INCOMING:
                case ITEM_VIEW_TYPE_TEXT_WITH_CONTEXT_OUTGOING:
                case ITEM_VIEW_TYPE_QUOTE_INCOMING:
                case ITEM_VIEW_TYPE_QUOTE_OUTGOING:

                    // Quote is offered outside channels for messages that were not recalled.
                    if (!messageRecalled && !isChannel) {
                        menu.add(0, com.zennonix.app.R.id.slide_menu_item_options_quote_message, 0,
                                com.zennonix.app.R.string.context_menu_quote_message);
                    }
                    break;
                default:
                    break;
                }

                switch (messageBubbleType) {
                case ITEM_VIEW_TYPE_LARGE_TEXT_INCOMING:
                case ITEM_VIEW_TYPE_TEXT_OUTGOING:
                case ITEM_VIEW_TYPE_TEXT_INCOMING:
                case ITEM_VIEW_TYPE_LARGE_TEXT_OUTGOING:
                    // Forward is offered outside broadcasts and channels for messages that were
                    // not recalled.
                    if (!isBroadcast && !isChannel && !messageRecalled) {
                        menu.add(0, com.zennonix.app.R.id.context_menu_item_options_forward_message, 0,
                                com.zennonix.app.R.string.context_menu_forward_message);
                    }
                    break;
                default:
                    break;
                }
            }
        }
    }

    /**
     * One-to-one chats ask PassphraseUtil whether the contact's chat is shareable; all others are
     * not.
     */
    final boolean isConversationShareable() {
        Optional<Contact2> contactOps = contactObservable.get();
        if (callsEnabled.get() && contactOps.isPresent()) {
            return PassphraseUtil.isShareable(dataStore, contactOps.get());
        }

        return false;
    }

    private boolean isConversationBlockable() {
        // Same rule as isConversationShareable, using PassphraseUtil.isBlockable.
        Optional<Contact2> contactOps = contactObservable.get();
        if (callsEnabled.get() && contactOps.isPresent()) {
            return PassphraseUtil.isBlockable(dataStore, contactOps.get());
        }

        return false;
    }

    /**
     * Records the prompt as shown for the contact and in isPromptShown, then closes a share dialog
     * for a shell profile.
     */
    private void showSharePrompt() {
        Optional<Contact2> contactOps = contactObservable.get();
        if (contactOps.isPresent()) {
            PassphraseUtil.setPromptShown(contactOps.get().uri, PassphraseUtil.fromContext(this), true);
            isPromptShown = true;
            maybeDismissPrompt(contactOps.get());
        }
    }

    private boolean isSharePromptShowing() {
        // A failed read counts as not showing.
        boolean result = false;
        try {
            if (callsEnabled.get() && attachmentDialog != null) {
                result = attachmentDialog.isShowing();
            }
        } catch (TaskException e) {
            // treated as not showing
        }
        return result;
    }

    private void maybeDismissPrompt(Contact2 deletedContact) {
        if (PassphraseUtil.isShellProfile(deletedContact)) {
            if (isSharePromptShowing()) {
                attachmentDialog.dismiss();
            }
        }
    }

    /**
     * Does nothing without a dialog. With no record in a blockable chat it shows the prompt unless
     * already shown; showIfPrompt forces it. Otherwise the dialog shows the record, except with
     * showIfCalling while a call is active or connecting with the contact.
     */
    private void updateShareDialog(boolean showIfPrompt, KeyExchangeRecord keyExchange,
            boolean showIfCalling) {
        if (attachmentDialog != null) {
            if (keyExchange == null && isConversationBlockable()) {
                if (showIfPrompt || !isPromptShown) {
                    showSharePrompt();
                }
            } else {
                if (showIfCalling) {
                    boolean isCalledOrConnected = false;
                    CallManager callManager = CallManager.getInstance(this);
                    Optional<Contact2> contact = contactObservable.get();
                    if (contact.isPresent()) {
                        isCalledOrConnected = callManager.isAvailable() && (
                                callManager.hasActiveCall() ||
                                        callManager.isCalling(contact.orNull()) ||
                                        callManager.isConnected(contact.orNull()));
                    }
                    if (!isCalledOrConnected) {
                        attachmentDialog.update(keyExchange);
                    }
                } else {
                    attachmentDialog.update(keyExchange);
                }
            }
        }
    }

    final boolean hasActiveSession() {
        // Active means a stored session that PassphraseUtil reports active.
        return activeSession != null && PassphraseUtil.isSessionActive(activeSession);
    }

    private boolean isGroupConversation() {
        return PassphraseUtil.isGroup(conversationSource.get());
    }

    private boolean isBroadcastConversation() {
        return PassphraseUtil.isBroadcast(conversationSource.get());
    }

    /**
     * Opens the same lower panel mode that request 9 reopens.
     */
    public final void dismissToast() {
        if (inputPanel != null) {
            inputPanel.setLowerPanel(EmoticonInputPanel.PanelMode.Glympse);
        }
    }

    public final void onLowerPanelChanged(int default_hour) {
        if (inputPanel != null) {
            // Sets that panel's duration in hours.
            inputPanel.setGlympseWithDuration(default_hour);
        }
    }

    private static final String MESSAGE_CONTEXT_TYPE_QUOTE = "contextContentType_quote";
    private MenuItem contextMenuItem;
    String draftText2;

    /**
     * Acts on the item chosen in onCreateContextMenu for the message at its position. Delete and
     * retract return true at once; the others go on to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int position = ((MessageContextInfo) item.getMenuInfo()).position;
        final Message2 message = messageAdapter.getMessageItem(position).message;
        // Recall is refused in a chat with the enabled flag set and no participants.
        final boolean recallUnsupported = enabledFlag.get().booleanValue() && this.conversationSource.get().participants.isEmpty();
        switch (item.getItemId()) {
            case R.id.slide_menu_item_options_quote_message:

                UiLogger.logGestureEvent("quote message", ConversationActivity.class);
                // A quote starts from a clean state; its cancel resets it again.
                this.resetState(); // Be in a consistent state
                this.attachmentPanel = new AttachmentView(ConversationActivity.this);
                this.attachmentPanel.setCancelButtonOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ConversationActivity.this.resetState();
                    }
                });
                String messageText = message.text;
                if (message.type == Message2.MessageType.TextWithContext) {
                    // worry about quoting a large message.
                    MessageContext context = this.dataStore.getMessageContext(message.contextId);
                    if (context != null && context.type == MessageContext.MessageContextType.LargeMessage) {
                        // trim the message, it will be too long to display
                        UiLogger.logDebug("ConversationActivity Large Message Quote");
                        Resources res = Alaska.getInstance().getResources();
                        int confLimit = res.getInteger(R.integer.large_message_populate_text);
                        // Large message quotes are cut to the configured length plus "..."; e.g. a
                        // limit of 100 gives 103 characters.
                        messageText = messageText.substring(0,
                                confLimit) + "...";
                    }
                }

                String primaryText = getString(R.string.quote_message_label, messageText);
                attachmentPanel.setPrimaryText(primaryText);

                messageInput.setSelection(messageInput.getText().length());

                if (inputPanel != null) {
                    inputPanel.setLowerPanel(PanelMode.Keyboard);
                }
                this.contextContentType = MESSAGE_CONTEXT_TYPE_QUOTE;
                // setup the quote JSON document for later
                pendingJson = new JSONObject();
                Contact2 partner = Alaska.getMainModel().getContact(message.senderUri);
                String jsonText = messageText;
                long jsonTimestamp = message.timestamp;
                try {
                    pendingJson.put("source", partner.displayName);
                    pendingJson.put("text", jsonText);
                    pendingJson.put("timestamp", Long.toString(jsonTimestamp));
                } catch (JSONException e) {
                    UiLogger.logError(e, "error generating quote object");
                }

                showAttachmentPreview(true);

                break;
            case R.id.context_menu_item_options_forward_message:

                UiLogger.logGestureEvent("forward message", ConversationActivity.class);
                Intent intent = new Intent(this, SingleEntryShareActivity.class);
                String forwardText;
                // A large message is forwarded by its stored path; other text is wrapped with the
                // date and sender name before forwarding.
                if (message.type == Message2.MessageType.TextWithContext) {
                    String forwardPath;
                    MessageContext messageContext = this.dataStore.getMessageContext(message.contextId);
                    if (messageContext == null || messageContext.data == null) {
                        UiLogger.logError("ConversationActivity: Empty message，cannot forward message");
                        break;
                    } else {
                        forwardText = messageContext.data.toString();
                    }
                    LargeMessageState lms = new LargeMessageState();
                    lms.load(forwardText);
                    forwardPath = lms.path;
                    if (!TextUtils.isEmpty(forwardPath)) {
                        intent.putExtra("forwardLargeMessageToConversation", forwardPath);
                        startActivity(intent);
                    } else {
                        UiLogger.logError("ConversationActivity: Empty path，cannot forward message");
                    }
                } else {
                    String dateString = TimeFormatter2.format(
                            this, message.timestamp * 1000L,
                            131089);
                    String nickname = Alaska.getMainModel().getContact(message.senderUri).displayName;
                    forwardText = message.text;
                    int forward_sender_id = featureFlags.check("chat_new_bubble_enabled") ?
                            R.string.forward_chat_sender_message_new
                            : R.string.forward_chat_sender_message;
                    forwardText = String.format(getString(forward_sender_id), dateString, nickname, forwardText);
                    intent.putExtra("forwardMessageToConversation", forwardText);
                    startActivity(intent);
                }

                break;
            case R.id.slide_menu_item_options_resend_message:
                UiLogger.logGestureEvent("resend message", ConversationActivity.class);
                long messageId = message.id;
                this.dataStore.send(DataStore.Requests.resendMessage(this.conversationUri, messageId));
                UiUtils.showToast(ConversationActivity.this,
                        getString(R.string.message_resent));
                break;
            case R.id.slide_menu_item_options_copy_message:
                UiLogger.logGestureEvent("copy message", ConversationActivity.class);
                final Contact2 sender = dataStore.getContact(message.senderUri);
                final Context context = getApplicationContext();
                if (message.type == Message2.MessageType.TextWithContext) {
                    final MessageContext messageContext = dataStore.getMessageContext(message.contextId);
                    // Text with a context is copied once the context has loaded.
                    TaskRunner.run(new Task2() {
                        /**
                         * Copies the message text once its context has loaded
                         */
                        @Override
                        public boolean run() throws TaskException {
                            if (messageContext != null && messageContext.exists == TriState.MAYBE) {
                                return false;
                            }
                            CharSequence messageCopyString = MessageFormatter.buildMessageSpannedForSender(context, dataStore,
                                    message, sender);
                            copyMessageText(messageCopyString.toString());
                            return true;
                        }
                    });
                    break;
                }
                String messageString;
                // Pictures copy their caption, files their description, others their formatted
                // text.
                if (message.type == Message2.MessageType.PictureTransfer) {
                    FileTransfer image = dataStore.getFileTransfer(message.pictureTransferId);
                    messageString = image.caption;
                } else if (message.type == Message2.MessageType.FileTransfer) {
                    FileTransfer fileTransfer = dataStore.getFileTransfer(message.fileTransferId);
                    messageString = fileTransfer.description;
                } else {
                    CharSequence messageCopyString = MessageFormatter.buildMessageSpannedForSender(context, dataStore, message, sender);
                    messageString = messageCopyString.toString();
                }
                copyMessageText(messageString);
                break;
            case R.id.slide_menu_item_options_delete_message:
                if (recallUnsupported) {
                    UiUtils.showToast(this, Alaska.getInstance().getString(R.string.message_recall_toast_not_supported_mpc), Toast.LENGTH_SHORT);
                } else {
                    // Delete asks for confirmation first.
                    dialog = UiUtils.showConfirmDialog(this, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                Alaska.getMainModel()
                                        .send(DataStore.Requests.deleteMessage(conversationUri, message.id));
                            }
                        }

                    });
                }
                return true;

            case R.id.slide_menu_item_options_save_picture:
                UiLogger.logGestureEvent("save picture", ConversationActivity.class);
                FileTransfer image = this.dataStore.getFileTransfer(message.pictureTransferId);
                // The name falls back to the file's own name, and a MIME type from the name wins
                // over the stored one.
                String name = image.fileName;
                if (TextUtils.isEmpty(name)) {
                    name = new File(image.path).getName();
                }
                String mime = ImageUtil.getMimeTypeFromPath(name);
                String mimeType = image.mimeType;
                if (mime != null && !mime.isEmpty()) {
                    mimeType = mime;
                }
                ImageUtil.saveToGallery(image.path, this,
                        mimeType);
                break;
            case R.id.slide_menu_item_options_share:
                UiLogger.logGestureEvent("share picture", ConversationActivity.class);
                image = this.dataStore.getFileTransfer(message.pictureTransferId);
                ImageViewerActivity.shareImage(this,
                        image.path);
                break;
            case R.id.slide_menu_item_view_message_status:
                UiLogger.logGestureEvent("view message status", ConversationActivity.class);
                PassphraseUtil.showMessageStatus(this,
                        message.getPrimaryKey());
                break;

            case R.id.slide_menu_item_options_edit:

                UiLogger.logGestureEvent("edit message", ConversationActivity.class);
                // Editing returns false when UiUtils does not allow edits here.
                if (!UiUtils.canEditOrRetract(this, enabledFlag.get().booleanValue(), allMessagesRecallable.get().booleanValue())) {
                    return false;
                }
                this.resetState(); // Be in a consistent state
                attachmentPanel = new AttachmentView(ConversationActivity.this);

                attachmentPanel.setPrimaryText(Alaska.getInstance().getString(R.string.conversation_message_editing, message.text));

                attachmentPanel.setCancelButtonOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ConversationActivity.this.resetState();
                    }
                });

                messageInput.setText(message.text);
                // The input gets the text and the store is told that editing started.
                dataStore.send(DataStore.Requests.startEditMessage(conversationUri, message.id));

                Alaska.getEventTracker().trackMessageEdit(message);

                messageInput.setSelection(messageInput.getText().length());

                inputPanel.setLowerPanel(PanelMode.Keyboard);

                // High priority is restored for high-priority messages.
                if (message.priority == Message2.Priority.High) {
                    inputPanel.setHighPriority(true);
                }

                showAttachmentPreview(true);
                break;

            case R.id.slide_menu_item_options_save_voice_note: {
                UiLogger.logGestureEvent("save voice note", ConversationActivity.class);
                if (!TextUtils.isEmpty(message.fileTransferId)) {
                    FileTransfer fileTransfer = this.dataStore.getFileTransfer(message.fileTransferId);
                    // Saving and playing voice notes need the transfer to be available.
                    if (fileTransfer.available == TriState.YES) {
                        saveFileTransfer(fileTransfer);
                    }
                }
            }
                break;

            case R.id.slide_menu_item_options_play_voice_note: {
                UiLogger.logGestureEvent("play voice note", ConversationActivity.class);
                if (!TextUtils.isEmpty(message.fileTransferId)) {
                    FileTransfer fileTransfer = this.dataStore.getFileTransfer(message.fileTransferId);
                    if (fileTransfer.available == TriState.YES) {

                        Intent audioIntent = new Intent(this, AudioPlayerActivity.class);
                        audioIntent.setDataAndType(
                                Uri.fromFile(
                                        new File(fileTransfer.path)),
                                fileTransfer.mimeType
                                );
                        audioIntent.putExtra(
                                "extra_suggested_filename", fileTransfer.suggestedFilename);
                        startActivity(audioIntent);
                    }
                }
            }

                break;

            case R.id.slide_menu_item_options_retract_message: {
                if (recallUnsupported) {
                    UiUtils.showToast(this, Alaska.getInstance().getString(R.string.message_recall_toast_not_supported_mpc), Toast.LENGTH_SHORT);
                } else {
                    if (UiUtils.canEditOrRetract(this, enabledFlag.get().booleanValue(), allMessagesRecallable.get().booleanValue())) {
                        dialog = UiUtils.showConfirmDialog(this, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    UiUtils.retractMessage(message, conversationUri);
                                }
                            }
                        });
                    }
                }
            }
                return true;
            case R.id.slide_menu_item_options_set_as_bbm_display: {
                UiLogger.logGestureEvent("set as bbm display", ConversationActivity.class);
                FileTransfer imageTransfer = this.dataStore.getFileTransfer(message.pictureTransferId);

                String imagePath = imageTransfer.sourcePath;
                // A GIF is copied to a new image file before cropping; other images crop their
                // source.
                if (imageTransfer.mimeType.equals("image/gif")) {
                    try {
                        File sourceFile = new File(imageTransfer.sourcePath);
                        int size = (int) sourceFile.length();
                        byte[] bytes = new byte[size];
                        try {
                            BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(
                                    sourceFile));
                            try {
                                inputStream.read(bytes, 0, size);
                            } finally {
                                inputStream.close();
                            }
                        } catch (IOException e) {
                            UiLogger.logError("No Image data retrieved", e);
                            break;
                        }

                        imagePath = ImageUtil.newImageFilePath(this, imageTransfer.mimeType.equals("image/gif"));
                        File imageFile = new File(imagePath);
                        FileOutputStream fos = new FileOutputStream(imageFile);
                        BufferedOutputStream bos = new BufferedOutputStream(fos);
                        try {
                            bos.write(bytes);
                            bos.flush();
                        } finally {
                            bos.close();
                        }
                    } catch (Exception e) {
                        UiLogger.logError("No Image data retrieved", e);
                    }
                }

                try {
                    // The crop returns as request code 3.
                    AvatarSetter.startAvatarCrop(this, 3, Uri.fromFile(new File(imagePath)), false);
                } catch (IOException e) {
                    UiUtils.showToast(getApplicationContext(),
                            getResources().getString(R.string.avatar_file_not_support),
                            Toast.LENGTH_SHORT);
                    UiLogger.logError(e);
                }

            }
                break;
            default:
                break;
        }

        return super.onContextItemSelected(item);
    }


    /**
     * Only new bubbles need the background redrawn; skipped while featureFlags is null.
     */
    private void refreshBubbleBackground() {
        if (featureFlags != null && featureFlags.check("chat_new_bubble_enabled")) {
            backgroundLayout.invalidate();
        }
    }

    /**
     * Adds or clears the secure window flag so it matches whether screenshots should be blocked.
     */
    static void updateSecureFlag(final ConversationActivity activity) {
        // Only API 23 and up; changes run through runOnUiThread. E.g. blocking needed and flag
        // off: FLAG_SECURE is added.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean isSecure = (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0;
            boolean shouldBeSecure = activity.shouldBlockScreenshots();
            if (shouldBeSecure && !isSecure) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
                    }
                });
            } else if (!shouldBeSecure && isSecure) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
                    }
                });
            }
        }
    }

    /**
     * Shows the key exchange hint in place of the input panel, or restores the input panel.
     */
    static void showKeyExchangeHint(ConversationActivity activity, boolean show, KeyExchangeRecord record, Contact2 contact) {
        if (show) {
            activity.inputPanel.closeLowerPanel();
            activity.getWindow().setSoftInputMode(19);
            activity.inputPanel.setVisibility(View.GONE);
            activity.emptyView.setVisibility(View.VISIBLE);
            activity.emptyText.setVisibility(View.VISIBLE);
            String hint;
            // Waiting to join in a group; no or inactive session gives the share hint; joined
            // gives confirmation pending when Progressing, else enter the passphrase; otherwise
            // waiting to join.
            if (!activity.isWaitingForJoin()) {
                if (record == null || !PassphraseUtil.isSessionActive(record)) {
                    hint = activity.getResources().getString(R.string.key_exchange_hint_share);
                } else if (record.joined) {
                    hint = record.state == KeyExchangeRecord.Status.Progressing
                            ? activity.getResources()
                            .getString(R.string.key_exchange_hint_waiting_passphrase_confirmation)
                            : activity.getResources()
                            .getString(R.string.key_exchange_hint_waiting_to_enter_passphrase);
                } else {
                    hint = activity.getResources()
                            .getString(R.string.key_exchange_hint_waiting_to_join, MessageFormatter.displayName(contact));
                }
            } else {
                hint = activity.getResources()
                        .getString(R.string.key_exchange_hint_waiting_to_join, MessageFormatter.displayName(contact));
            }
            activity.emptyText.setText(hint);
        } else {
            activity.inputPanel.setVisibility(View.VISIBLE);
            activity.emptyView.setVisibility(View.GONE);
            activity.emptyText.setVisibility(View.GONE);
        }
    }

    /**
     * Clears the chat history, shreds, blocks or deletes the conversation.
     */
    static void removeConversation(ConversationActivity activity, boolean block, boolean shred, boolean clearHistory) {
        // Clear history sends ClearChatHistory and finishes; shred and block send chat actions;
        // otherwise the conversation is removed from the list. Notifications for it are cleared in
        // every case.
        try {
            if (clearHistory) {
                if (!TextUtils.isEmpty(activity.conversationUri)) {
                    UiLogger.logInfo("clear mpc history", activity.getClass());
                    ArrayList<String> list = new ArrayList<>();
                    list.add(activity.conversationUri);
                    activity.dataStore.send(new Outgoing.ClearChatHistory().withConversationUris(list));
                    activity.messageInput.setText("");
                    activity.finish();
                }
            } else if (shred) {
                activity.dataStore.send(DataStore.AppRequestFactory.chatAction(Outgoing.ChatAction.Type.Shred, activity.conversationUri));
            } else if (block) {
                activity.dataStore.send(DataStore.AppRequestFactory.chatAction(Outgoing.ChatAction.Type.Block, activity.conversationUri));
            } else {
                ArrayList<JSONObject> list = Lists.newArrayList(new JSONObject[]{new JSONObject()
                        .put("conversationUri", activity.conversationUri)});
                activity.dataStore.send(DataStore.Requests.listRemove(list, "conversation"));
            }
            Notifications.clearConversation(activity.conversationUri);
        } catch (JSONException e) {
            UiLogger.logError(e);
        }
    }

    /**
     * Mails the transcript through a chooser, with a subject naming up to two participants and the
     * date; waits while the conversation or those contacts are loading.
     */
    private final class EmailTextAction extends ConversationTextAction {

        @Override
        protected final boolean handleText(StringBuilder sb) throws TaskException {
            Conversation conv = conversationSource.get();

            //Name may be loading from server, show nothing
            if (conv.exists == TriState.MAYBE) {
                return false;
            }

            Intent email = new Intent(Intent.ACTION_SEND);  //send the chat
            email.setType("message/rfc822");     //send it as a mail message
            int participants = conv.participants.size();

            Contact2 recipient1 = new Contact2();
            recipient1.exists = TriState.NO;
            Contact2 recipient2 = new Contact2();
            recipient2.exists = TriState.NO;

            String dateString = TimeFormatter2.format(ConversationActivity.this, System.currentTimeMillis(), 20);
            if (participants > 0) {
                recipient1 = dataStore.getContact(conv.participants.get(0));
            }
            if (participants >= 2) {
                recipient2 = dataStore.getContact(conv.participants.get(1));
            }
            if (recipient1.exists == TriState.MAYBE || recipient2.exists == TriState.MAYBE) {
                return false; //Contacts haven't loaded yet, show nothing
            }

            final String contact1 = MessageFormatter.displayName(recipient1);
            String contact2 = "";
            if (participants >= 2) {
                contact2 = MessageFormatter.displayName(recipient2);
            }

            String subjectLine = "";
            // Subject by count: 1 uses the two-participant form, 2 the three-participant form, and
            // 0 or 3 and up the multiple form.
            if (participants == 1) {
                subjectLine = String.format(getResources().getString(R.string.conversation_email_chat_subject_two_participants), contact1, dateString);
            } else if (participants == 2) {
                subjectLine = String.format(getResources().getString(R.string.conversation_email_chat_subject_three_participants), contact1, contact2, dateString);
            } else {
                subjectLine = String.format(getResources().getString(R.string.conversation_email_chat_subject_multiple_participants), contact1, contact2, dateString);
            }

            email.putExtra(Intent.EXTRA_SUBJECT, subjectLine);
            email.putExtra(Intent.EXTRA_TEXT, sb.toString());
            startActivity(Intent.createChooser(email, getResources().getString(R.string.group_conversation_slide_menu_email_chat)));

            return true;
        }
    }

    /**
     * Builds a transcript of at most the last 400 messages, skipping recalled, deleted and
     * video-context ones, one line each with date and sender; it waits while any message, context
     * or sender is loading, then hands the text to handleText.
     */
    private abstract class ConversationTextAction extends TaskRunner {

        @Override
        protected final boolean runUntilTrue() throws TaskException {
            Conversation conv = dataStore.getConversation(conversationUri);
            String uri = MessageFormatter.lastPathSegment(conversationUri);
            ArrayList<Message2> messages = new ArrayList<Message2>();
            boolean hasPendingData = false;

            // Only the last 400 messages at most are included
            long max = Math.min(conv.numMessages, 400);
            for (long i = conv.numMessages - max; i < conv.numMessages; ++i) {
                Message2 m = dataStore.getMessage(uri, String.valueOf(conv.lastMessageIndex + i - conv.numMessages + 1));
                //Skip messages that have been recalled or deleted
                if (m.type == Message2.MessageType.HighQualityPictureReq && m.state == Message2.MessageState.Recalled
                        || m.deleted
                        || m.state == Message2.MessageState.Recalled) {
                    continue;
                }

                //Name maybe loading from server
                if (m.exists == TriState.MAYBE) {
                    hasPendingData = true;
                }

                if (m.type == Message2.MessageType.TextWithContext) {
                    MessageContext context = dataStore.getMessageContext(m.contextId);
                    //Message context may still be loading
                    if (context.exists == TriState.MAYBE) {
                        hasPendingData = true;
                    }
                    if (context.type == MessageContext.MessageContextType.Video) {
                        continue;
                    }
                }
                messages.add(m);
            }

            if (hasPendingData) {
                return false;
            }

            //Contacts haven't loaded yet, show nothing
            for (Message2 m : messages) {
                Contact2 user = dataStore.getContact(m.senderUri);
                if (user.exists == TriState.MAYBE) {
                    hasPendingData = true;
                }
            }

            if (hasPendingData) {
                return false;
            }

            boolean first = true;
            StringBuilder sb = new StringBuilder();
            for (Message2 m : messages) {
                if (first) {
                    first = false;
                } else {
                    sb.append("\n");
                }
                Contact2 user = dataStore.getContact(m.senderUri);
                String formattedMessage = MessageFormatter.buildMessageSpannedForSender(getApplicationContext(),
                        dataStore, m, user).toString();
                String dateText = TimeFormatter.format(
                        ConversationActivity.this, m.timestamp);
                String nickname = user.displayName;
                sb.append(
                        String.format(getString(R.string.forward_chat_sender_message),
                                        dateText,
                                        nickname,
                                        formattedMessage)
                        );
            }

            return handleText(sb);
        }

        protected abstract boolean handleText(StringBuilder sb) throws TaskException;
    }

    /**
     * Sends a contact suggestion to this chat once: waits for the picked contact and the first
     * participant to exist, builds the message from the display name, email and avatar, and marks
     * it sent.
     */
    public final class AttachmentLauncher extends TaskRunner {
        Contact2 contact = null;
        Contact2 user = null;
        boolean sent = false;
        /** The phone contact the picked one was found as (by its PIN), when not by its uri. */
        com.zennonix.app.PYK.PykContact conversation = null;
        boolean isVideo = false;

        @Override
        protected final boolean runUntilTrue() throws TaskException {
            if (this.contact != null || this.user != null) {
                // A picked contact that does not exist yet keeps the task waiting.
                if (this.contact != null && this.contact.exists != TriState.YES) {
                    // Wait until the selected contact exists
                    return false;
                } else {
                    final List<String> participants = conversationSource.get().participants;
                    if (participants.isEmpty()) {
                        AppLogger.logWarning("Suggestion not sent no conversation participants");
                        return true;
                    } else {
                        final String speedUri = participants.get(0);
                        final Contact2 speedContact = dataStore.getContact(speedUri);
                        if (speedContact.exists == TriState.YES) {
                            if (this.sent) {
                                // Suggestion already sent
                                finish();
                            } else {
                                final String content;
                                final String email;
                                final com.welbetia.async.Result<AvatarContent> avatar;
                                if (contact != null) {
                                    content = MessageFormatter.displayName(contact);
                                    email = MessageFormatter.getEmail(contact);
                                    avatar = Alaska.getMainModel().getAvatar(contact);
                                } else if (user != null) {
                                    // An invalid user gives null name, email and avatar to the
                                    // message builder.
                                    if (user.isValid()) {
                                        content = user.name;
                                        email = user.emails.get(0);
                                        avatar = Alaska.getMainModel().getAvatar(user);
                                    } else {
                                        content = null;
                                        email = null;
                                        avatar = null;
                                    }
                                } else {
                                    AppLogger.logWarning("Suggestion not sent, no selected contact or user set");
                                    return true;
                                }
                                final String message = ContactSuggestion.buildMessage(StorageUtil.getStorageDirectory(ConversationActivity.this), content, email, avatar, speedContact.capabilities);

                                dataStore.sendMessage("", message, com.google.common.collect.Lists.newArrayList(new String[] { conversationUri }), false);

                                this.sent = true;
                            }
                            return true;
                        } else {
                            return false;
                        }
                    }
                }
            } else {
                AppLogger.logWarning("Suggestion not sent, no selected contact or user set");
                return true;
            }
        }
    }

    /**
     * Looks up the address of one location in the background and then sends the location as a list
     * entry; its uiId lets listAddListener recognise the echo.
     */
    private final class ReverseGeocodeTask extends AsyncTask<Location, Void, Address> {

        private final Context context;

        private Location location;
        
        public ReverseGeocodeTask(final Context context) {
            // We add a reference the the current activity's 
            // context to be used to allocate a Geocoder
            // instance.
            this.context = context;
        }


        private Address geocode(final Location... params) {
            Address address = null;

            final Geocoder geocoder =
                    new Geocoder(this.context, Locale.getDefault());
            // Only the first location is used; a geocoder failure gives a null address, and the
            // location goes out without address fields.
            location = params[0];
            List<Address> addresses;
            try {
                addresses = geocoder.getFromLocation(location.getLatitude(),
                        location.getLongitude(), 1);
            } catch (IOException e) {
                AppLogger.logError(e);
                return address;
            } catch (IllegalArgumentException e) {
                return address;
            }
            if (addresses != null && addresses.size() > 0) {
                address = addresses.get(0);
            }
            return address;
        }


        @Override
        protected final Address doInBackground(final Location... params) {
            return geocode(params);
        }


        @Override
        protected final void onPostExecute(final Address address) {
            // E.g. uri c1 at 1.5, 2.5 with accuracy 10.0 gives c1#1.5:2.5:10.0.
            pendingUiId = conversationUri + "#" + location.getLatitude() + ":" + location.getLongitude() + ":" + location.getAccuracy();

            dataStore.events.listAdd.addListener(listAddListener);
            final JSONObject param = new JSONObject();
            final List<JSONObject> params = new LinkedList<JSONObject>();
            try {
                dataStore.events.listAdd.addListener(listAddListener);
                // Values go out as strings; accuracy is cut to an int, e.g. 10.7 gives 10.
                param.put("altitude", String.valueOf(location.getAltitude()))
                        .put("horizontalAccuracy", String.valueOf((int)location.getAccuracy()))
                        .put("latitude", String.valueOf(location.getLatitude()))
                        .put("longitude", String.valueOf(location.getLongitude()))
                                .put("uiId", pendingUiId);
                if (address != null) {
                    // The street is filled only when the address has at least one line
                    // (getMaxAddressLineIndex() is 0 or above).
                    param.put("name", String.format("%s, %s, %s", address.getMaxAddressLineIndex() >= 0 ? address.getAddressLine(0) : "", (address.getLocality() != null ? address.getLocality() : ""), address.getCountryName()))
                            .put("street", address.getMaxAddressLineIndex() >= 0 ? address.getAddressLine(0) : "")
                            .put("city", address.getLocality())
                            .put("country", address.getCountryName())
                            .put("postalCode", address.getPostalCode());
                }
                params.add(param);
                dataStore.send(DataStore.AppRequestFactory.listAdd(params, "location"));
            } catch (JSONException e) {
                AppLogger.logError(e);
            }
        }
    }

    // ---- Members the merged pieces call and no piece holds

    /** Set once the screen is destroyed; late results are then dropped. */
    boolean destroyed;

    /** Hears the closing of the protected-chat info dialog: the hint under the messages is shown again. */
    final DialogInterface.OnDismissListener protectedInfoDialogListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            if (emptyText != null) {
                emptyText.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Menu helpers tolerate a missing item.
     */
    private static void setMenuItemVisible(MenuItem item, boolean visible) {
        if (item != null) {
            item.setVisible(visible);
        }
    }

    private static void setMenuItemIcon(MenuItem item, int iconResId) {
        if (item != null) {
            item.setIcon(iconResId);
        }
    }

    /** The invite item is usable only while it is shown. */
    private static void setInviteMenuItemVisible(MenuItem item, boolean visible) {
        if (item != null) {
            item.setVisible(visible);
            item.setEnabled(visible);
        }
    }

    /**
     * Drops whatever the input was about to send besides its text: a quote, an edit, a pending
     * file or attachment, the context content, and the attachment view that showed it.
     */
    void resetState() {
        isEditing = false;
        pendingJson = null;
        pendingFilePath = null;
        pendingAttachment = null;
        attachmentPath = null;
        contextContentId = null;
        contextContentType = null;
        contextUserUri = null;
        // The view is hidden only when one was built, then forgotten.
        if (attachmentPanel != null) {
            inputPanel.hideAttachmentView();
            attachmentPanel = null;
        }
    }

    /**
     * Shows the preview of what is attached (a partner app's content, else the attachment) above
     * the input, or takes it away.
     */
    void showAttachmentPreview(boolean show) {
        // A partner app preview takes precedence over the attachment view.
        if (appPreviewPanel != null) {
            // The partner app's preview stands right above the input panel.
            android.view.ViewGroup container = (android.view.ViewGroup) inputPanel.getParent();
            if (show && appPreviewPanel.getParent() == null && container != null) {
                container.addView(appPreviewPanel, container.indexOfChild(inputPanel));
            } else if (!show && appPreviewPanel.getParent() != null) {
                ((android.view.ViewGroup) appPreviewPanel.getParent()).removeView(appPreviewPanel);
            }
        } else if (show && attachmentPanel != null) {
            inputPanel.showAttachmentView(attachmentPanel);
        } else if (!show) {
            inputPanel.hideAttachmentView();
        }
    }

    void removeAttachment() {
        removeAttachment(this);
    }

    /** A chat with more than one other person: a group or a multi-person chat. */
    boolean isGroupChat() {
        return isGroupConversation() || isMultiPersonChat();
    }

    boolean isMultiPersonChat() {
        Conversation conversation = conversationSource.get();
        // False before the conversation has loaded.
        return conversation != null && conversation.isMultiChat;
    }

    /**
     * The chat's protected state follows its latest key exchange session: secure once that session
     * is active, with the key exchange hint shown until then.
     */
    void updateConversationState(boolean shareable, KeyExchangeRecord session, Contact2 contact) {
        // Secure only when shareable with an active session.
        isSecureConversation = shareable && session != null && PassphraseUtil.isSessionActive(session);
        updateKeyExchangeBanner(false, session, shareable);
        updateSecureFlag(this);
        invalidateOptionsMenu();
    }

    void updateActiveSession(KeyExchangeRecord session) {
        // A new record built from the session is stored; the banner then updates.
        activeSession = session != null ? new KeyExchangeRecord(session) : null;
        updateKeyExchangeBanner(false, session, true);
    }

    /** The contact has not joined yet: the input gives way to the waiting-to-join hint. */
    void showLockedContact(Contact2 contact) {
        showKeyExchangeHint(this, true, null, contact);
    }

    /**
     * Shows (or hides, on reset) the key exchange hint of a protected chat, while its session is
     * not ready.
     */
    void updateKeyExchangeBanner(boolean reset, KeyExchangeRecord record, boolean show) {
        if (emptyView == null || emptyText == null) {
            return;
        }
        Optional<Contact2> contact = contactObservable.get();
        // The hint shows only without reset, when asked, in a shareable chat without an active
        // session.
        boolean showHint = !reset && show && isConversationShareable() && !hasActiveSession();
        showKeyExchangeHint(this, showHint, record, contact.orNull());
    }

    /** The other side is told of screenshots only in a protected chat that is not a channel. */
    boolean shouldNotifyScreenshot() {
        return isConversationShareable() && !channelMode.get().booleanValue();
    }

    boolean shouldSendTypingNotification() {
        return !channelMode.get().booleanValue() && !isTypingSuppressed(this);
    }

    /** No typing is reported while an existing message is edited. */
    static boolean isTypingSuppressed(ConversationActivity activity) {
        return activity.isEditing;
    }

    /** A restricted channel takes no input. */
    void disableInput() {
        inputPanel.setVisibility(View.GONE);
        if (messageInput != null) {
            messageInput.setEnabled(false);
        }
    }

    void updateHeader() {
        headerUpdateTask.start();
    }

    /** After three pings the attempts start again from zero. */
    void retryPendingAttempts() {
        pendingAttempts = mPingAttempts;
        mPingAttempts = 0;
    }

    void recordPingTime() {
        // lastPingTime takes the previous mark and the mark moves to the current elapsed time.
        lastPingTime = mLastPingMillis;
        mLastPingMillis = SystemClock.elapsedRealtime();
    }

    /** The label a shared photo is attached with: its name. */
    String getAttachmentLabel(SharedPhoto photo) {
        return photo == null || photo.name == null ? "" : photo.name;
    }

    void showShareDialog(boolean showIfPrompt, KeyExchangeRecord keyExchange) {
        // The dialog is created on first use.
        if (attachmentDialog == null) {
            attachmentDialog = new ShareDialog(this);
        }
        updateShareDialog(showIfPrompt, keyExchange, false);
    }

    /** Updates from the key exchange: no dialog pops up over a call. */
    private void updateShareDialog(boolean showIfPrompt, KeyExchangeRecord keyExchange) {
        updateShareDialog(showIfPrompt, keyExchange, true);
    }

    void sendMessageFromInput() {
        sendMessage(false);
    }

    /** The text was cut to the limit: it goes out as an ordinary message. */
    void sendLongMessage(boolean showAttachmentView, String text) {
        sendMessage(showAttachmentView, false, text);
    }

    EmoticonItem createAttachmentView() {
        return createAttachmentPanel(this);
    }

    EmoticonItem createVoiceNoteView() {
        return createVoiceNotePanel(this);
    }

    /** Leaves the selection or action mode of the message list. */
    void hideMessageToolbar() {
        if (actionMode != null) {
            actionMode.finish();
            actionMode = null;
        }
    }

    void hideKeyboardWithPanels() {
        inputPanel.closeLowerPanel();
        UiUtils.hideKeyboard(this);
    }

    /** Shows the attachment view just built. */
    void updateAttachmentPanel() {
        if (mAttachmentView != null) {
            inputPanel.showAttachmentView(mAttachmentView);
        }
    }

    /** The input panel is rebuilt for what is (still) pending. */
    void refreshInputPanel() {
        panelRefreshTask.start();
    }

    void setVoiceNoteMode(boolean voiceNote) {
        inputPanel.setLowerPanel(voiceNote ? EmoticonInputPanel.PanelMode.VoiceNote : EmoticonInputPanel.PanelMode.None);
    }

    /** This device can keep end-to-end keys: protected mode is set up on it. */
    boolean isEndToEndCapable() {
        return PassphraseUtil.isEnabled();
    }

    /** The End chat prompt confirmed (setRecordingEnabled): the chat is ended as chosen and left. */
    static void onCallOptionChosen(ConversationActivity activity, boolean block, boolean shred, boolean clearHistory) {
        activity.finish(block, shred, clearHistory);
    }

    void setPartnerApp(PartnerApp partnerApp) {
        showPartnerAppPreview(this, partnerApp);
    }

    void showPrivacyTutorial() {
        markPrivacyTutorialShown(this);
    }

    /** No keyboard pops up for a contact that is gone or not a contact of the user. */
    boolean shouldSkipContact(Contact2 contact) {
        return contact == null || contact.exists != TriState.YES || !contact.isContact;
    }

    /** A contact that refuses screenshot notices does not get the focus-and-notify path. */
    boolean bbmdScreenshotAttemptRejected(Contact2 contact) {
        return contact != null && PassphraseUtil.isProtected(contact) && !isConversationShareable();
    }

    /** Saves a received file to the device's download folder. */
    void saveFileTransfer(FileTransfer fileTransfer) {
        File source = new File(fileTransfer.path);
        if (!source.exists()) {
            return;
        }
        String name = TextUtils.isEmpty(fileTransfer.suggestedFilename) ? source.getName() : fileTransfer.suggestedFilename;
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File target = new File(downloads, name);
        try {
            // Names that resolve outside Downloads are refused with the failure toast; the saved
            // path is shown as a toast.
            if (!target.getCanonicalPath().startsWith(downloads.getCanonicalPath() + File.separator)) {
                throw new IOException("invalid file name: " + name);
            }
        } catch (IOException e) {
            UiUtils.showToast(this, getString(com.zennonix.app.R.string.conversation_unable_to_save_voice_note));
            Logger.logException(e);
            return;
        }
        FileUtils.copyFile(source, target);
        UiUtils.showToast(this, target.getAbsolutePath());
    }

    /** A protected chat is kept out of screenshots. */
    boolean shouldBlockScreenshots() {
        // && binds tighter than ||.
        return isSecureConversation || isConversationShareable() && hasActiveSession();
    }

    /** A protected group chat the user was invited to and has not joined yet. */
    boolean isWaitingForJoin() {
        return isGroupConversation() && isConversationShareable() && activeSession == null;
    }

    /** The screen's own handler: it runs what is posted to it on the main thread. */
    static final class ConversationHandler extends Handler {
        private final WeakReference<ConversationActivity> activityRef;

        ConversationHandler(ConversationActivity activity) {
            super(android.os.Looper.getMainLooper());
            activityRef = new WeakReference<ConversationActivity>(activity);
        }

        @Override
        public void handleMessage(android.os.Message msg) {
            // Once the activity is gone or destroyed, all queued work is dropped.
            if (activityRef.get() == null || activityRef.get().destroyed) {
                removeCallbacksAndMessages(null);
            }
        }
    }

    /** The cancel button of a partner app's preview removes it. */
    static final class CancelAppPreviewListener implements View.OnClickListener {
        private final ConversationActivity activity;

        CancelAppPreviewListener(ConversationActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            removeAttachment(activity);
        }
    }

    /** The hint of a protected chat opens the dialog that tells what it is. */
    static final class ProtectedHintClickListener implements View.OnClickListener {
        private final ConversationActivity activity;

        ProtectedHintClickListener(ConversationActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            if (activity.protectedInfoDialog != null) {
                activity.protectedInfoDialog.show();
            }
        }
    }





    /** When the last event of the screen (a screenshot notice) happened; -1: none yet. */
    static final class TimedEvent {
        long timestamp = -1L;
    }

    /** Keeps the header of the chat up to date while the screen runs. */
    final class ConversationMonitor extends ObservableMonitor {
        @Override
        protected void run() throws TaskException {
            updateHeader();
        }
    }

    /** Controls the chat's input field: cleared after a send, left without focus while paused. */
    static final class ConversationInputController {
        private final SendEditText input;

        ConversationInputController(SendEditText input) {
            this.input = input;
        }

        void reset() {
            input.setError(null);
            input.setSelection(input.length());
        }

        void pause() {
            input.clearFocus();
        }
    }


    /** What the data store's messaging announces to this screen; none is registered by default. */
    private EventListener dataChangeListener;

    /**
     * Keeps the send button in line with what is pending: an attachment can go out without text.
     */
    private final BackgroundTask attachmentMonitor = new BackgroundTask((byte) 0) {
        @Override
        protected void run() throws TaskException {
            if (inputPanel != null && messageInput != null) {
                // Send is on with an attachment view, a Dropbox pick, a file path or any typed
                // text.
                inputPanel.setSendEnabled(attachmentPanel != null || pendingAttachment != null
                        || !TextUtils.isEmpty(pendingFilePath) || messageInput.length() > 0);
            }
        }
    };

    /** The input's changes keep the send button up to date, as pending attachments do. */
    private final BackgroundTask inputMonitor = attachmentMonitor;


    /** The file transfer actions of the bubbles (accept, decline, cancel) sent to the core. */
    static final class MessageActionListener implements MessageListView.MessageActions {
        private final ConversationActivity activity;

        MessageActionListener(ConversationActivity activity) {
            this.activity = activity;
        }

        private void transferAction(Message2 message, String action) {
            try {
                // Sends a listChange on fileTransfer with the message's transfer id and the action
                // name.
                JSONObject element = new JSONObject().put("id", message.fileTransferId).put("action", action);
                activity.dataStore.send(DataStore.Requests.listChange(Collections.singletonList(element), "fileTransfer"));
            } catch (JSONException e) {
                // fixed names never fail
            }
        }

        @Override
        public void onApprove(Message2 message) {
            transferAction(message, "Accept");
        }

        @Override
        public void onDecline(Message2 message) {
            transferAction(message, "Decline");
        }

        @Override
        public void onReject(Message2 message) {
            transferAction(message, "Cancel");
        }
    }

    /**
     * The same file transfer actions, for the message actions of the new bubbles.
     */
    static final class ConversationMessageActionsListener implements MessageActions.Listener {
        private final MessageActionListener actions;

        ConversationMessageActionsListener(ConversationActivity activity) {
            actions = new MessageActionListener(activity);
        }

        @Override
        public void onApprove(Message2 message) {
            actions.onApprove(message);
        }

        @Override
        public void onDecline(Message2 message) {
            actions.onDecline(message);
        }

        @Override
        public void onReject(Message2 message) {
            actions.onReject(message);
        }
    }

    /** Kept here: listenerRef holds the adapter of runWhenChatReady's callback only weakly. */
    private ConversationListener permissionCallbackAdapter;

    /**
     * A bubble asked for a permission: the callback gets the next permission result of this screen.
     */
    public void runWhenChatReady(final com.welbetia.ui.callbacks.PermissionResultCallback callback) {
        // The adapter clears itself when it fires, so only the next result reaches the callback.
        permissionCallbackAdapter = new ConversationListener() {
            @Override
            public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
                permissionCallbackAdapter = null;
                callback.onPermissionResult(requestCode, permissions, grantResults);
            }
        };
        listenerRef = new WeakReference<ConversationListener>(permissionCallbackAdapter);
    }

    /** Ends the chat the way removeConversation does (block, shred, clear or delete) and leaves it. */
    void finish(boolean block, boolean shred, boolean clearHistory) {
        removeConversation(this, block, shred, clearHistory);
        finish();
    }

    /** The chat's protection changed: the hint under the messages says so, and screenshots follow. */
    void updateSecureState(boolean secure, boolean showHint, String text) {
        isSecureConversation = secure;
        if (emptyText != null && text != null) {
            emptyText.setText(text);
        }
        if (emptyView != null) {
            emptyView.setVisibility(showHint ? View.VISIBLE : View.GONE);
        }
        updateSecureFlag(this);
    }

    /** A tap on a message closes the keyboard and the input's panels, so the list can be read. */
    private final BaseMessageAdapter.MessageClickListener messageClickListener = new BaseMessageAdapter.MessageClickListener() {
        @Override
        public void onMessageClicked(Message2 message) {
            hideKeyboardWithPanels();
        }
    };

    /** The selection of messages changed: the menu follows it, and an empty one ends the selection mode. */
    private final BaseMessageAdapter.SelectionListener selectionListener = new BaseMessageAdapter.SelectionListener() {
        @Override
        public void onSelectionChanged(int selectedCount) {
            // An empty selection leaves the action mode.
            if (selectedCount == 0) {
                hideMessageToolbar();
            }
            invalidateOptionsMenu();
        }
    };

    /** The tech tip shown over the chat (the privacy and control tutorial). */
    TechTipView popup;

    /** The quick share item "contact": the picker of the contact to share. */
    static void attachContact(ConversationActivity activity) {
        activity.selectContactTask.start();
    }

    /** The voice note went out or was dismissed: the input's lower panel closes. */
    static void finishVoiceNote(ConversationActivity activity) {
        activity.inputPanel.setLowerPanel(EmoticonInputPanel.PanelMode.None);
    }

    /** The voice note was thrown away: the input's lower panel closes. */
    static void cancelVoiceNote(ConversationActivity activity) {
        activity.inputPanel.setLowerPanel(EmoticonInputPanel.PanelMode.None);
    }

    /** Back while recording cancels the voice note and is handled; otherwise back goes on. */
    static boolean handleRecordingBack(ConversationActivity activity, boolean pressed) {
        // Back during a voice note closes it and is consumed.
        if (pressed && activity.inputPanel.getLowerPanelMode() == EmoticonInputPanel.PanelMode.VoiceNote) {
            cancelVoiceNote(activity);
            return true;
        }
        return false;
    }
}
