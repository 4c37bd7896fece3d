/*
 * Runs the conversation screen and routes what the user composes to the right send call on the
 * shared data store. sendMessage chooses one path from the pending context fields: a large-message
 * upload, a quote, a pending file, a Dropbox chooser attachment, a shared channel post, a context
 * reply, a timed or plain text, or a partner-app message. After any path it clears the input and
 * the context. The fields that pick the path are filled in by other methods and are blanked or
 * nulled here after each send. Lifecycle methods pair up: onStart connects the Google API client
 * and onStop disconnects it, onPause removes listeners and saves the draft, and onDestroy persists
 * the zoom factor and releases views and observables. Location sharing runs requestLocation, then
 * prepareLocation, then onLocationReceived, then a reverse-geocode task; saveVoiceNote copies a
 * recorded file to external storage.
 */
package com.welbetia.ui.activities;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;

import com.zennonix.app.Alaska;
import com.zennonix.app.ForegroundTracker;
import com.zennonix.app.Logger;
import com.zennonix.app.PYK.PykEntry;
import com.welbetia.assetssharing.AssetSharingState;
import com.welbetia.bali.ui.channels.ChannelsMainToolbar;
import com.welbetia.bali.ui.main.base.BaseActivity;
import com.welbetia.call.CallManager;
import com.welbetia.contacts.ContactsSync;
import com.welbetia.model.Appointment;
import com.welbetia.model.Channel;
import com.welbetia.model.ChannelConstants;
import com.welbetia.data.ChannelPost;
import com.welbetia.model.Conversation;
import com.welbetia.model.DataStore;
import com.welbetia.data.User;
import com.welbetia.data.UserProfile;
import com.welbetia.gallery.ui.GalleryActivity;
import com.welbetia.messages.helpers.MessageHelper;
import com.welbetia.models.LargeMessageState;
import com.welbetia.util.ObservableValue;
import com.welbetia.async.Task;
import com.welbetia.async.TaskException;
import com.welbetia.async.TaskRunner;
import com.welbetia.ui.ChatOverlay;
import com.welbetia.ui.EmoticonInputPanel;
import com.welbetia.ui.EmoticonPanelViewLayout;
import com.welbetia.ui.SelectionHelper;
import com.welbetia.ui.SendEditText;
import com.welbetia.ui.dialogs.ConversationDialog;
import com.welbetia.ui.messages.LargeMessageTask;
import com.welbetia.ui.views.BbmBubbleListView;
import com.welbetia.ui.widget.AnchoredPopup;
import com.welbetia.util.ChannelUtils;
import com.welbetia.util.FileUtils;
import com.welbetia.util.LocationUtil;
import com.welbetia.async.MutableValue;
import com.welbetia.util.PartnerAppUtil;
import com.welbetia.util.PermissionUtils;
import com.welbetia.util.RepeatingTask;
import com.welbetia.util.ScreenshotDetector;
import com.welbetia.util.StringUtils;
import com.welbetia.util.ThumbnailUtil;
import com.welbetia.util.TriState;
import com.welbetia.util.UiUtils;
import com.welbetia.util.helpers.LifecycleHelper;
import com.bumptech.glide.Glide;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.common.base.Optional;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most fields are set up outside the methods shown and are read by several of them. sendMessage
 * reads the context fields and then clears them, and onPause and onDestroy dispose the observables
 * and tasks.
 */
