/*
 * Part of the conversation screen activity: package-visible fields hold the draft, attachment,
 * partner-app context, observable loaders and call menu items. Static helpers take the activity as
 * their first argument and read or change those fields directly, so they share state with the
 * instance methods. The helpers remove and restore attachments, build the quick-attachment and
 * voice-note panels, lock and unlock orientation, track shareable and key-exchange state, and
 * check participant limits. Calls start in two places: setRecordingEnabled opens a call options
 * dialog and passes the chosen options to onCallOptionChosen, and startVoiceCall checks
 * permissions, contact and call-manager state before it places a call and turns any error code
 * into a toast.
 */
package com.welbetia.ui.activities;
import android.content.ClipData;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zennonix.app.Alaska;
import com.zennonix.app.UiLogger;
import com.welbetia.bali.ui.main.base.BaseActivity;
import com.welbetia.call.CallManager;
import com.welbetia.messages.config.FeatureConfig;
import com.welbetia.model.Contact2;
import com.welbetia.model.Conversation;
import com.welbetia.model.DataStore;
import com.welbetia.model.ImageData;
import com.welbetia.model.KeyExchangeRecord;
import com.welbetia.model.MessageContext;
import com.welbetia.model.PartnerApp;
import com.welbetia.model.Requests;
import com.welbetia.conversation.format.MessageFormatter;
import com.welbetia.async.ObservableMonitor;
import com.welbetia.async.ObservableSource;
import com.welbetia.util.ObservableValue;
import com.welbetia.async.TaskException;
import com.welbetia.settings.RemoteSettings;
import com.welbetia.store.StoreManager;
import com.welbetia.ui.EmoticonInputPanel;
import com.welbetia.ui.EmoticonItem;
import com.welbetia.ui.PreviewPanel;
import com.welbetia.ui.SendEditText;
import com.welbetia.ui.VoiceNotePanel;
import com.welbetia.ui.dialogs.ProtectedInfoDialog;
import com.welbetia.ui.listeners.ConversationResultListener;
import com.welbetia.ui.views.QuickAttachmentView;
import com.welbetia.util.ConversationLifecycle;
import com.welbetia.util.PassphraseUtil;
import com.welbetia.util.PermissionUtils;
import com.welbetia.util.TriState;
import com.welbetia.util.UiUtils;
import com.welbetia.util.dialogs.CallOptionsDialog;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.common.base.Optional;
import com.rim.bbm.BbmMediaCallService;
import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * Most fields are package-private rather than private so the static helpers below can reach them
 * through the activity argument; a change to a field here can therefore affect both the helpers
 * and the instance methods.
 */
