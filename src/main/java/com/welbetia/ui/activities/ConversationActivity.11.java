/*
 * Turns the item picked from a message's context menu into an action on that message. The actions
 * are quoting or editing it in the compose area, forwarding, resending, copying, deleting or
 * recalling it, saving or sharing its picture, saving or playing its voice note, or cropping its
 * picture into an avatar. Lookups go through dataStore by the message's context, picture or file
 * id, and changes go out as requests keyed by conversationUri. Quote and edit first call
 * resetState, then build a fresh attachmentPanel whose cancel button calls resetState again.
 * Static helpers toggle the secure window flag, swap the input panel for a key exchange hint, and
 * clear, shred, block or delete the conversation. The TaskRunner subclasses collect up to the last
 * 400 messages into a text transcript for the clipboard or an email chooser, returning false until
 * all message, context and sender data has loaded.
 */
package com.welbetia.ui.activities;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.zennonix.app.Alaska;
import com.zennonix.app.R;
import com.zennonix.app.UiLogger;
import com.welbetia.bali.ui.main.base.BaseActivity;
import com.welbetia.model.Contact2;
import com.welbetia.model.Conversation;
import com.welbetia.model.DataStore;
import com.welbetia.model.FileTransfer;
import com.welbetia.data.KeyExchangeRecord;
import com.welbetia.model.Message2;
import com.welbetia.model.MessageContext;
import com.welbetia.data.PictureTransfer;
import com.welbetia.conversation.format.MessageFormatter;
import com.welbetia.data.protocol.Messages;
import com.welbetia.messages.validation.SafeValidator;
import com.welbetia.models.LargeMessageState;
import com.welbetia.async.Loader;
import com.welbetia.async.TaskException;
import com.welbetia.async.TaskRunner;
import com.welbetia.ui.AttachmentView;
import com.welbetia.ui.AvatarSetter;
import com.welbetia.ui.BaseView;
import com.welbetia.ui.EmoticonInputPanel;
import com.welbetia.ui.EmoticonInputPanel.PanelMode;
import com.welbetia.ui.SendEditText;
import com.welbetia.ui.adapters.MessageListAdapter;
import com.welbetia.ui.dialogs.ShareDialog;
import com.welbetia.ui.share.SingleEntryShareActivity;
import com.welbetia.ui.views.BackgroundFrameLayout;
import com.welbetia.ui.views.PhoneContactAddOrBlock;
import com.welbetia.ui.views.list.MessageContextInfo;
import com.welbetia.util.ObservableValue;
import com.welbetia.util.PassphraseUtil;
import com.welbetia.util.TimeFormatter;
import com.welbetia.util.TimeFormatter2;
import com.welbetia.util.TriState;
import com.welbetia.util.UiUtils;
import com.welbetia.util.image.ImageUtil;
import com.welbetia.util.notify.Notifications;
import com.google.common.base.Optional;
import com.google.common.collect.Lists;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import org.json.JSONException;
import org.json.JSONObject;

public class ConversationActivity extends BaseActivity {
    /**
     * Context type of a message that references a BBM recent update
     */
    public static final String referencedUpdateType = Messages.TextMessageContext.ContextType.ReferencedBbmRecentUpdate.toString();

    /**
     * Context type of a message that carries partner app content
     */
    static final String partnerAppContentType = Messages.TextMessageContext.ContextType.PartnerAppContent.toString();

    /**
     * Stored in contextContentType by the quote action at the same moment pendingJson is rebuilt,
     * so both always describe the same quoted message.
     */
    private static final String MESSAGE_CONTEXT_TYPE_QUOTE = "contextContentType_quote";

    private PhoneContactAddOrBlock contactAddBlock;
    private MessageListAdapter messageAdapter;
    /**
     * Replaced by a new AttachmentView on every quote or edit, after resetState has run, so a
     * panel from an earlier action is never reused.
     */
    AttachmentView attachmentPanel;
    private BackgroundFrameLayout backgroundLayout;
    private MenuItem videoMenuItem;
    private MenuItem contextMenuItem;
    /**
     * Read with get() to test whether the conversation has participants when deciding recall
     * support, and by EmailTextAction to build the mail subject.
     */
    Loader<Conversation> conversationSource;
    /**
     * Key for every request sent from this code (resend, delete, edit, recall, clear, shred,
     * block) and for clearing the conversation's notifications.
     */
    String conversationUri;
    /**
     * The quote and edit actions move the cursor to the end of this field, and edit also replaces
     * its text with the original message text.
     */
    SendEditText messageInput;