public class ConversationActivity extends BaseActivity {
    /**
     * Holds the string form of the enum value, computed once when the class loads, so callers can
     * compare it with plain strings.
     */
    public static final String REFERENCED_RECENT_UPDATE_TYPE =
            ChannelConstants.ChannelKind.MessageOptions.ContentType.ReferencedBbmRecentUpdate.toString();
    /**
     * sendMessage compares this with contextContentType to tell a partner-app message from other
     * context types.
     */
    static final String partnerAppContentType =
            ChannelConstants.ChannelKind.MessageOptions.ContentType.PartnerAppContent.toString();
    AnchoredPopup popupWindow;
    private BbmBubbleListView bubbleListView;
    private LinearLayoutManager layoutManager;
    private ConversationAdapter messageAdapter;
    private MenuItem primaryMenuItem;
    private MenuItem secondaryMenuItem;
    private ObservableValue<Optional<PykEntry>> conversationObservable;
    ObservableValue<Boolean> isContactObservable;
    private ObservableValue<List<String>> pendingUserIdsObservable;
    private ObservableValue<Optional<UserProfile>> currentUserContact;
    private TaskRunner loadMonitor;
    ObservableValue<Conversation> conversationSource;
    /**
     * This is the target of most sends, the key for the saved draft and background state, and the
     * value onNewIntent compares against.
     */
    String conversationUri;
    private GoogleApiClient googleApiClient;
    private SelectionHelper messageSelectionHelper;
    SendEditText messageInput;
    /**
     * sendMessage sets this to "" rather than null after a send, so isPinMessage's null check
     * alone does not end the share-post path; the blanked type does.
     */
    String contextContentId;
    private String contextUserUri;
    /**
     * Holds values such as "contextContentType_quote" and "contextContentType_sharePost", or a
     * type name passed to ContentType.parse for context replies.
     */
    String contextContentType;
    String appMessageText;
    private HashMap<String, String> appExtras;
    private EmoticonPanelViewLayout emoticonLayout;
    EmoticonInputPanel inputPanel;
    ObservableValue<Boolean> enabledFlag;
    private ObservableValue<Boolean> channelMode;
    private ObservableValue<Boolean> auxiliaryFlag;
    private ObservableValue<Boolean> isFavoriteObservable;
    private ObservableValue<Boolean> callInProgress;
    private ObservableValue<Boolean> callsEnabled;
    private ObservableValue<Boolean> allMessagesRecallable;
    ObservableValue<Optional<User>> contactObservable;
    private android.support.v7.app.AlertDialog alertDialog;
    private TaskRunner refreshMonitor;
    private ObservableValue<AssetSharingState> assetSharingProvider;
    private ConversationInputController inputController;
    /**
     * When a timed file is sent this file is deleted, and it is set to null after every send
     * whatever the path.
     */
    Uri cameraFileUri;
    private RepeatingTask repeatingTask;
    private LifecycleHelper lifecycleHelper;
    private ConversationDialog conversationDialog;
    private AnchoredPopup activePopup;
    private ChannelsMainToolbar channelsToolbar;
    DataStore dataStore;
    MessageHelper messageHelper;
    /**
     * Starts absent; onDestroy dismisses any overlay still held and sets it back to absent.
     */
    private final MutableValue<Optional<ChatOverlay>> headerContent =
            new MutableValue<>(Optional.<ChatOverlay>absent());
    /**
     * A Handler built with no arguments is tied to the looper of the thread that constructs the
     * activity, so posted runnables run on that thread.
     */
    private final Handler mainHandler = new Handler();
    /**
     * It only logs. onStart registers it and onStop unregisters it, matching the client's connect
     * and disconnect.
     */
    private final GoogleApiClient.OnConnectionFailedListener connectionFailedListener = new GoogleApiClient.OnConnectionFailedListener() {
        @Override
        public final void onConnectionFailed(ConnectionResult result) {
            Logger.warn("GoogleApiClient failed to connect", new Object[0]);
        }
    };
    private final AttachmentLauncher actionTask = new AttachmentLauncher();
    private final EmailTextAction emailTextAction = new EmailTextAction();
    /**
     * While true, the quote, file, attachment, context-reply and app-message paths in sendMessage
     * are skipped.
     */
    boolean isEditing = false;
    private boolean isPendingPermission = false;
    private boolean awaitingLocationSettings = false;
    /**
     * A non-empty value sends the file on the next send. sendMessage nulls it afterwards so the
     * file is not sent twice.
     */
    private String pendingFilePath = null;
    private JSONObject pendingJson = null;
    /**
     * When present and not editing, the chooser result's link, name, size and thumbnails become a
     * shared-URL message.
     */
    com.dropbox.chooser.android.DbxChooser.Result pendingAttachment = null;
    // Retries once the attempt counter has reached its limit
    private final Runnable pingResetRunnable = new Runnable() {
        @Override
        public final void run() {
            // Removes any other queued copy of this runnable so a single check runs even if it was
            // posted more than once.
            ConversationActivity.this.mainHandler.removeCallbacks(this);
            // Acts only when the counter is 3 or more. Below that the run does nothing.
            if (ConversationActivity.this.pendingAttempts >= 3) {
                ConversationActivity.this.onRetryLimitReached();
                ConversationActivity.this.resetRetries();
            }
        }
    };
    /**
     * -1 means "not looked up yet". sendMessage caches the id once a lookup returns a positive
     * value.
     */
    private long contactId = -1L;

