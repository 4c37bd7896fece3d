/*
 * Runs part of the conversation screen: it tracks a pending attachment and the lower input panel,
 * saves that state across restarts, and adjusts the action bar and keyboard focus when orientation
 * or the hardware keyboard changes. It builds the long-press menu for a message bubble from the
 * bubble's view type, the large-message context state and the broadcast, channel, recalled and
 * failed flags. It also drives a share dialog, gated on the callsEnabled loader and on a contact
 * being present. The loaders (conversationSource, contactObservable, callsEnabled, enabledFlag,
 * channelMode) hold the shared state, and the scheduled Task2 bodies read them. Those tasks return
 * true when finished and false to be run again once the data changes.
 */
package com.welbetia.ui.activities;
import android.content.ClipData;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.View;
import com.zennonix.app.AppLogger;
import com.welbetia.async.Loader;
import com.welbetia.async.Task2;
import com.welbetia.async.TaskException;
import com.welbetia.async.TaskRunner;
import com.welbetia.bali.ui.main.base.BaseActivity;
import com.welbetia.call.CallManager;
import com.welbetia.coreconfig.RemoteConfig;
import com.welbetia.messages.adapters.BaseMessageAdapter;
import com.welbetia.messages.validation.SafeValidator;
import com.welbetia.model.Contact2;
import com.welbetia.model.Conversation;
import com.welbetia.model.DataStore;
import com.welbetia.model.KeyExchangeRecord;
import com.welbetia.model.Message2;
import com.welbetia.model.MessageContext;
import com.welbetia.models.LargeMessageState;
import com.welbetia.ui.AttachmentView;
import com.welbetia.ui.BaseView;
import com.welbetia.ui.EmoticonInputPanel;
import com.welbetia.ui.SendEditText;
import com.welbetia.ui.adapters.MessageListAdapter;
import com.welbetia.ui.dialogs.InfoDialog;
import com.welbetia.ui.dialogs.ShareDialog;
import com.welbetia.ui.views.menu.MessageContextInfo;
import com.welbetia.util.ObservableValue;
import com.welbetia.util.PassphraseUtil;
import com.welbetia.util.TriState;
import com.welbetia.util.UiUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.common.base.Optional;
import org.json.JSONObject;

public class ConversationActivity extends BaseActivity {

    /**
     * Bundle key under which onSaveInstanceState stores the input panel's lower-panel mode as a
     * Serializable.
     */
    private static final String LOWER_PANEL_STATE = "lowerPanelState";

    /**
     * Sharing is refused only when the participant count is strictly above this value, so a
     * conversation with exactly 30 participants may still share.
     */
    private static final int MAX_PARTICIPANTS_FOR_SHARE = 30;
    /**
     * Bundle key for cameraFileUri. It is always written, even when the URI is null.
     */
    private static final String PARCEL_CAMERA_FILE_URI = "parcelable_camera_file_uri";

    /**
     * Bundle key for attachmentPath. It is written only when a path is set.
     */
    private static final String ATTACHMENT_PATH = "attachment_path";

    /**
     * Maps a context-menu position to its entry, whose message decides which menu items appear.
     */
    private MessageListAdapter messageAdapter;

    /** Attachment panel. */
    AttachmentView attachmentPanel;

    /** Flag set when an attachment has been selected */
    private boolean attachmentSelected;

    /**
     * Receives the new orientation value on every configuration change.
     */
    private ObservableValue<Integer> inviteStateObservable;

    /**
     * Only logs a failed connection. No retry or user-facing error follows from here.
     */
    private final GoogleApiClient.OnConnectionFailedListener connectionFailedListener =
            new GoogleApiClient.OnConnectionFailedListener() {
                @Override
                public final void onConnectionFailed(ConnectionResult result) {
                    AppLogger.logError("GoogleApiClient failed to connect");

                }
            };

    private final AttachmentLauncher actionTask = new AttachmentLauncher();

    private final EmailTextAction emailAction = new EmailTextAction();

    /**
     * Handler constructed with a reference to this activity.
     */
    final Handler handler = new TpaInvokeHandler(this);

    /**
     * Text action that puts the collected text on the clipboard and shows a centered confirmation
     * toast.
     */
    private final class CopyTextAction extends ConversationTextAction {