    /**
     * Context content type of the message being composed.
     */
    String contextContentType;
    String draftText2;
    EmoticonInputPanel inputPanel;
    /**
     * Combined with an empty participant list to decide recallUnsupported, and passed as the first
     * flag to UiUtils.canModifyMessage before edit or recall.
     */
    Loader<Boolean> enabledFlag;
    /**
     * Second flag passed to UiUtils.canModifyMessage; together with enabledFlag it decides whether
     * edit and recall may go ahead.
     */
    private Loader<Boolean> allMessagesRecallable;
    /**
     * Holds the most recent delete or recall confirmation dialog created by the context menu.
     */
    private android.support.v7.app.AlertDialog dialog;
    /**
     * Shown together with emptyText by showKeyExchangeHint while the input panel is hidden, and
     * hidden again when the panel is restored.
     */
    private View emptyView;
    private TextView emptyText;
    private ShareDialog attachmentDialog;
    DataStore dataStore;
    /**
     * Queried for "chat_new_bubble_enabled" both to pick the forward text format and to decide
     * whether the bubble background is redrawn.
     */
    SafeValidator featureFlags;

    private final ObservableValue<Optional<BaseView>> headerContent = new ObservableValue<>(
            Optional.<BaseView> absent());

    private final AttachmentLauncher actionTask = new AttachmentLauncher();

    final Handler handler = new TpaInvokeHandler(this);

    /** Quote details for the message being composed. */
    private JSONObject pendingJson = null;

    public interface Callback {
        void onComplete();
    }

