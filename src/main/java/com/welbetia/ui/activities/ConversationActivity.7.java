/*
 * Runs the conversation screen. On each resume it reads the conversation URI and one kind of
 * incoming content from the launching Intent, then sends it down the matching path: media preview,
 * file attachment, forwarding, pre-filled input text, context attachment or partner-app setup. It
 * removes each extra once it has used it, so a later resume does not repeat the action. It then
 * activates the activity's update tasks and registers the recall, screenshot and call listeners.
 * When the window gains focus, a background task chooses between a tutorial, a tip or the soft
 * keyboard, and the list scrolls to a requested message. sendMessage turns the input box into
 * draftText and limits long text to 2000 characters.
 */
package com.welbetia.ui.activities;

import android.content.ClipData;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppLogger;
import com.zennonix.app.GlympseManager;
import com.zennonix.app.R;
import com.welbetia.async.Loader;
import com.welbetia.async.Task2;
import com.welbetia.async.TaskException;
import com.welbetia.async.TaskRunner;
import com.welbetia.bali.ui.main.base.BaseActivity;
import com.welbetia.call.CallManager;
import com.welbetia.coreconfig.RemoteConfig;
import com.welbetia.media.VideoFileUtil;
import com.welbetia.media.preview.MediaPreviewActivity;
import com.welbetia.messages.adapters.BaseMessageAdapter;
import com.welbetia.messages.validation.SafeValidator;
import com.welbetia.model.ChannelConstants;
import com.welbetia.model.Contact2;
import com.welbetia.model.Conversation;
import com.welbetia.model.DataStore;
import com.welbetia.model.PartnerApp;
import com.welbetia.conversation.format.PartnerAppRequest;
import com.welbetia.models.LargeMessageState;
import com.welbetia.ui.BaseView;
import com.welbetia.ui.EmoticonInputPanel;
import com.welbetia.ui.SendEditText;
import com.welbetia.ui.adapters.MessageListAdapter;
import com.welbetia.ui.messages.LargeMessageLoader;
import com.welbetia.ui.views.BbmBubbleListView;
import com.welbetia.ui.widget.TechTipView;
import com.welbetia.util.ConversationLifecycle;
import com.welbetia.util.FileUtils;
import com.welbetia.util.ObservableValue;
import com.welbetia.util.ScreenshotDetector;
import com.welbetia.util.StringUtils;
import com.welbetia.util.TechTipDismissListener;
import com.welbetia.util.TriState;
import com.welbetia.util.UiUtils;
import com.welbetia.util.tracking.LifecycleTracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.common.base.Optional;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ConversationActivity extends BaseActivity {

    /**
     * String form of the partner-app content type, copied into contextContentType when the Intent
     * carries partner-app extras.
     */
    static final String partnerAppContentType = ChannelConstants.ChannelKind.Message.ContentType.PartnerAppContent.toString();

    /**
     * When true at resume, the lower input panel is switched to Glympse mode and the flag is
     * cleared, so this happens once.
     */
    private boolean isLoading;

    private BbmBubbleListView bubbleListView;

    private MessageListAdapter messageAdapter;

    private MenuItem menuItem;

    private ActionMode actionMode;

    /**
     * Holds the normalized input text between sendMessage calls and is reset to "" after each send
     * attempt.
     */
    private String draftText;

    /**
     * Source to observe whether the current conversation is a contact.
     */
    Loader<Boolean> isContactObservable;

    /**
     * Conversation object used to populate UI
     */
    Loader<Conversation> conversationSource;

    /**
     * Read from the Intent on every resume; a null or empty value makes the activity finish before
     * any data is opened.
     */
    String conversationUri;

    SendEditText messageInput;

    // Private SharedPreferences used to track whether the tutorial has been shown
    private SharedPreferences preferences;

    /**
     * Context content identifier taken from the Intent and removed from it, so it is only picked
     * up once.
     */
    String contextContentId;
    /**
     * Set directly from the Intent, or filled later by a background PIN lookup when the contact is
     * found.
     */
    private String contextUserUri;
    String contextContentType;

    /**
     * Extras for partner-app content; the "appId" entry selects the partner app to load.
     */
    private HashMap<String, String> appExtras;

    EmoticonInputPanel inputPanel;

    Loader<Boolean> enabledFlag;

    private Loader<Boolean> channelMode;

    private Loader<Boolean> callInProgress;

    /**
     * User's contact object, or an absent value if the contact has not yet been loaded.
     */
    Loader<Optional<Contact2>> contactObservable;

    /**
     * Holds the message-too-long dialog shown by sendMessage.
     */
    private android.support.v7.app.AlertDialog dialog;

    private ConversationLifecycle bannerController;

    private LifecycleTracker conversationDataHelper;

    private TechTipView suggestionPopup;

    DataStore dataStore;

    SafeValidator messageValidator;

    RemoteConfig remoteConfig;

    /**
     * Starts absent, so no header view exists until a value is set.
     */
    private final ObservableValue<Optional<BaseView>> headerContent =
            new ObservableValue<>(Optional.<BaseView>absent());

    /**
     * Only logs connection failures; no retry or user message follows.
     */
    private final GoogleApiClient.OnConnectionFailedListener connectionFailedListener = new GoogleApiClient.OnConnectionFailedListener() {
        @Override
        public final void onConnectionFailed(ConnectionResult connectionResult) {
            AppLogger.logError("GoogleApiClient failed to connect");
        }
    };

    private final ConversationMonitor conversationMonitor = new ConversationMonitor();

    final Handler handler = new ConversationHandler(this);

    /**
     * handlePendingRefresh clears the editing state only while this is true.
     */
    boolean isEditing = false;

    /**
     * Copies the selected text to the clipboard.
     */
    private final class CopyTextAction extends ConversationTextAction {

        private CopyTextAction() {
            super();
        }

        /**
         * Wraps the selection in plain-text ClipData, puts it on the clipboard and shows a
         * centered confirmation toast; returning true reports the text as handled.
         */
        @Override
        protected final boolean handleText(StringBuilder selectedText) throws TaskException {
            ClipData clipData = ClipData.newPlainText("simple text", selectedText.toString());
            UiUtils.copyToClipboard(ConversationActivity.this, clipData);
            UiUtils.showToast(ConversationActivity.this, getString(R.string.chat_copied), Gravity.CENTER,
                    0, 0, 0);
            return true;
        }
    }

    /**
     * Represents a callback which will be called upon completion of some event.
     */
    public interface Callback {
        void onComplete();
    }

    /**
     * Consumes the Intent's extras in a fixed priority order and removes each one once used,
     * because onResume runs again on every return to the screen and must not repeat a send or
     * preview.
     */
    @Override
    protected void onResume() {
        super.onResume();

        conversationUri = getIntent().getStringExtra("conversation_uri");
        AppLogger.logDebug("mConversationUri=" + conversationUri);
        // If the URI check fails the helper reports it, and onResume returns before the data store
        // or the adapter is touched.
        if (UiUtils.finishOnFailedCheck(this, ((conversationUri != null) && !conversationUri.isEmpty()), "No conversation URI specified in Intent")) {
            return;
        }
        dataStore.openConversation(conversationUri);
        messageAdapter.refresh();

        // Image paths shared into the conversation.
        String[] imagePathList = getIntent().getStringArrayExtra("image_path_upload_list");
        // Drops null entries and paths inside the app's own data directory; for example three
        // paths with one null and one under the data dir leave an array of one.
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
        // If filtering removed every path, the length is 0 and no preview is started.
        if (imagePathList != null && imagePathList.length > 0) {
            AppLogger.logDebug("ConversationActivity.onResume: have " + imagePathList.length + " extra image paths");
            final String[] imagePaths = imagePathList;
            // The preview is deferred until the chat is ready; the array is copied into a final
            // local so the callback can capture it.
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
            // Removed at once, even though the preview runs later, so a second resume cannot queue
            // the same images again.
            getIntent().removeExtra("image_path_upload_list");
        }
        Alaska.getInstance().updateGlympse();
        GlympseManager.getInstance().setEnabled(true);
        panelRefreshTask.activate();
        inviteUpdateTask.activate();
        headerUpdateTask.activate();
        bannerController.onResume();
        updateTask.activate();
        // Worked example: with padding 8 px and line height 40 px the limit is 8*2 + (int)(4.3*40)
        // = 16 + 172 = 188 px.
        messageInput.setMaxHeight(getResources().getDimensionPixelSize(R.dimen.conversation_message_input_box_padding)
                                      * 2 + (int)(4.3f * messageInput.getLineHeight())); // Max height is to show 4.3 lines.
        loadDraftTask.activate();

        // Process file from outside the app.
        if (getIntent().getStringExtra("allFilesPath") != null && !getIntent().getStringExtra(
                    "allFilesPath").isEmpty()) {

            String filepath = getIntent().getStringExtra("allFilesPath");

            // Files inside the app's own storage are ignored; images and videos go to the preview
            // screen, and any other file is attached as a file transfer.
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
            getIntent().removeExtra("allFilesPath");
            // Shared text is also removed here, so a file share does not later fill the input box
            // on the next resume.
            getIntent().removeExtra("sharedText");
        } else if (getIntent().getStringExtra("forwardLargeMessageToConversation") != null) {
            String messageId = getIntent().getStringExtra("forwardLargeMessageToConversation");
            // The listener forwards the large message by its file ID once the loader has resolved
            // it.
            LargeMessageLoader action = new LargeMessageLoader(messageId, this, new LargeMessageLoader.Listener() {
                @Override
                public final void onLoaded(String messageId, String fileId) {
                    LargeMessageState largeMessage = new LargeMessageState(fileId);
                    Alaska.getMainModel().send(DataStore.Requests.forwardedMessage(messageId, conversationUri,
                                                                      ChannelConstants.ChannelKind.Message.ContentType.LargeMessage).attach(largeMessage));
                }
            });
            // The extra is removed before execute so the forward is not started twice even if the
            // loader is slow.
            getIntent().removeExtra("forwardLargeMessageToConversation");

            action.execute(new Void[0]);
        } else if (getIntent().getStringExtra("forwardMessageToConversation") != null) {
            String text = getIntent().getStringExtra("forwardMessageToConversation");
            getIntent().removeExtra("forwardMessageToConversation");

            // Send forwarded message.
            final String messageText = StringUtils.normalizeText(text);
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
            // Clears any existing input before inserting the shared text, so the two are not
            // mixed.
            messageInput.setText("");
            messageInput.append(getIntent().getStringExtra("sharedText"));
            getIntent().removeExtra("sharedText");
        } else if (!TextUtils.isEmpty(getIntent().getStringExtra("contextContentId"))) {
            contextContentId = getIntent().getStringExtra("contextContentId");
            getIntent().removeExtra("contextContentId");

            // An explicit user URI takes precedence; the PIN is only used when no URI is given.
            if (!TextUtils.isEmpty(getIntent().getStringExtra("contextUserUri"))) {
                contextUserUri = getIntent().getStringExtra("contextUserUri");
                getIntent().removeExtra("contextUserUri");
            } else if (!TextUtils.isEmpty(getIntent().getStringExtra("contextUserPin"))) {
                final String pin = getIntent().getStringExtra("contextUserPin");
                if (!TextUtils.isEmpty(pin)) {
                    // Returns false while the contact's existence is MAYBE, reporting the task as
                    // not finished; a NO result leaves contextUserUri unchanged.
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

            // contextContentType keeps any earlier value when the Intent has none, so the
            // attachment task runs only if some type is known.
            if (!TextUtils.isEmpty(contextContentType)) {
                attachmentTask.activate();
            }
        } else if (getIntent().getSerializableExtra("contextContentType_partnerAppContent") != null) {
            contextContentType = partnerAppContentType;
            // The extra is cast to a String map without a type check, so a different serializable
            // type would fail here.
            appExtras = (HashMap<String, String>)getIntent().getSerializableExtra("contextContentType_partnerAppContent");

            getIntent().removeExtra("contextContentType_partnerAppContent");

            if (appExtras != null) {
                String appId = appExtras.get("appId");
                final PartnerAppRequest partnerAppRequest = new PartnerAppRequest(appId);

                // Waits while the partner app is MAYBE, and skips setPartnerApp when the activity
                // has already been destroyed.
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

        // Clears all notifications and marks this conversation as active in the notification
        // manager.
        Alaska.getNotificationManager().cancelAll();
        Alaska.getNotificationManager().setActiveConversation(conversationUri);

        AppLogger.logPerformance("close", "Conversation");

        conversationDataHelper.start();
        resetTask.activate();
        inputStateTask.activate();

        CallManager callManager = CallManager.getInstance(this);

        // The screenshot listener is added to the call manager only while a call is in progress.
        if (callInProgress.get().booleanValue()) {
            callManager.addListener(screenshotListener);
        }

        // Registers the recall result listener with the data store's recall state on each resume.
        dataStore.recallState.listeners.register(recallResultListener);

        ScreenshotDetector.register(screenshotCallback);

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
        return VideoFileUtil.isVideoFile(filePath) || FileUtils.isImageFile(filePath);
    }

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
     * Runs only when focus is gained: it activates read tracking, starts the tutorial and keyboard
     * task, and handles a one-time scroll request.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            messageAdapter.readTracker.activate();
            TaskRunner.run(new Task2() {
                @Override
                public final boolean run() throws TaskException {
                    // Stays true unless the conversation's existence is still MAYBE, in which case
                    // the task reports itself as not finished.
                    boolean done = true;
                    if (conversationSource != null) {
                        Conversation conversation = conversationSource.get();
                        Optional<Contact2> contactOpt = contactObservable.get();
                        boolean isContact = isContactObservable.get();
                        if (conversation != null) {
                            final boolean hasShownTutorial = preferences.getBoolean("has_shown_privacy_and_control_tutorial", false);
                            final boolean hasShownOuterCircleTip = preferences.getBoolean("has_shown_outer_circle_conversation_tip", false);
                            // The privacy tutorial is for 1-to-1 writable chats with non-contacts
                            // and the outer-circle tip is for contacts; both are skipped when a
                            // context user and content type are both set. Otherwise the keyboard
                            // is shown, unless the contact should be skipped.
                            if (conversation.exists == TriState.YES) {
                                if (!conversation.isMultiChat && !conversation.isReadOnly && !isContact && !hasShownTutorial
                                        && (TextUtils.isEmpty(contextUserUri) || TextUtils.isEmpty(contextContentType))) {
                                    // Show full tutorial
                                    showPrivacyTutorial();
                                } else if (!conversation.isMultiChat && !conversation.isReadOnly && isContact && !hasShownOuterCircleTip
                                           && (TextUtils.isEmpty(contextUserUri) || TextUtils.isEmpty(contextContentType))) {
                                    // Show tutorial about outer circle
                                    inputPanel.closeLowerPanel();
                                    View rootView = getWindow().getDecorView();
                                    // The tip is attached to the window's decor view, and the
                                    // lower panel is closed first so the two do not overlap.
                                    suggestionPopup = new TechTipView(ConversationActivity.this, R.layout.view_tech_tip_outer_circle_conversation);
                                    suggestionPopup.setOnDismissListener(new TechTipDismissListener());
                                    suggestionPopup.show(rootView);
                                } else if (messageInput != null && !shouldSkipContact(contactOpt.orNull())) {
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
            // Removed before parsing, so a bad or missing ID is only processed once.
            getIntent().removeExtra("scrollToMessageId");
            try {
                if (!TextUtils.isEmpty(initId)) {
                    // A non-numeric ID throws NumberFormatException, which is logged and otherwise
                    // ignored.
                    long initIdLong = Long.parseLong(initId);
                    if (bubbleListView != null && messageAdapter != null) {
                        BaseMessageAdapter adapter = messageAdapter;
                        // Linear scan for the adapter item whose ID matches; for IDs [10, 11, 12]
                        // and target 12, pos becomes 2, and a missing ID leaves -1 so no scroll
                        // happens.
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
        // The tip is allowed only outside channel mode and when the enabled flag is true.
        return !channelMode.get().booleanValue()
               && enabledFlag.get().booleanValue();
    }

    /**
     * Clears the editing state and resets the activity only while an edit is in progress.
     */
    private void handlePendingRefresh() {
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
        // Read before the text checks because an open attachment view lets whitespace-only text
        // through.
        boolean isAttachment = inputPanel.isAttachmentViewShown();

        // Use the value read the first time. The second time the text box will be empty and we'll end up storing the empty text as a draft.
        if (draftText == null || draftText.equals("")) {
            draftText = StringUtils.normalizeText(messageInput.getText().toString());
        }

        // If the text is whitespace only and no attachment view is shown, draftText is reset and
        // the method returns.
        if (draftText.trim().isEmpty() && !isAttachment) {
            // Don't send new lines!
            draftText = "";
            return;
        }
        // 2000 characters is the limit: for example 2500 characters with an attachment or a
        // timebomb shows the dialog, while without either the full text goes to the overload with
        // the flag set.
        final boolean showTooLongDialog = draftText.length() > 2000;
        if (showTooLongDialog && (isAttachment || inputPanel.hasTimebombValue())) {
            // Captured in a local because draftText is reset to "" below, before the user can
            // press a button.
            final String longText = draftText;
            dialog = UiUtils.showMessageTooLongDialog(this, new DialogInterface.OnClickListener() {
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
        // Reset on every path that reaches here, so the next call reads fresh input from the box.
        draftText = "";
    }
}