public class ConversationActivity extends BaseActivity {
    /**
     * The enum's string form, kept as a constant so it can be compared with plain string fields
     * such as contextContentType.
     */
    public static final String referencedUpdateType = Requests.Outgoing.TextMessage.ContextType
            .ReferencedBbmRecentUpdate.toString();
    /**
     * removeAttachment compares this with contextContentType to decide whether the removed item is
     * partner-app content, which changes the toast text and whether the draft is stashed.
     */
    static final String partnerAppContentType = Requests.Outgoing.TextMessage.ContextType.PartnerAppContent
            .toString();
    PreviewPanel appPreviewPanel;
    private MenuItem editMenuItem;
    private MenuItem videoMenuItem;
    private MenuItem inCallMenuItem;
    private ActionMode actionMode;
    /**
     * When this holds true in a one-to-one chat, startVoiceCall refuses to place the call and
     * shows the must-add-as-contact dialog instead.
     */
    ObservableValue<Boolean> isContactObservable;
    private ObservableMonitor storeMonitor;
    ObservableValue<Conversation> conversationObservable;
    /**
     * setRecordingEnabled uses this URI to look up the conversation in dataStore and reads the
     * result's isHidden flag without a null check, so the URI must name a stored conversation.
     */
    String inflatedConversationUri;
    /**
     * Together with pickedFile, this decides which toast removeAttachment shows: a non-empty path
     * or a picked file gives the attachment-deleted message.
     */
    String attachmentPath;
    SendEditText messageInput;
    private SharedPreferences preferences;
    /**
     * A non-empty id takes priority in removeAttachment and always gives the
     * referenced-content-deleted toast.
     */
    String contextContentId;
    String contextContentType;
    /**
     * removeAttachment moves this value into savedAppMessageText and clears it when partner
     * content is removed, so the undo listener has something to restore.
     */
    String appMessageText;
    String savedAppMessageText;
    private HashMap<String, String> appExtras;
    /**
     * Holds the trimmed input text stashed by removeAttachment before it clears the input field.
     */
    String draftText;
    ObservableSource<ImageData> appThumbnailImage;
    EmoticonInputPanel inputPanel;
    /**
     * When this reads true, createAttachmentPanel adds no items, canShareWithParticipants applies
     * the 30-participant cap, and setRecordingEnabled turns the Shred option off.
     */
    ObservableValue<Boolean> isStickerLoadingLoader;
    private ObservableValue<Boolean> channelMode;
    private ObservableValue<Boolean> callInProgressLoader;
    private ObservableValue<Boolean> callEnabledLoader;
    /**
     * An absent Optional means startVoiceCall does nothing and setRecordingEnabled offers neither
     * Shred nor the prompt.
     */
    ObservableValue<Optional<Contact2>> contactGetLoader;
    private ObservableMonitor contactMonitor;
    /**
     * Set only by lockOrientation and cleared only by unlockOrientation; while it is true,
     * savedOrientation holds the orientation to restore.
     */
    boolean orientationLocked;
    /**
     * Read by hasRecentEvent; a timestamp of -1 counts as no event.
     */
    private TimedEvent lastEvent;
    Uri cameraFileUri;
    /**
     * Supplies the Wi-Fi check that decides whether the allow_mobile_calls preference blocks a
     * call.
     */
    private ConversationLifecycle mobileWarningControllerTask;
    private View emptyView;
    private TextView emptyText;
    private ProtectedInfoDialog protectedInfoDialog;
    DataStore dataStore;
    FeatureConfig featureConfig;
    RemoteSettings remoteSettings;
    private final Handler mainHandler = new Handler();
    /**
     * On a failed connection this only logs an error; it does not retry or tell the user.
     */
    private final GoogleApiClient.OnConnectionFailedListener connectionFailedListener =
            new GoogleApiClient.OnConnectionFailedListener() {
                @Override
                public final void onConnectionFailed(final ConnectionResult connectionResult) {
                    UiLogger.logError("GoogleApiClient failed to connect", new Object[0]);
                }
            };
    private final AttachmentLauncher actionTask = new AttachmentLauncher();
    final Handler handler = new TpaInvokeHandler(this);

    /**
     * removeAttachment sets this to true and clearEditing resets it; restartAttachmentMonitor
     * cancels toasts and refreshes the input panel only while it is true.
     */
    boolean isEditing = false;
    /**
     * A chosen file counts as an attachment in removeAttachment in the same way as a non-empty
     * attachmentPath.
     */
    com.dropbox.chooser.android.DbxChooser.Result pickedFile = null;
    /**
     * This and lastRetryTime are reset by the helpers below, which return the new value so a
     * caller can use the reset inside an expression.
     */
    private int retryCount = 0;
    private long lastRetryTime = 0L;
    private boolean protectedHintInitialized = false;
    /**
     * Starts false, so the first updateShareableState call on a shareable conversation reports a
     * change.
     */
    private boolean lastShareableState = false;
    /**
     * A weak reference, so this field does not keep the listener alive; it starts with a null
     * referent until setListener runs.
     */
    private WeakReference<ConversationResultListener> listenerRef = new WeakReference<ConversationResultListener>(null);
    /**
     * -1 marks that no orientation is saved; lockOrientation fills it and unlockOrientation puts
     * it back to -1.
     */
    int savedOrientation = -1;
    private boolean firstLaunch = true;

    /**
     * Copies the text collected by ConversationTextAction to the clipboard as plain text and shows
     * a centered confirmation toast; it returns true every time it gets this far.
     */
    private final class CopyTextAction extends ConversationTextAction {
        private CopyTextAction() {
            super();
        }

        @Override
        protected final boolean handleText(final StringBuilder textToCopy) throws TaskException {
            // "simple text" is the label shown for the clip, not its content; the content is the
            // builder's current text.
            final ClipData clip = ClipData.newPlainText("simple text", textToCopy.toString());
            UiUtils.copyToClipboard(ConversationActivity.this, clip);
            UiUtils.showToast(ConversationActivity.this, getString(com.zennonix.app.R.string.chat_copied), Gravity.CENTER, 0, 0, 0);
            return true;
        }
    }