    /**
     * Looks up the long-pressed message from the menu info position and runs the action for the
     * chosen item id. Branches that break end in the superclass call at the end. Delete and recall
     * return true directly. Edit returns false when UiUtils.canModifyMessage refuses it.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int position = ((MessageContextInfo) item.getMenuInfo()).position;
        final Message2 message = messageAdapter.getMessageItem(position).message;
        // True only when enabledFlag holds true and the conversation has no participants; with
        // enabledFlag true and an empty participant list, delete and recall show a toast instead
        // of a confirmation dialog.
        final boolean recallUnsupported = enabledFlag.get().booleanValue() && this.conversationSource.get().participants.isEmpty();
        switch (item.getItemId()) {
            case R.id.slide_menu_item_options_quote_message:

                UiLogger.logGestureEvent("quote message", ConversationActivity.class);
                this.resetState(); // Be in a consistent state
                // The panel's cancel button calls resetState, so dismissing the quote preview
                // returns the screen to the same state as before the quote started.
                this.attachmentPanel = new AttachmentView(ConversationActivity.this);
                this.attachmentPanel.setCancelButtonOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ConversationActivity.this.resetState();
                    }
                });
                String messageText = message.text;
                // Only context-bearing text messages can be large messages; plain text is quoted
                // in full.
                if (message.type == Message2.Type.TextWithContext) {
                    // worry about quoting a large message.
                    MessageContext context = this.dataStore.getMessageContext(message.contextId);
                    if (context != null && context.type == MessageContext.Type.LargeMessage) {
                        // trim the message, it will be too long to display
                        UiLogger.logDebug("ConversationActivity Large Message Quote");
                        Resources res = Alaska.getInstance().getResources();
                        int confLimit = res.getInteger(R.integer.large_message_populate_text);
                        // Cuts the quoted text to the length given by the integer resource and
                        // appends "..."; for example, a limit of 200 yields the first 200
                        // characters plus three dots, 203 characters in all.
                        messageText = messageText.substring(0,
                                confLimit) + "...";
                    }
                }

                // The label resource wraps the possibly trimmed text, so the preview and
                // pendingJson show the same content.
                String primaryText = getString(R.string.quote_message_label, messageText);
                attachmentPanel.setPrimaryText(primaryText);

                // Putting the cursor after any draft already typed lets the reply continue the
                // draft instead of being inserted in front of it.
                messageInput.setSelection(messageInput.getText().length());

                if (inputPanel != null) {
                    inputPanel.setLowerPanel(PanelMode.Keyboard);
                }
                // contextContentType and pendingJson are set together so the composed message
                // carries both the quote marker and its details.
                this.contextContentType = MESSAGE_CONTEXT_TYPE_QUOTE;
                // setup the quote JSON document for later
                pendingJson = new JSONObject();
                Contact2 partner = Alaska.getMainModel().getUser(message.senderUri);
                String jsonText = messageText;
                long jsonTimestamp = message.timestamp;
                try {
                    pendingJson.put("source", partner.displayName);
                    pendingJson.put("text", jsonText);
                    pendingJson.put("timestamp", Long.toString(jsonTimestamp));
                } catch (JSONException e) {
                    // On a JSON error only a log entry is written; pendingJson keeps whatever keys
                    // were added before the failure, and the preview is still shown.
                    UiLogger.logError(e, "error generating quote object");
                }

                showAttachmentPreview(true);

                break;
            case R.id.context_menu_item_options_forward_message:

                UiLogger.logGestureEvent("forward message", ConversationActivity.class);
                Intent intent = new Intent(this, SingleEntryShareActivity.class);
                String forwardText;
                // Context-bearing messages are forwarded by the path held in their context data;
                // all other messages are forwarded as formatted text.
                if (message.type == Message2.Type.TextWithContext) {
                    String forwardPath;
                    MessageContext messageContext = this.dataStore.getMessageContext(message.contextId);
                    if (messageContext == null || messageContext.data == null) {
                        UiLogger.logError("ConversationActivity: Empty message，cannot forward message");
                        // Exits the switch without starting any activity, so control reaches the
                        // superclass call with nothing forwarded.
                        break;
                    } else {
                        forwardText = messageContext.data;
                    }
                    LargeMessageState lms = new LargeMessageState();
                    // LargeMessageState parses the context data, and only a non-empty path leads
                    // to the share activity; an empty path is just logged.
                    lms.load(forwardText);
                    forwardPath = lms.path;
                    if (!TextUtils.isEmpty(forwardPath)) {
                        intent.putExtra("forwardLargeMessageToConversation", forwardPath);
                        startActivity(intent);
                    } else {
                        UiLogger.logError("ConversationActivity: Empty path，cannot forward message");
                    }
                } else {
                    // message.timestamp is multiplied by 1000 before formatting; for example, 1000
                    // becomes 1000000.
                    String dateString = TimeFormatter2.format(
                            this, message.timestamp * 1000L,
                            131089);
                    String nickname = Alaska.getMainModel().getUser(message.senderUri).displayName;
                    forwardText = message.text;
                    // Both format resources take the date, the sender's nickname and the message
                    // text, in that order.
                    int senderFormatId = featureFlags.isEnabled("chat_new_bubble_enabled") ?
                            R.string.forward_chat_sender_message_new
                            : R.string.forward_chat_sender_message;
                    forwardText = String.format(getString(senderFormatId), dateString, nickname, forwardText);
                    intent.putExtra("forwardMessageToConversation", forwardText);
                    startActivity(intent);
                }

                break;
            case R.id.slide_menu_item_options_resend_message:
                UiLogger.logGestureEvent("resend message", ConversationActivity.class);
                long messageId = message.id;
                // The request is sent by message id and the toast appears immediately, without
                // waiting for a result.
                this.dataStore.send(DataStore.Requests.resendMessage(this.conversationUri, messageId));
                UiUtils.showToast(ConversationActivity.this,
                        getString(R.string.message_resent));
                break;
            case R.id.slide_menu_item_options_copy_message:
                UiLogger.logGestureEvent("copy message", ConversationActivity.class);
                final Contact2 sender = dataStore.getUser(message.senderUri);
                final Context context = getApplicationContext();
                // Context-bearing messages are copied through a TaskRunner because their context
                // may still be loading; the break after it keeps the plain copy path below from
                // running as well.
                if (message.type == Message2.Type.TextWithContext) {
                    final MessageContext messageContext = dataStore.getMessageContext(message.contextId);
                    TaskRunner.run(new TaskRunner() {
                        /**
                         * Copies the message text once its context has loaded
                         */
                        @Override
                        protected boolean attempt() throws TaskException {
                            // Returns false without copying while the context's existence is still
                            // MAYBE, and true once the text has been built and copied.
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
                // A picture copies its caption and a file copies its description, while every
                // other type copies the formatted message text.
                if (message.type == Message2.Type.PictureTransfer) {
                    PictureTransfer image = dataStore.getPictureTransfer(message.pictureTransferId);
                    messageString = image.caption;
                } else if (message.type == Message2.Type.FileTransfer) {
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
                    // Confirmation goes through a dialog; only the positive button sends the
                    // delete request, through Alaska.getMainModel() rather than dataStore.
                    dialog = UiUtils.showDeleteMessageDialog(this, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                Alaska.getMainModel()
                                        .send(DataStore.Requests.deleteMessage(conversationUri, message.id));
                            }
                        }

                    });
                }
                // Returns true here instead of reaching the superclass call, whether the toast or
                // the dialog was shown.
                return true;

            case R.id.slide_menu_item_options_save_picture:
                UiLogger.logGestureEvent("save picture", ConversationActivity.class);
                PictureTransfer image = this.dataStore.getPictureTransfer(message.pictureTransferId);
                String name = image.fileName;
                // When no file name is stored, the last segment of the picture's path is used, so
                // the mime lookup below still has a name to work from.
                if (TextUtils.isEmpty(name)) {
                    name = new File(image.path).getName();
                }
                String mime = ImageUtil.getMimeTypeFromPath(name);
                String mimeType = image.mimeType;
                // The mime type derived from the name is used whenever it is non-null and
                // non-empty; the stored image.mimeType is only the fallback.
                if (mime != null && !mime.isEmpty()) {
                    mimeType = mime;
                }
                ImageUtil.saveToGallery(image.path, this,
                        mimeType);
                break;
            case R.id.slide_menu_item_options_share:
                UiLogger.logGestureEvent("share picture", ConversationActivity.class);
                // image is the variable declared in the save picture case; switch cases share one
                // scope, so here it is only assigned.
                image = this.dataStore.getPictureTransfer(message.pictureTransferId);
                ImageViewerActivity.shareImage(this,
                        image.path);
                break;
            case R.id.slide_menu_item_view_message_status:
                UiLogger.logGestureEvent("view message status", ConversationActivity.class);
                // Message status is looked up by the message's key, not its numeric id.
                PassphraseUtil.showMessageStatus(this,
                        message.getKey());
                break;

            case R.id.slide_menu_item_options_edit:

                UiLogger.logGestureEvent("edit message", ConversationActivity.class);
                // Returning false here skips resetState and the superclass call, so the current
                // compose state stays unchanged when editing is not allowed.
                if (!UiUtils.canModifyMessage(this, enabledFlag.get().booleanValue(), allMessagesRecallable.get().booleanValue())) {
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

                // The input is filled with the original text before the edit request is sent, so
                // the user edits a copy of the sent text.
                messageInput.setText(message.text);
                dataStore.send(DataStore.Requests.startEditMessage(conversationUri, message.id));

                Alaska.getEventTracker().trackMessageEdit(message);

                messageInput.setSelection(messageInput.getText().length());

                inputPanel.setLowerPanel(PanelMode.Keyboard);

                // Only raises the priority mode for high priority originals; it is never lowered
                // here.
                if (message.priority == Message2.Priority.High) {
                    inputPanel.setHighPriority(true);
                }

                showAttachmentPreview(true);
                break;

            case R.id.slide_menu_item_options_save_voice_note: {
                UiLogger.logGestureEvent("save voice note", ConversationActivity.class);
                // Nothing happens unless the message has a file transfer id and that transfer's
                // availability is YES.
                if (!TextUtils.isEmpty(message.fileTransferId)) {
                    FileTransfer fileTransfer = this.dataStore.getFileTransfer(message.fileTransferId);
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

                        // The player gets the file as a file Uri with the transfer's mime type,
                        // plus the suggested file name as an extra.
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
                    // When UiUtils.canModifyMessage refuses, no dialog is shown and the branch
                    // still returns true.
                    if (UiUtils.canModifyMessage(this, enabledFlag.get().booleanValue(), allMessagesRecallable.get().booleanValue())) {
                        dialog = UiUtils.showRetractMessageDialog(this, new DialogInterface.OnClickListener() {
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
                PictureTransfer pictureTransfer = this.dataStore.getPictureTransfer(message.pictureTransferId);

                String imagePath = pictureTransfer.sourcePath;
                // GIFs are first copied byte for byte into a new file from
                // ImageUtil.newImageFilePath, and imagePath is switched to that copy; other types
                // are cropped from sourcePath directly.
                if (pictureTransfer.mimeType.equals("image/gif")) {
                    try {
                        File sourceFile = new File(pictureTransfer.sourcePath);
                        // The file length is cast to int to size the buffer that the single read
                        // fills.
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
                            // On a read failure this exits the switch, so no crop is started.
                            break;
                        }

                        imagePath = ImageUtil.newImageFilePath(this, pictureTransfer.mimeType.equals("image/gif"));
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
                    // An IOException from starting the crop shows the unsupported avatar file
                    // toast and is logged.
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

        // Reached by every case that breaks out of the switch.
        return super.onContextItemSelected(item);
    }


    /**
     * Invalidates the background so it redraws, but only when featureFlags exists and the new
     * bubble flag is enabled.
     */
    private void refreshBubbleBackground() {
        if (featureFlags != null && featureFlags.isEnabled("chat_new_bubble_enabled")) {
            backgroundLayout.invalidate();
        }
    }

    /**
     * Adds or clears the secure window flag so it matches whether screenshots should be blocked.
     */
    static void updateSecureFlag(final ConversationActivity activity) {
        // Only acts on Android M and above. The window is only changed when the current
        // FLAG_SECURE bit differs from shouldBlockScreenshots(), and the change is posted with
        // runOnUiThread; for example, when the bit is set and blocking is no longer wanted, the
        // flag is cleared.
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
        // Showing closes the input panels, sets the soft input mode, hides the input panel and
        // shows emptyView and emptyText with the chosen hint.
        if (show) {
            activity.inputPanel.closePanels();
            activity.getWindow().setSoftInputMode(19);
            activity.inputPanel.setVisibility(View.GONE);
            activity.emptyView.setVisibility(View.VISIBLE);
            activity.emptyText.setVisibility(View.VISIBLE);
            String hint;
            // Waiting for join always shows the waiting to join hint with the contact's name.
            // Otherwise a missing or inactive record asks to share. A joined record shows waiting
            // for confirmation while Progressing and waiting to enter the passphrase in any other
            // status. A record that has not joined shows waiting to join.
            if (!activity.isWaitingForJoin()) {
                if (record == null || !PassphraseUtil.isActive(record)) {
                    hint = activity.getResources().getString(R.string.key_exchange_hint_share);
                } else if (record.joined) {
                    hint = record.status == KeyExchangeRecord.Status.Progressing
                            ? activity.getResources()
                            .getString(R.string.key_exchange_hint_waiting_passphrase_confirmation)
                            : activity.getResources()
                            .getString(R.string.key_exchange_hint_waiting_to_enter_passphrase);
                } else {
                    hint = activity.getResources()
                            .getString(R.string.key_exchange_hint_waiting_to_join, MessageFormatter.getDisplayName(contact));
                }
            } else {
                hint = activity.getResources()
                        .getString(R.string.key_exchange_hint_waiting_to_join, MessageFormatter.getDisplayName(contact));
            }
            activity.emptyText.setText(hint);
        } else {
            // Restoring only changes visibility; the soft input mode set in the show branch is
            // left as it is.
            activity.inputPanel.setVisibility(View.VISIBLE);
            activity.emptyView.setVisibility(View.GONE);
            activity.emptyText.setVisibility(View.GONE);
        }
    }

    /**
     * Clears the chat history, shreds, blocks or deletes the conversation.
     */
    static void removeConversation(ConversationActivity activity, boolean block, boolean shred, boolean clearHistory) {
        // Exactly one request is sent, chosen in order: clear history first, then shred, then
        // block, and deletion when none of the flags is set.
        try {
            if (clearHistory) {
                // With an empty conversationUri nothing is sent and the activity stays open, yet
                // the notification clearing below still runs.
                if (!TextUtils.isEmpty(activity.conversationUri)) {
                    UiLogger.logInfo("clear mpc history", activity.getClass());
                    ArrayList<String> list = new ArrayList<>();
                    list.add(activity.conversationUri);
                    activity.dataStore.send(new Messages.ClearChatHistory().withConversationUris(list));
                    activity.messageInput.setText("");
                    // Clearing history is the only path that finishes the activity here.
                    activity.finish();
                }
            } else if (shred) {
                activity.dataStore.send(DataStore.Requests.conversationAction(Messages.ConversationAction.Type.Shred, activity.conversationUri));
            } else if (block) {
                activity.dataStore.send(DataStore.Requests.conversationAction(Messages.ConversationAction.Type.Block, activity.conversationUri));
            } else {
                // JSONObject.put can throw JSONException, which is why the whole method runs
                // inside the try.
                ArrayList<JSONObject> list = Lists.newArrayList(new JSONObject[]{new JSONObject()
                        .put("conversationUri", activity.conversationUri)});
                activity.dataStore.send(DataStore.Requests.deleteElements(list, "conversation"));
            }
            // Runs after whichever request was sent, unless building the delete element threw
            // first.
            Notifications.clearConversation(activity.conversationUri);
        } catch (JSONException e) {
            UiLogger.logError(e);
        }
    }

    /**
     * Puts the transcript on the clipboard as plain text, shows a centered toast, and always
     * returns true.
     */
    private final class CopyTextAction extends ConversationTextAction {

        @Override
        protected final boolean handleText(StringBuilder sb) throws TaskException {
            String text = sb.toString();
            ClipData clip = ClipData.newPlainText("simple text", text);
            UiUtils.copyToClipboard(ConversationActivity.this, clip);
            UiUtils.showToast(ConversationActivity.this,
                    getString(R.string.chat_copied),
                    Gravity.CENTER, 0, 0, 0);
            return true;
        }
    }

    /**
     * Opens an email chooser with the transcript as the body and a subject naming up to two
     * participants plus the current date.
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

            // The placeholders are marked NO so that the MAYBE test below passes when the
            // conversation has fewer participants than there are recipient slots.
            Contact2 recipient1 = new Contact2();
            recipient1.exists = TriState.NO;
            Contact2 recipient2 = new Contact2();
            recipient2.exists = TriState.NO;

            String dateString = TimeFormatter2.format(ConversationActivity.this, System.currentTimeMillis(), 20);
            if (participants > 0) {
                recipient1 = dataStore.getUser(conv.participants.get(0));
            }
            if (participants >= 2) {
                recipient2 = dataStore.getUser(conv.participants.get(1));
            }
            if (recipient1.exists == TriState.MAYBE || recipient2.exists == TriState.MAYBE) {
                return false; //Contacts haven't loaded yet, show nothing
            }

            final String firstRecipientName = MessageFormatter.getDisplayName(recipient1);
            String secondRecipientName = "";
            if (participants >= 2) {
                secondRecipientName = MessageFormatter.getDisplayName(recipient2);
            }

            String subjectLine = "";
            // One participant uses the two-participant subject and two use the three-participant
            // subject. Any other count, including zero, uses the multiple subject with the first
            // two names, and secondRecipientName stays empty when fewer than two participants exist.
            if (participants == 1) {
                subjectLine = String.format(getResources().getString(R.string.conversation_email_chat_subject_two_participants), firstRecipientName, dateString);
            } else if (participants == 2) {
                subjectLine = String.format(getResources().getString(R.string.conversation_email_chat_subject_three_participants), firstRecipientName, secondRecipientName, dateString);
            } else {
                subjectLine = String.format(getResources().getString(R.string.conversation_email_chat_subject_multiple_participants), firstRecipientName, secondRecipientName, dateString);
            }

            email.putExtra(Intent.EXTRA_SUBJECT, subjectLine);
            email.putExtra(Intent.EXTRA_TEXT, sb.toString());
            startActivity(Intent.createChooser(email, getResources().getString(R.string.group_conversation_slide_menu_email_chat)));

            return true;
        }
    }

    /**
     * Builds the transcript shared by copy and email, then hands it to handleText. attempt returns
     * false while any included message, its context or its sender is still MAYBE, so no partial
     * transcript reaches handleText.
     */
    private abstract class ConversationTextAction extends TaskRunner {

        @Override
        protected final boolean attempt() throws TaskException {
            Conversation conv = dataStore.getConversation(conversationUri);
            String uri = MessageFormatter.lastPathSegment(conversationUri);
            ArrayList<Message2> messages = new ArrayList<Message2>();
            boolean hasPendingData = false;

            // Only the last 400 messages at most are included
            long max = Math.min(conv.numMessages, 400);
            // Message ids run from lastMessageId - max + 1 to lastMessageId. For example, with
            // numMessages 1000 and lastMessageId 1200, max is 400 and i runs 600 to 999, giving
            // ids 801 to 1200.
            for (long i = conv.numMessages - max; i < conv.numMessages; ++i) {
                Message2 m = dataStore.getMessage(uri, conv.lastMessageId + i - conv.numMessages + 1);
                //Skip messages that have been recalled or deleted
                if (m.type == Message2.Type.HighQualityPictureReq && m.state == Message2.State.Recalled
                        || m.deleted
                        || m.state == Message2.State.Recalled) {
                    continue;
                }

                //Name maybe loading from server
                if (m.exists == TriState.MAYBE) {
                    // A message still loading marks the transcript as pending but is still added,
                    // so the scan continues and every pending item is noticed.
                    hasPendingData = true;
                }

                if (m.type == Message2.Type.TextWithContext) {
                    MessageContext context = dataStore.getMessageContext(m.contextId);
                    //Message context may still be loading
                    if (context.exists == TriState.MAYBE) {
                        hasPendingData = true;
                    }
                    // Messages whose context is a video are left out of the transcript.
                    if (context.type == MessageContext.Type.Video) {
                        continue;
                    }
                }
                messages.add(m);
            }

            // Returning here means the sender lookups below only run once every message and
            // context has loaded.
            if (hasPendingData) {
                return false;
            }

            //Contacts haven't loaded yet, show nothing
            for (Message2 m : messages) {
                Contact2 user = dataStore.getUser(m.senderUri);
                if (user.exists == TriState.MAYBE) {
                    hasPendingData = true;
                }
            }

            if (hasPendingData) {
                return false;
            }

            // A newline goes between entries but not after the last one, so an empty message list
            // yields an empty transcript.
            boolean first = true;
            StringBuilder sb = new StringBuilder();
            for (Message2 m : messages) {
                if (first) {
                    first = false;
                } else {
                    sb.append("\n");
                }
                Contact2 user = dataStore.getUser(m.senderUri);
                String formattedMessage = MessageFormatter.buildMessageSpannedForSender(getApplicationContext(),
                        dataStore, m, user).toString();
                String dateText = TimeFormatter.formatTimestamp(
                        ConversationActivity.this, m.timestamp);
                String nickname = user.displayName;
                // Every entry uses forward_chat_sender_message with date, nickname and formatted
                // text, whatever the new bubble flag says.
                sb.append(
                        String.format(getString(R.string.forward_chat_sender_message),
                                        dateText,
                                        nickname,
                                        formattedMessage)
                        );
            }

            // The subclass's result becomes attempt's result, so EmailTextAction can still return
            // false while participants are loading.
            return handleText(sb);
        }

        protected abstract boolean handleText(StringBuilder sb) throws TaskException;
    }
}