    /**
     * Copies the composed text to the clipboard as plain text and shows a toast centred on screen
     * (Gravity.CENTER). It always reports success.
     */
    private final class CopyTextAction extends ConversationTextAction {
        private CopyTextAction() {
            super();
        }

        @Override
        protected final boolean handleText(StringBuilder text) throws TaskException {
            ClipData clipData = ClipData.newPlainText("simple text", text.toString());
            UiUtils.copyToClipboard(ConversationActivity.this, clipData);
            UiUtils.showToastAt(ConversationActivity.this, ConversationActivity.this.getString(com.zennonix.app.R.string.chat_copied), Gravity.CENTER,
                    0, 0, 0);
            return true;
        }
    }

    public interface Callback {
        void onComplete();
    }

    /**
     * The branches are checked in a fixed order, and only the first match runs: forced large
     * message, quote, pending file, pending attachment, shared channel post, non-empty plain text,
     * then app message. A quote with a pending file still goes out as a quote, because the quote
     * test comes first. The cleanup at the end runs after every branch, even the asynchronous
     * share-post one.
     */
    private void sendMessage(boolean sendAsStarred, boolean forceLargeMessage, String textToSend) {
        // Needs a non-null content id and the share-post type. The id may be "" after an earlier
        // cleanup, but the type is blanked at the same time.
        boolean isPinMessage = contextContentId != null
                && "contextContentType_sharePost".equals(contextContentType);
        // A quote also needs the stored quote JSON and is ignored while editing.
        boolean isQuotedMessage = "contextContentType_quote".equals(contextContentType) && !isEditing && pendingJson != null;
        boolean isAppMessage = contextContentType != null && partnerAppContentType.equals(contextContentType);
        boolean isPendingFile = !TextUtils.isEmpty(pendingFilePath) && !isEditing;
        boolean isPendingAttachment = pendingAttachment != null && !isEditing;
        // Both priorities come from the same high-priority toggle but are different enum types.
        // Message builders take the MessageOptions one, and text requests and timed text take the
        // MessageRequest one.
        ChannelConstants.ChannelKind.MessageOptions.Priority highPriority =
            inputPanel.getIsHighPriority() ? ChannelConstants.ChannelKind.MessageOptions.Priority.High :
                ChannelConstants.ChannelKind.MessageOptions.Priority.None;
        ChannelConstants.ChannelKind.MessageRequest.Priority requestPriority =
            inputPanel.getIsHighPriority() ? ChannelConstants.ChannelKind.MessageRequest.Priority.High :
                ChannelConstants.ChannelKind.MessageRequest.Priority.None;

        // The text goes to LargeMessageTask, and the message is only built in its listener.
        // resetState is not called on this path.
        if (forceLargeMessage) {
            LargeMessageTask.Listener createListener = new LargeMessageTask.Listener() {
                @Override
                public final void onLoaded(String largeMessageId, String blobId) {
                    // This task sends the larger message to the conversation
                    LargeMessageState state = new LargeMessageState(blobId);
                    // Nothing is sent unless both the blob id and the large message id are
                    // non-empty.
                    if (!TextUtils.isEmpty(state.blobId) && !TextUtils.isEmpty(largeMessageId)) {
                        Alaska.getMainModel().sendMessage(DataStore.AppRequestFactory.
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
            dataStore.sendMessage(DataStore.AppRequestFactory.newMessage(textToSend,
                    conversationUri, ChannelConstants.ChannelKind.MessageOptions.ContentType.Quote).quote(pendingJson)
                    .priority(highPriority));
            resetState();
        } else if (isPendingFile && !isEditing) {
            // Timed mode sends the file to a one-element list holding this conversation, with the
            // chosen countdown. The camera capture is deleted only on this timed path.
            if (inputPanel.isTimebombEnabled()) {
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
            // Cleared before resetState so a second press of send does not resend the same file.
            pendingFilePath = null;
            resetState();
        } else if (isPendingAttachment && !isEditing) {
            // For example, text "hi" and link L give "hi\nL", and empty text gives just "L".
            String messageText = textToSend;
            if (!TextUtils.isEmpty(messageText)) {
                messageText += "\n";
            }
            messageText += pendingAttachment.getLink().toString();
            JSONArray thumbArray = ThumbnailUtil.buildThumbnailArray(pendingAttachment.getIcon(),
                pendingAttachment.getThumbnails());
            JSONObject attachmentObject = null;
            // If any put in the chained build throws, attachmentObject stays null. If a later put
            // throws, it keeps the fields already added. In both cases the message is still sent.
            try {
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
            dataStore.sendMessage(DataStore.AppRequestFactory.newMessage(messageText,
                    conversationUri, ChannelConstants.ChannelKind.MessageOptions.ContentType.SharedUrl).sharedUrl(attachmentObject)
                    .priority(highPriority));
            resetState();
        } else if (isPinMessage) {
            if (contextContentType.equals("contextContentType_sharePost")) {
                // These values are copied into finals for the task. The typed text is read now, at
                // send time, not when the task runs.
                final ChannelConstants.ChannelKind.MessageOptions.Priority sticky = highPriority;
                final String postId = contextContentId;
                final String typedText = messageInput.getText().toString().trim();
                // The task returns false, without resetting, while the post's or the channel's
                // existence is still MAYBE. Once the post is known to be missing, or the channel
                // is known either way, it calls resetState and returns true, even when nothing was
                // sent.
                TaskRunner.start(new Task() {
                    @Override
                    public final boolean execute() throws TaskException {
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
                                    // This uses the input field as it stood when send was pressed,
                                    // not textToSend.
                                    String messageText = typedText;

                                    // Check if we are a Pin Message, and if so, pass the content in a shared post structure.
                                    JSONObject jsonObj = ChannelUtils.createSharedPostJson(post, channel, messageText);
                                    if (jsonObj != null) {
                                        String uri;
                                        // The conversation URI is used when enabledFlag or
                                        // isContactObservable is true, otherwise the context user
                                        // URI. If the chosen one is empty, a warning is logged and
                                        // no message is sent.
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
                                            // For example, typed "look", channel name N, channel
                                            // URL U, title T and post URL P build "look\nN
                                            // U\n\nT\nP". Blank typed text is replaced by the
                                            // default string, and a blank title drops its line.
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

                                            dataStore.sendMessage(DataStore.AppRequestFactory.newMessage(msg.toString(),
                                                    uri, ChannelConstants.ChannelKind.MessageOptions.ContentType.SharedChannelPost)
                                                    .sharedChannelPost(jsonObj).priority(sticky));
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
            // A context reply goes to contextUserUri, not the conversation, with its content type
            // parsed from contextContentType.
            if (!TextUtils.isEmpty(contextContentId) && !isEditing) {
                dataStore.sendMessage(DataStore.AppRequestFactory.newMessage(textToSend,
                        contextUserUri, ChannelConstants.ChannelKind.MessageOptions.ContentType.parse(contextContentType))
                        .contextId(contextContentId)
                        .priority(highPriority)
                );
            } else if (inputPanel.isTimebombEnabled()) {
                // Timed text takes the request-style priority, while context replies take the
                // message-option priority.
                dataStore.sendTimedText(textToSend, conversationUri, inputPanel.getTimebombCount(), requestPriority);
            } else {
                dataStore.sendRequest(DataStore.AppRequestFactory.newTextRequest(textToSend,
                        com.google.common.collect.Lists.newArrayList(new String[] {conversationUri}))
                        .priority(requestPriority));
            }
        } else if (isAppMessage && !isEditing) {
            // Missing keys give null, so each value may be null when passed on.
            String appId = appExtras.get("appId");
            String appMessage = appExtras.get("appMessage");
            String appContext = appExtras.get("appContext");
            String receiverUri = appExtras.get("receiverUri");
            String incomingClickable = appExtras.get("incomingClickable");
            String outgoingClickable = appExtras.get("outgoingClickable");

            // An empty receiverUri falls back to the current contact's URI when a contact is
            // present. Otherwise the empty or null value is passed through.
            String targetUri = TextUtils.isEmpty(receiverUri) && contactObservable.get().isPresent()
                    ? contactObservable.get().get().uri : receiverUri;

            PartnerAppUtil.sendAppMessage(dataStore, appId, appMessage, appContext, textToSend, targetUri,
                    PartnerAppUtil.buildServerCode(this, appExtras), incomingClickable, outgoingClickable, highPriority);
            // Cleared so a later send does not repeat the app message.
            appExtras = null;
            appMessageText = null;
        }

        // This cleanup runs for every branch, so the input is emptied before the asynchronous
        // share-post task or the large-message upload has finished.
        messageInput.setText("");
        if (inputController != null) {
            inputController.reset();
        }

        // Clear the context content reference
        if (!TextUtils.isEmpty(contextContentId)) {
            // Blanked to "" rather than null, so later checks must use isEmpty, not a null test.
            contextContentId = "";
        }

        if (!TextUtils.isEmpty(contextContentType)) {
            contextContentType = "";
            // The attachment task is disposed only when a context type was set and a context user
            // URI exists.
            if (!TextUtils.isEmpty(contextUserUri)) {
                attachmentTask.dispose();
            }
        }
        showAttachmentPreview(false);
        inputPanel.resetInput();
        cameraFileUri = null;

        // The contact id is looked up once and cached. If the lookup gives 0 or less, it is tried
        // again on the next send, and the contact is updated only with a positive id.
        if (PermissionUtils.canAccessContacts(this) && contactObservable.get().isPresent()) {
            if (contactId <= 0L) {
                contactId = ContactsSync.findContactId(this, contactObservable.get().get());
            }
            if (contactId > 0L) {
                ContactsSync.updateContact(this, contactId);
            }
        }
    }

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
                // Both sides are canonicalised, so a name such as "../x" resolves outside the
                // storage root. That raises an IOException, which ends in the failure toast.
                String basePath = new File(Environment.getExternalStorageDirectory().getPath()).getCanonicalPath();
                if (!sink.getCanonicalPath().startsWith(basePath + File.separator)) {
                    throw new IOException("invalid file name: " + filename);
                }
                InputStream in = new FileInputStream(source);
                // The nested finally blocks close the output before the input, and each closes
                // even if the copy throws.
                try {
                    OutputStream out = new FileOutputStream(sink);
                    try {
                        // Transfer bytes from in to out
                        byte[] buf = new byte[2048];
                        int len;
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
                // Readable by every user (ownerOnly false). A failure here is only logged, and the
                // success toast is still shown.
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

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        messageAdapter.getEphemeralPressed().get();
        if ((messageAdapter.getEphemeralPressed().get() || messageAdapter.getEphemeralViewing().get())
                && (ev.getAction() == 3 || ev.getAction() == 1)) {
            Logger.debug("Ephemeral message released", ConversationActivity.class);
            messageAdapter.getEphemeralPressed().set(Boolean.valueOf(false));
            messageAdapter.getEphemeralViewing().set(Boolean.valueOf(false));
            EphemeralViewActivity.close(this);
        }
        // While the ephemeral view flag is still set, every touch is consumed here and never
        // reaches the views.
        if (messageAdapter.getEphemeralViewing().get().booleanValue()) {
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    private void openFilePicker() {
        String permission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
        // Continues only when checkOrRequest returns true. The picker result comes back under
        // request code 6.
        if (PermissionUtils.checkOrRequest(this, permission, 28, com.zennonix.app.R.string.rationale_write_external_storage)) {
            Intent intent = new Intent(this, FilePickerActivity.class);
            intent.putExtra("extra_save_mode", false);
            intent.putExtra("extra_conversation_uri", conversationUri);
            intent.putExtra("extra_allow_video", canAttachVideo());
            startActivityForResult(intent, 6);
        }
    }

    /**
     * Returns true only when the gallery was actually launched. That needs the storage permission
     * and a passing participant-limit check, and the result comes back under code 5.
     */
    private boolean canAttach() {
        boolean showGallery;
        String permission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (PermissionUtils.checkOrRequest(this, permission, 27, com.zennonix.app.R.string.rationale_write_external_storage)
                && checkShareParticipantLimit()) {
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
        // Video is offered only when asset sharing is available and timed mode is off, for both
        // the gallery and the file picker.
        return assetSharingProvider.get().isAvailable() && !inputPanel.isTimebombEnabled();
    }

    /**
     * With permission granted and location on, the location is prepared at once. Otherwise the
     * enable prompt is posted to run on a later pass of the main loop, and tapping it sets
     * awaitingLocationSettings.
     */
    final void requestLocation() {
        String permission = android.Manifest.permission.ACCESS_FINE_LOCATION;
        if (PermissionUtils.checkOrRequest(this, permission, 21, com.zennonix.app.R.string.rationale_access_location)) {
            if (LocationUtil.isLocationEnabled(this)) {
                prepareLocation();
            } else {
                mainHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        LocationUtil.showEnableLocationPrompt(ConversationActivity.this, new View.OnClickListener() {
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

    @Override
    protected void onStop() {
        // The client is disconnected before its listeners are removed, mirroring onStart, which
        // registers them before connecting.
        googleApiClient.disconnect();
        googleApiClient.unregisterConnectionCallbacks(this.connectionCallbacks);
        googleApiClient.unregisterConnectionFailedListener(this.connectionFailedListener);
        super.onStop();
    }

    @Override
    protected void onStart() {
        super.onStart();
        googleApiClient.registerConnectionCallbacks(this.connectionCallbacks);
        googleApiClient.registerConnectionFailedListener(this.connectionFailedListener);
        googleApiClient.connect();
    }

    /**
     * Uses the fused last location when the client is connected. Otherwise it asks the best
     * provider for its cached fix, and enabledOnly is false, so a disabled provider can be chosen.
     * No new fix is requested unless both give null.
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
                // The cached fix is read only with fine-location permission. Without it the value
                // stays null and a fresh request starts.
                lastKnown = locationManager.getLastKnownLocation(providerName);
            } else {
                lastKnown = null;
            }
        }
        // No last known location, request a new one
        if (lastKnown != null) {
            onLocationReceived(lastKnown);
        } else {
            // The dialog stays up until the callback either delivers a location or times out. The
            // timeout length comes from an integer resource.
            final ProgressDialog progressDialog = new ProgressDialog(this, 2);
            LocationUtil.LocationCallback locationListener = new LocationUtil.LocationCallback() {

                @Override
                public final void onTimeout() {
                    progressDialog.dismiss();
                    UiUtils.showToast(ConversationActivity.this.getApplicationContext(),
                        ConversationActivity.this.getString(com.zennonix.app.R.string.location_service_failed));
                }

                @Override
                public final void onLocation(Location location) {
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
        // A null location is ignored. Otherwise reverse geocoding runs with the application
        // context, so the task does not hold this activity.
        if (location != null) {
            new ReverseGeocodeTask(getApplicationContext()).execute(new Location[]{location});
        }
    }

    @Override
    public void onPause() {
        messageAdapter.pause();
        // Each monitor is disposed only if it exists and is still running.
        if (refreshMonitor != null && refreshMonitor.isRunning) {
            refreshMonitor.dispose();
        }
        if (loadMonitor != null && loadMonitor.isRunning) {
            loadMonitor.dispose();
        }
        dataStore.conversationState.setInBackground(conversationUri, true);
        if (dataChangeListener != null) {
            dataStore.messaging.listeners.remove(dataChangeListener);
        }
        dataStore.messaging.listeners.remove(recallResultListener);
        repeatingTask.stop();
        CallManager.getInstance(this).removeListener(screenshotListener);
        ForegroundTracker.getInstance().setActive(false);
        panelRefreshTask.dispose();
        inviteUpdateTask.dispose();
        headerUpdateTask.dispose();
        updateTask.dispose();
        emailTextAction.dispose();
        // The draft is normalised and saved with the current timebomb count before inputController
        // is paused and listeners are dropped.
        String draft = StringUtils.normalize(messageInput.getText().toString());
        Alaska.getMainModel().saveDraft(conversationUri, draft, inputPanel.getTimebombCount());
        inputController.pause();
        super.onPause();
        mainHandler.removeCallbacks(pingResetRunnable);
        ScreenshotDetector.removeCallback(screenshotCallback);
        // Clearing the active conversation lets the notification manager treat this conversation
        // as not on screen.
        Alaska.getNotificationManager().setActiveConversation(null);
        resetTask.dispose();
        lifecycleHelper.pause();
        inputMonitor.dispose();
        if (channelsToolbar != null) {
            channelsToolbar.observer.dispose();
        }
        // Any open popup is dismissed and dropped so it does not outlive the paused window.
        if (activePopup != null) {
            activePopup.dismiss();
            activePopup = null;
        }
    }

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

    @Override
    protected void onDestroy() {
        Logger.trace("onDestroy", ConversationActivity.class);
        super.onDestroy();
        // FLAG_KEEP_SCREEN_ON is cleared so the screen may turn off again.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        layoutManager.removeAllViews();
        this.layoutManager = null;
        // The zoom factor is read from the list view before the view is nulled below. apply writes
        // it in the background.
        SharedPreferences.Editor editor = Alaska.getPreferences().edit();
        editor.putFloat("conversation_zoom_factor", bubbleListView.getScaleFactor().get());
        editor.apply();
        bubbleListView.setOnTouchListener(null);
        bubbleListView.setOnScrollListener(null);
        bubbleListView.setOnLongClickListener(null);
        bubbleListView.removeAllViews();
        bubbleListView = null;
        messageAdapter.setImageRecycler(null);
        messageAdapter.release();
        messageAdapter = null;
        // The selection helper may not exist, so it is released only when set.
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
        assetSharingProvider.dispose();
        auxiliaryFlag.dispose();
        conversationSource.dispose();
        inviteUpdateTask.dispose();
        panelRefreshTask.dispose();
        headerUpdateTask.dispose();
        updateTask.dispose();
        enabledFlag.dispose();
        channelMode.dispose();
        resetTask.dispose();
        actionTask.dispose();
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
        selectContactTask.dispose();
        // A header overlay still showing is dismissed, and the holder is set back to absent.
        if (headerContent.get().isPresent()) {
            headerContent.get().get().dismiss();
            headerContent.set(Optional.<ChatOverlay>absent());
        }
        // An ephemeral view left open is closed along with this activity.
        if (UiUtils.isEphemeralViewOpen()) {
            EphemeralViewActivity.close(this);
        }
        emoticonLayout.setEmoticonInputPanel(null);
        emoticonLayout.setOnRootTouchListener(null);
        emoticonLayout = null;
        // Clears Glide's in-memory image cache after the views and adapter holding images have
        // been released.
        Glide.get(this).clearMemory();
    }
}