        private CopyTextAction() {
            super();
        }

        @Override
        protected final boolean handleText(StringBuilder text) throws TaskException {
            ClipData clip = ClipData.newPlainText("simple text", text.toString());
            UiUtils.copyToClipboard(ConversationActivity.this, clip);
            UiUtils.showToastWithGravity(ConversationActivity.this,
                    ConversationActivity.this.getString(com.zennonix.app.R.string.chat_copied), Gravity.CENTER, 0, 0, 0);
            return true;
        }
    }

    public interface Callback {
        void onComplete();
    }

    private void showCancelledTransferDialog(final String transferText) {
        // Informational dialog with only an OK button on the negative side, because hasPositive is
        // cleared before show.
        InfoDialog infoDialog = InfoDialog.newInstance(false);
        infoDialog.setTitleRes(com.zennonix.app.R.string.conversation_file_transfert_canceled_dialog_title);
        infoDialog.setFirstInfoText(transferText);
        infoDialog.setNegativeTextRes(com.zennonix.app.R.string.ok);
        infoDialog.hasPositive = false;
        infoDialog.show(this);
    }

    /** Drops the pending attachment and context state and hides the lower panel. */
    final void clearAttachment() {
        attachmentPath = null;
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

    /**
     * true shows the attachment view in the lower panel. false hides whatever lower panel is open,
     * not only the attachment view.
     */
    private void showAttachmentPanel(boolean show) {
        if (show) {
            inputPanel.showLowerPanel(attachmentPanel);
        } else {
            inputPanel.hideLowerPanel();
        }
    }

    /** Shows a toast and returns false when the conversation has too many participants to share with. */
    private boolean isWithinShareParticipantLimit() {
        // Example: with enabledFlag true and 31 participants, a toast shows the limit and false is
        // returned. With 30 participants, or with enabledFlag false at any count, the result is
        // true and no toast appears.
        boolean allowed = false;
        if (enabledFlag.get() && conversationSource.get().participants.size() > MAX_PARTICIPANTS_FOR_SHARE) {
            UiUtils.showToastWithGravity(this,
                    getResources().getString(com.zennonix.app.R.string.conversation_share_max_participants,
                            MAX_PARTICIPANTS_FOR_SHARE),
                    Gravity.CENTER, 0, 0, 0);
        } else {
            allowed = true;
        }
        return allowed;
    }

    final void copyMessageText(String content) {
        // A null or empty string only logs an error, and the clipboard is left untouched.
        if (TextUtils.isEmpty(content)) {
            AppLogger.logError("ConversationActivity: text is empty, cannot copy message to clip data");
        } else {
            UiUtils.copyToClipboard(this, ClipData.newPlainText("simple text", content));
            UiUtils.showToast(this, getString(com.zennonix.app.R.string.message_copied));
        }
    }

    @Override
    protected final boolean isReadyToFinish() throws TaskException {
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
        // Restoring these entries happens elsewhere. Here the camera URI and the panel mode are
        // always written, and the attachment path only when non-null.
        outState.putParcelable(PARCEL_CAMERA_FILE_URI, cameraFileUri);
        if (attachmentPath != null) {
            outState.putString(ATTACHMENT_PATH, attachmentPath);
        }
        outState.putSerializable(LOWER_PANEL_STATE, inputPanel.getLowerPanelMode());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Runs before the action-bar handling, so observers get the new orientation first.
        inviteStateObservable.set(newConfig.orientation);

        // In landscape the action bar is hidden while a lower panel is shown and shown otherwise.
        // Portrait always shows it. Any other orientation value leaves the bar as it is.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (this.getDelegate().getSupportActionBar() != null) {
                if (inputPanel.isLowerPanelShown()) {
                    this.getDelegate().getSupportActionBar().hide();
                } else {
                    this.getDelegate().getSupportActionBar().show();
                }
            }
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (this.getDelegate().getSupportActionBar() != null) {
                this.getDelegate().getSupportActionBar().show();
            }
        }