    public interface CompletionListener {
        void onComplete();
    }

    /**
     * Works only when the overlay view exists and is still GONE, so later calls leave an overlay
     * that is already shown alone. When it opens the overlay, it also sets the message text, hides
     * the action bar if there is one, closes the lower input panel and changes the soft input
     * mode.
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
     * Group conversations get the protected-chat hint and other conversations get the plain
     * enter-a-message hint. In both cases the hint turns the alert color when the input panel is
     * in high-priority mode; otherwise it uses the protected color for groups or the regular hint
     * color.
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
     * Always returns 0, the value just stored.
     */
    static int resetRetryCount(ConversationActivity activity) {
        activity.retryCount = 0;
        return 0;
    }

    /**
     * Always returns 0L, the value just stored.
     */
    static long resetLastRetryTime(ConversationActivity activity) {
        activity.lastRetryTime = 0L;
        return 0L;
    }

    /**
     * Removes the current attachment or referenced content and offers an undo toast. It sets
     * isEditing, hides the preview, closes the lower panel and clears cameraFileUri, but hands the
     * old URI to the undo listener so it can be restored.
     */
    static void removeAttachment(ConversationActivity activity) {
        boolean isPartnerContent = true;
        activity.isEditing = true;
        activity.showAttachmentPreview(false);
        activity.inputPanel.closeLowerPanel();
        Uri removedUri = activity.cameraFileUri;
        activity.cameraFileUri = null;
        String message = activity.getString(com.zennonix.app.R.string.conversation_button_toast_ref_content_deleted);
        // A null or different content type makes isPartnerContent false; only an exact match with
        // partnerAppContentType keeps it true.
        if (activity.contextContentType == null || !partnerAppContentType.equals(activity.contextContentType)) {
            isPartnerContent = false;
        }
        // Toast choice: a context id gives the referenced-content message. If there is no id and
        // no path or picked file, partner content gets the attachment message and its draft is
        // stashed, while anything else keeps the referenced-content default. A path or picked file
        // gives the attachment message.
        if (!TextUtils.isEmpty(activity.contextContentId)) {
            message = activity.getString(com.zennonix.app.R.string.conversation_button_toast_ref_content_deleted);
        } else if (TextUtils.isEmpty(activity.attachmentPath) && activity.pickedFile == null) {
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
        // The undo listener gets isPartnerContent and the removed camera URI, so it can tell
        // whether to restore the stashed draft and app message.
        UiUtils.showActionToast(activity, message, activity.getString(com.zennonix.app.R.string.conversation_button_toast_undo),
                new UndoRemoveAttachmentListener(activity, isPartnerContent, removedUri));
    }

    static void showPreviewPanel(ConversationActivity activity) {
        activity.showAttachmentPreview(true);
    }

    /**
     * Maps a context type to a prefix string and picks the new-bubble or old-bubble variant from
     * the chat_new_bubble_enabled flag; any type not listed, for example one added later, yields
     * an empty string.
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
     * appExtras must be set before this runs because both keys are read from it without a null
     * check. The preview panel is created once and then reused, so calling this again only updates
     * its text, thumbnail and cancel listener.
     */
    static void showPartnerAppPreview(ConversationActivity activity, PartnerApp app) {
        String appMessage = activity.appExtras.get("appMessage");
        String customMessage = activity.appExtras.get("customMessage");
        activity.appMessageText = appMessage;
        if (activity.appPreviewPanel == null) {
            activity.appPreviewPanel = new PreviewPanel(activity);
        }
        activity.appPreviewPanel.setPrimaryText(appMessage);
        // The same chat_new_bubble_enabled flag is passed to the image request and also switches
        // the thumbnail to CENTER_INSIDE on a dark background.
        activity.appThumbnailImage = activity.dataStore.getObservableImage(app.imageId,
                activity.featureConfig.isEnabled("chat_new_bubble_enabled"));
        if (activity.featureConfig.isEnabled("chat_new_bubble_enabled")) {
            activity.appPreviewPanel.getThumbnail().setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            activity.appPreviewPanel.getThumbnail().setBackgroundResource(com.zennonix.app.R.color.black_overlay);
        }
        activity.appPreviewPanel.getThumbnail().setLimitedLengthAnimation(false);
        activity.appPreviewPanel.getThumbnail().setObservableImage(activity.appThumbnailImage);
        // An empty or missing custom message leaves whatever the user has already typed.
        if (!TextUtils.isEmpty(customMessage)) {
            activity.messageInput.setText(customMessage);
        }
        activity.appPreviewPanel.setCancelButtonOnClickListener(new CancelAppPreviewListener(activity));
        activity.showAttachmentPreview(true);
    }

    /**
     * Builds the info dialog for this contact, finds the hint panel and its text view, and makes
     * the text clickable; protectedHintInitialized records that these fields are now set.
     */
    static void initProtectedHint(ConversationActivity activity, Contact2 contact) {
        activity.protectedInfoDialog = new ProtectedInfoDialog(activity, activity.protectedInfoDialogListener, contact);
        activity.emptyView = activity.findViewById(com.zennonix.app.R.id.protected_hint_panel);
        activity.emptyText = activity.findViewById(com.zennonix.app.R.id.protected_hint_text);
        activity.emptyText.setOnClickListener(new ProtectedHintClickListener(activity));
        activity.protectedHintInitialized = true;
    }

    /**
     * Passes false as the first flag and true as the last one; onKeyExchangeStateChanged below
     * passes the caller's flag and false instead.
     */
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
        if (!activity.orientationLocked) {
            activity.savedOrientation = activity.getRequestedOrientation();
            int orientation = UiUtils.getScreenOrientation(activity);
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

    /**
     * Does nothing unless a lock is in place, so an extra call cannot apply the -1 placeholder as
     * an orientation.
     */
    static void unlockOrientation(ConversationActivity activity) {
        if (activity.orientationLocked) {
            activity.setRequestedOrientation(activity.savedOrientation);
            activity.savedOrientation = -1;
            activity.orientationLocked = false;
        }
    }

    /**
     * After a removal (isEditing true) it cancels pending toasts, including the undo toast, and
     * refreshes the input panel; the monitor is activated in every case.
     */
    static void restartAttachmentMonitor(ConversationActivity activity) {
        if (activity.isEditing) {
            UiUtils.cancelToasts();
            activity.refreshInputPanel();
        }
        activity.attachmentMonitor.activate();
    }

    /**
     * Always returns false, the value just stored.
     */
    static boolean clearEditing(ConversationActivity activity) {
        activity.isEditing = false;
        return false;
    }

    static boolean isAwaitingSecureSession(ConversationActivity activity) {
        return activity.isConversationShareable() && !activity.isSecureSessionReady();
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

    /**
     * Always returns false, the value just stored.
     */
    static boolean clearFirstLaunch(ConversationActivity activity) {
        activity.firstLaunch = false;
        return false;
    }

    /**
     * True only for a chat that is not multi-person when the remote setting for one-to-one video
     * sharing is off; multi-person chats never count as disabled here.
     */
    static boolean isVideoSharingDisabled(ConversationActivity activity) {
        return !activity.isMultiPersonChat() && !activity.remoteSettings.isEnabled("enable_asset_video_sharing_1on1_mpc");
    }

    /**
     * The panel view is returned in every case, but when the sticker loader is true it stays empty
     * and no monitors are created. Otherwise it gets three fixed items, and the store and contact
     * monitors are kept in fields and activated so they can go on updating this view.
     */
    static EmoticonItem createAttachmentPanel(ConversationActivity activity) {
        QuickAttachmentView attachmentView = new QuickAttachmentView(activity);
        if (!activity.isStickerLoadingLoader.get().booleanValue()) {
            attachmentView.addItem(new QuickAttachmentView.Item(com.zennonix.app.R.drawable.selector_quick_attachment_contact,
                    com.zennonix.app.R.string.attach_list_share_contact, new ShareContactClickListener(activity)));
            attachmentView.addItem(new QuickAttachmentView.Item(com.zennonix.app.R.drawable.selector_quick_attachment_location,
                    com.zennonix.app.R.string.attach_list_send_location, new SendLocationClickListener(activity)));
            attachmentView.addItem(new QuickAttachmentView.Item(com.zennonix.app.R.drawable.selector_quick_attachment_dropbox,
                    com.zennonix.app.R.string.attach_list_dropbox, new DropboxClickListener(activity)));
            StoreManager storeManager = Alaska.getAppModels().getStoreManager();
            activity.storeMonitor = new StoreAttachmentMonitor(activity, storeManager, attachmentView);
            activity.storeMonitor.activate();
            Contact2 currentUser = activity.dataStore.getCurrentUser();
            activity.contactMonitor = new ContactAttachmentMonitor(activity, attachmentView, currentUser);
            activity.contactMonitor.activate();
        }
        return attachmentView;
    }

    static EmoticonItem createVoiceNotePanel(ConversationActivity activity) {
        VoiceNotePanel voiceNotePanel = new VoiceNotePanel(activity);
        voiceNotePanel.setVoiceNoteActionsListener(new ConversationVoiceNoteListener(activity));
        return voiceNotePanel;
    }

    static void showVoiceNotePanel(ConversationActivity activity) {
        activity.setVoiceNoteMode(true);
    }

    /**
     * apply() writes the flag without blocking the caller; the follow-up runnable is posted to the
     * UI thread and does not wait for the write.
     */
    static void markPrivacyTutorialShown(ConversationActivity activity) {
        SharedPreferences.Editor editor = Alaska.getAppPreferences().edit();
        editor.putBoolean("has_shown_privacy_and_control_tutorial", true);
        editor.apply();
        activity.runOnUiThread(new PrivacyTutorialRunnable(activity));
    }

    /**
     * && binds tighter than ||, so the result is true when the conversation is shareable, or when
     * the contact supports end-to-end and the activity is end-to-end capable.
     */
    static boolean isSecureChat(ConversationActivity activity, Contact2 contact) {
        return activity.isConversationShareable() || PassphraseUtil.supportsEndToEnd(contact) && activity.isEndToEndCapable();
    }

    /**
     * The cap applies only while the sticker loader is true. Example: 31 participants gives false,
     * plus a toast if showWarning is set; 30 participants gives true; with the loader false any
     * count gives true.
     */
    static boolean canShareWithParticipants(ConversationActivity activity, boolean showWarning) {
        boolean allowed = false;
        if (activity.isStickerLoadingLoader.get().booleanValue()
                && activity.conversationObservable.get().participants.size() > 30) {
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
        return activity.lastEvent != null && activity.lastEvent.timestamp != -1L
                && activity.lastEvent.timestamp + 30000L > System.currentTimeMillis();
    }

    public ConversationActivity() {
        // MainActivity.class is handed to the base activity; how the base uses it is decided
        // there.
        super(MainActivity.class);
    }

    public final void setListener(ConversationResultListener listener) {
        // Replaces the weak reference, so only the latest listener is kept and it is not kept
        // alive by the activity.
        listenerRef = new WeakReference<ConversationResultListener>(listener);
    }

    /**
     * Builds and shows the call options dialog. enableVideo is passed straight through; the Shred
     * flag and the prompt flag are worked out from the current contact and call state.
     */
    private void setRecordingEnabled(final boolean enableVideo) {
        boolean isStickerLoading = false;
        try {
            // If reading the loader throws TaskException, isStickerLoading stays false, so the
            // dialog behaves as if stickers are not loading.
            isStickerLoading = isStickerLoadingLoader.get().booleanValue();
        } catch (TaskException e) {
            // ignore
        }

        final Optional<Contact2> contact = contactGetLoader.get();
        final Conversation convo = dataStore.getConversation(inflatedConversationUri);
        final CallManager callManager = CallManager.get(this);
        // Shred is offered only if every condition holds. Evaluation stops at the first false one,
        // so get() is read only after isPresent() returns true.
        boolean mIsShredEnabled = !channelMode.get().booleanValue() &&
                !isStickerLoading &&
                contact.isPresent() &&
                contact.get().exists == TriState.YES &&
                contact.get().hasCapability(Contact2.Capability.Shred);
        boolean showPrompt;
        // The prompt is used only when the conversation is visible, the contact is present, and a
        // call with that contact is already active or ringing.
        if (!convo.isHidden && contact.isPresent()
                && (callManager.isCallActiveWith(contact.orNull()) || callManager.isCallRingingWith(contact.orNull()))) {
            showPrompt = true;
        } else {
            showPrompt = false;
        }
        // A final copy is needed because the anonymous listener below captures it; it is fixed
        // when the dialog opens, not when an option is picked.
        final boolean promptBeforeCall = showPrompt;
        new CallOptionsDialog(this, false, false, isStickerLoading, showPrompt, enableVideo, mIsShredEnabled,
                new CallOptionsDialog.Listener() {
                    @Override
                    public final void onOptionSelected(boolean voiceSelected, boolean videoSelected,
                            boolean shredSelected) {
                        // prepareCall runs before the choice is forwarded, and only when a call
                        // with the contact was active or ringing when the dialog opened.
                        if (promptBeforeCall) {
                            callManager.prepareCall();
                        }
                        ConversationActivity.onCallOptionChosen(ConversationActivity.this, videoSelected,
                                voiceSelected, shredSelected);
                    }
                }).show();
    }

    /**
     * Audio permission is checked first. Camera permission is checked only for video calls and
     * only after audio is granted, because && stops at the first false result, so at most one
     * permission request is raised per call.
     */
    private void startVoiceCall(final boolean isVideoCall) {
        if (PermissionUtils.checkOrRequestPermission(this, "android.permission.RECORD_AUDIO", 20,
                com.zennonix.app.R.string.rationale_record_audio)
                && (!isVideoCall || PermissionUtils.checkOrRequestPermission(this, "android.permission.CAMERA", 24,
                com.zennonix.app.R.string.rationale_camera))) {
            final Optional<Contact2> contact = contactGetLoader.get();
            // Nothing happens if the contact is absent or calling is disabled by
            // callEnabledLoader.
            if (contact.isPresent() && callEnabledLoader.get().booleanValue()) {
                final CallManager callManager = CallManager.get(this);
                // A call is blocked only when no call with this contact is up and another call or the
                // mobile data setting stands in the way
                boolean callAllowed = !(!callManager.isCallActiveWith(contact.get())
                        && !callManager.isCallRingingWith(contact.get())
                        && (callManager.isInCall() || !preferences.getBoolean("allow_mobile_calls", true)
                        && !mobileWarningControllerTask.isWifiConnected()));
                if (callAllowed) {
                    // The checks run in a fixed order: entitlement, then a pending key exchange in
                    // a shareable conversation, then the must-add-as-contact rule; only the first
                    // one that fails shows its dialog.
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
                        // The menu items switch to the in-call state and the call listener is
                        // added before the contact's existence is checked, so this happens even
                        // when no call is placed below.
                        setMenuItemVisible(videoMenuItem, false);
                        setMenuItemVisible(editMenuItem, false);
                        setMenuItemVisible(inCallMenuItem, true);
                        callManager.addListener(callListener);
                        Contact2 user = contact.get();
                        // A call is placed only for a contact whose exists flag is YES.
                        if (user != null && user.exists == TriState.YES) {
                            int error;
                            // An active telephony call gives error 19 without calling the media
                            // service; 19 maps to the other-phone-call message below.
                            if (callManager.telephonyMonitor.isCallActive()) {
                                error = 19;
                            } else {
                                // callState and remoteUser are set before makeCall, and the
                                // returned call id is stored whatever the error value is.
                                callManager.callState.set(Integer.valueOf(2));
                                callManager.remoteUser.set(user.uri);
                                BbmMediaCallService.MakeCallResult result = callManager.mediaCallService.get()
                                        .makeCall(MessageFormatter.getUri(user), MessageFormatter.rawDisplayName(user),
                                        isVideoCall);
                                callManager.callId = result.newCallId;
                                error = result.error;
                            }
                            // On any nonzero error resetCall runs before the message is shown;
                            // zero means success and onCallPlaced gets the video flag.
                            if (error != 0) {
                                callManager.resetCall();
                                String errorMsg;
                                // Several codes share one message. Any code not listed falls to
                                // the default, which puts the number into the text: error 7, for
                                // example, gives the unable-to-connect message with 7.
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
                            // Cleared after both success and failure, but only on the path where a
                            // call was attempted.
                            callManager.placingCall = false;
                        }
                        // Any open action mode is ended once the call path has run, and the field
                        // is cleared so it is not ended twice.
                        if (actionMode != null) {
                            actionMode.finish();
                            actionMode = null;
                        }
                    }
                } else {
                    // report the denied reason
                    boolean isWifi = false;
                    // Wi-Fi is read again here with its own fallback, so a TaskException counts as
                    // no Wi-Fi for the message choice.
                    try {
                        isWifi = mobileWarningControllerTask.isWifiConnected();
                    } catch (TaskException ex) {
                        // ignore
                    }
                    String errorMsg;
                    // The already-in-call message appears only when callInProgressLoader reads
                    // false; otherwise the mobile-data rule is checked, and if neither applies the
                    // empty string means no toast is shown.
                    if (!callInProgressLoader.get().booleanValue() && callManager.isInCall()) {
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
}