        // Only when a hardware keyboard is available is a task scheduled to focus the input field
        // once the conversation is known to exist.
        if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {
            TaskRunner.schedule(new Task2() {

                @Override
                public final boolean run() throws TaskException {
                    // Starts true, so a null source or a null conversation ends the task without
                    // focusing. Only a MAYBE existence state asks for another run.
                    boolean done = true;
                    if (ConversationActivity.this.conversationSource != null) {
                        Conversation conversationValue = ConversationActivity.this.conversationSource.get();
                        Optional<Contact2> contactOpt = ConversationActivity.this.contactObservable.get();

                        if (conversationValue != null) {
                            if (conversationValue.exists == TriState.YES) {
                                // Focuses only when the input view exists and is still empty, and
                                // bbmdScreenshotAttemptRejected is false for the contact (null
                                // when absent). The last argument is true when the conversation
                                // has zero messages.
                                if (messageInput != null
                                        && !ConversationActivity.this.bbmdScreenshotAttemptRejected(
                                        contactOpt.orNull())
                                        && messageInput.getText().toString().isEmpty()) {
                                    // Focus view and show keyboard
                                    UiUtils.focusAndShowKeyboard(ConversationActivity.this, messageInput,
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
        // Runs on every configuration change, whatever the orientation or keyboard state.
        updateBubbleBackground();
    }

    /**
     * Written only by isReadyToFinish. It becomes true the first time the conversation is seen to
     * exist.
     */
    private boolean isSecureConversation = false;

    /**
     * The callback fires once, only after the conversation exists, and only if calls are disabled
     * or a contact is present whose conversation is not shareable. Otherwise the task returns
     * false and is run again.
     */
    private void runWhenChatReady(final Callback callback) {
        TaskRunner.schedule(new Task2() {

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

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        //call the base class
        super.onCreateContextMenu(menu, v, menuInfo);

        // position indexes into messageAdapter. targetViewType tells which part of the bubble was
        // pressed: 1 unlocks the picture actions and 0 offers copy for pictures.
        MessageContextInfo info = ((MessageContextInfo) menuInfo);
        int selected = info.position;
        int viewType = info.targetViewType;

        Message2 message = messageAdapter.getEntry(selected).message;

        // Recalled messages lose the copy, forward and quote items. Failed messages lose edit and
        // gain resend.
        boolean messageRecalled = Message2.MessageState.Recalled == message.state;
        boolean messageFailed = Message2.DeliveryState.Failed == message.deliveryState;

        // The bubble type depends on the chat_new_bubble_enabled flag, so the same message can map
        // to different types and get different menu items.
        MessageListAdapter.ViewType messageBubbleType = BaseMessageAdapter.getViewType(dataStore, message,
                featureFlags.check("chat_new_bubble_enabled"));

        boolean isBroadcast = isBroadcastConversation();

        if (messageBubbleType == MessageListAdapter.ViewType.ITEM_VIEW_TYPE_LARGE_TEXT_INCOMING ||
                messageBubbleType == MessageListAdapter.ViewType.ITEM_VIEW_TYPE_LARGE_TEXT_OUTGOING) {
            // Stays Unspecified when the message context is missing or has no data. The switch
            // then adds nothing.
            LargeMessageState.ModelState largeMessageModelState = LargeMessageState.ModelState.Unspecified;

            MessageContext mc = dataStore.getMessageContext(message.contextId);
            if (mc.exists == TriState.YES && mc.data != null) {
                final LargeMessageState msgState = new LargeMessageState();
                msgState.parse(mc.data);
                largeMessageModelState = msgState.state;
            }

            // Example: an Available outgoing large message in a non-broadcast, unrecalled chat
            // gets retract, delete, copy, forward and quote. Failed gets delete plus copy. Pending
            // gets only copy.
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
                || dataStore.getEphemeralMetadata(message.data.optString("ephemeralMetaDataId")).expired) {
            //Handle Message Status Menu Items, first
            if (!message.incoming && enabledFlag.peek() && dataStore.isMessageStatusSupported()) {
                // Offered only for outgoing messages, when enabledFlag's current value is true and
                // the store supports message status.
                menu.add(0, com.zennonix.app.R.id.slide_menu_item_view_message_status, 0,
                        getString(com.zennonix.app.R.string.context_menu_option_view_delivery_status));
            }

            //handle the special message type Ping
            if (message.type == Message2.MessageType.Ping) {
                // A Ping message gets only delete, plus the status item above if it applies.
                menu.add(0, com.zennonix.app.R.id.slide_menu_item_options_delete_message, 0,
                        com.zennonix.app.R.string.context_menu_option_delete);
            } else {
                // A null channelMode loader counts as not a channel.
                boolean isChannel = channelMode != null && channelMode.get();

                // System and event bubbles (call events, invites, key exchange, expired, deleted
                // and similar) get neither retract nor delete. Every other type gets delete,
                // preceded by retract when the message is retractable and this is not a channel.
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
                    break;
                default:
                    if (UiUtils.isRetractable(message) && !isChannel) {
                        menu.add(0, com.zennonix.app.R.id.slide_menu_item_options_retract_message, 0,
                                com.zennonix.app.R.string.positive_btn_delete_retract_confirmation);
                    }
                    menu.add(0, com.zennonix.app.R.id.slide_menu_item_options_delete_message, 0,
                            com.zennonix.app.R.string.context_menu_option_delete);
                    break;
                }

                //Domain specific message ops
                switch (messageBubbleType) {
                // Falls through to the next case, so an outgoing text gets edit when allowed and
                // then resend when failed. Edit is never offered for a failed message.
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
                    // Picture actions need viewType 1 and a picture the store reports as existing.
                    // Save is only for incoming pictures outside broadcasts. Set-as-display and
                    // share are for any non-broadcast picture.
                    if (viewType == 1 && !TextUtils.isEmpty(message.pictureId)
                            && dataStore.getPicture(message.pictureId).exists == TriState.YES) {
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
                // Voice notes get play and save without further conditions, including in
                // broadcasts and for recalled messages.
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
                // Pictures offer copy only when viewType is 0. Otherwise only the listed text-like
                // types do.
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
                    offerCopy = viewType == 0;
                    break;
                default:
                    offerCopy = false;
                    break;
                }
                if (offerCopy) {
                    // Replaces any header title set earlier, so text-like bubbles always end up
                    // titled as a message.
                    menu.setHeaderTitle(com.zennonix.app.R.string.message);
                    if (!isBroadcast && !messageRecalled) {
                        menu.add(0, com.zennonix.app.R.id.slide_menu_item_options_copy_message, 0,
                                com.zennonix.app.R.string.context_menu_option_copy);
                    }
                }

                // Unlike copy and forward, quote is not blocked in broadcast conversations, only
                // for recalled messages or channels.
                switch (messageBubbleType) {
                case ITEM_VIEW_TYPE_TEXT_OUTGOING:
                case ITEM_VIEW_TYPE_TEXT_INCOMING:
                case ITEM_VIEW_TYPE_TEXT_WITH_CONTEXT_INCOMING:
                case ITEM_VIEW_TYPE_TEXT_WITH_CONTEXT_OUTGOING:
                case ITEM_VIEW_TYPE_QUOTE_INCOMING:
                case ITEM_VIEW_TYPE_QUOTE_OUTGOING:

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
                    // Forward needs all three: not a broadcast, not a channel and not recalled.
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
     * Gate for the share, block and prompt checks. When false, both isConversationShareable and
     * isConversationBlockable return false.
     */
    private Loader<Boolean> callsEnabled;

    /**
     * False when the gate is off or no contact is loaded. Otherwise PassphraseUtil decides for the
     * contact.
     */
    final boolean isConversationShareable() {
        Optional<Contact2> contactOps = contactObservable.get();
        if (callsEnabled.get() && contactOps.isPresent()) {
            return PassphraseUtil.isShareable(dataStore, contactOps.get());
        }

        return false;
    }

    private boolean isConversationBlockable() {
        Optional<Contact2> contactOps = contactObservable.get();
        if (callsEnabled.get() && contactOps.isPresent()) {
            return PassphraseUtil.isBlockable(dataStore, contactOps.get());
        }

        return false;
    }

    private void showSharePrompt() {
        // Does nothing without a contact. Otherwise it stores that the prompt was shown for the
        // contact's URI, sets isPromptShown, and then dismisses the dialog if the contact is a
        // shell profile.
        Optional<Contact2> contactOps = contactObservable.get();
        if (contactOps.isPresent()) {
            PassphraseUtil.setPromptShown(contactOps.get().uri, PassphraseUtil.fromContext(this), true);
            isPromptShown = true;
            maybeDismissPrompt(contactOps.get());
        }
    }

    private boolean isSharePromptShowing() {
        boolean result = false;
        // A TaskException from reading the gate is treated as the dialog not showing. A null
        // dialog also gives false.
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
        // The dialog is dismissed only when the contact is a shell profile and the dialog is
        // currently showing.
        if (PassphraseUtil.isShellProfile(deletedContact)) {
            if (isSharePromptShowing()) {
                attachmentDialog.dismiss();
            }
        }
    }

    /**
     * Does nothing without a dialog. With no key exchange and a blockable conversation, it takes
     * the prompt path, but only if showIfPrompt is set or no prompt has been shown yet. In every
     * other case the dialog is updated with keyExchange, which may be null. When showIfCalling is
     * set, that update is skipped during any active call or while calling or connected to the
     * contact.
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
                        // Every call check requires the call manager to be available. If it is
                        // not, the dialog is updated even during a call.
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

    /**
     * Key-exchange record consulted by hasActiveSession, which needs it to be non-null and
     * reported active.
     */
    private KeyExchangeRecord activeSession = null;

    final boolean hasActiveSession() {
        return activeSession != null && PassphraseUtil.isActive(activeSession);
    }

    private boolean isGroupConversation() {
        // Both helpers read the current conversation value and let PassphraseUtil classify it.
        return PassphraseUtil.isGroup(conversationSource.get());
    }

    private boolean isBroadcastConversation() {
        return PassphraseUtil.isBroadcast(conversationSource.get());
    }

    public final void dismissToast() {
        // Switches the lower panel into Glympse mode. Does nothing before the input panel exists.
        if (inputPanel != null) {
            inputPanel.setLowerPanel(EmoticonInputPanel.PanelMode.Glympse);
        }
    }

    public final void onLowerPanelChanged(int default_hour) {
        if (inputPanel != null) {
            // Passes the argument straight through as the Glympse duration. Does nothing without
            // an input panel.
            inputPanel.setGlympseWithDuration(default_hour);
        }
    }

    /**
     * Saved under ATTACHMENT_PATH when set, and cleared by clearAttachment.
     */
    String attachmentPath;

    /** (URI) of the image to store from a camera capture */
    Uri cameraFileUri;

    /**
     * Cleared by clearAttachment together with the attachment state.
     */
    boolean isEditing = false;

    SendEditText messageInput;

    private Loader<Boolean> channelMode;
    /**
     * Starts absent, so readers must handle the no-header case.
     */
    private final ObservableValue<Optional<BaseView>> headerContent =
            new ObservableValue<Optional<BaseView>>(Optional.<BaseView>absent());
    /**
     * Starts null, but clearAttachment resets it to an empty string rather than null.
     */
    private String pendingFilePath = null;
    private JSONObject pendingJson = null;
    /**
     * Created when the activity is constructed, so it is bound to the looper of the constructing
     * thread.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Cleared by clearAttachment along with the pending JSON and path.
     */
    com.dropbox.chooser.android.DbxChooser.Result pendingAttachment = null;


    SafeValidator featureFlags;

    Loader<Optional<Contact2>> contactObservable;


    String contextContentType;

    private String contextContentId;

    String conversationUri;

    /**
     * Read inside scheduled tasks and menu building. Its value may be null while loading, which
     * the keyboard task checks for.
     */
    Loader<Conversation> conversationSource;

    DataStore dataStore;

    /**
     * Gates the share participant limit through get and the delivery-status menu item through
     * peek.
     */
    Loader<Boolean> enabledFlag;

    RemoteConfig remoteConfig;

    /*package*/ EmoticonInputPanel inputPanel;

    /*package*/ String contextUserUri;

    /**
     * A null dialog makes updateShareDialog and isSharePromptShowing do nothing.
     */
    private ShareDialog attachmentDialog;
    /**
     * Once true, updateShareDialog re-prompts only when called with showIfPrompt set.
     */
    private boolean isPromptShown = false;
}
