/*
 * Runs the screen for a one-to-one private chat. It loads the conversation named by the
 * conversation_uri extra, shows its messages in a list anchored to the bottom, and turns what the
 * user types, picks or records into requests sent through the DataStore held in chatService.
 * onCreate builds lazy Loaders for the conversation, its first participant and the recall check,
 * and wires the input panel, list and touch listeners. onResume consumes one-shot intent extras
 * (shared files, shared text, reply context) and starts background tasks that apply draft,
 * timebomb, length-limit and passphrase state; onPause saves the draft and stops them, and
 * onDestroy releases views and loaders. Compose state sits in shared fields that sendMessage reads
 * to pick a quote, file, timed, reply, large or plain send.
 */
package com.welbetia.ui.activities;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppLogger;
import com.zennonix.app.R;
import com.welbetia.analytics.AnalyticsTracker;
import com.welbetia.assetssharing.AssetSharingIntentsKt;
import com.welbetia.async.BackgroundTask;
import com.welbetia.async.Loader;
import com.welbetia.async.Task2;
import com.welbetia.async.TaskException;
import com.welbetia.async.TaskRunner;
import com.welbetia.bali.ui.main.base.BaseActivity;
import com.welbetia.contacts.ContactsUtil;
import com.welbetia.messages.validation.SafeValidator;
import com.welbetia.model.Appointment;
import com.welbetia.model.Contact2;
import com.welbetia.model.Conversation;
import com.welbetia.model.ConversationUtil;
import com.welbetia.model.DataStore;
import com.welbetia.model.Message2;
import com.welbetia.model.MessageContext;
import com.welbetia.model.ProtocolMessages.Requests.ChannelAction;
import com.welbetia.model.ProtocolMessages.Requests.MessageInfo;
import com.welbetia.model.ProtocolMessages.Requests.MessageRequest;
import com.welbetia.model.StickerPack;
import com.welbetia.models.LargeMessageState;
import com.welbetia.nativeservice.EventListener;
import com.welbetia.nativeservice.ServiceMessage;
import com.welbetia.store.CookieStore;
import com.welbetia.ui.AttachmentView;
import com.welbetia.ui.EmoticonInputPanel;
import com.welbetia.ui.EmoticonPanelViewLayout;
import com.welbetia.ui.LowerPanelContent;
import com.welbetia.ui.MaxLengthWatcher;
import com.welbetia.ui.StickerPicker;
import com.welbetia.ui.VoiceNoteRecorder;
import com.welbetia.ui.activities.helpers.MediaActivities;
import com.welbetia.ui.adapters.MessageListAdapter;
import com.welbetia.ui.dialogs.CheckboxInfoDialog;
import com.welbetia.ui.dialogs.InfoDialog;
import com.welbetia.ui.messages.ApprovalMessageView;
import com.welbetia.ui.messages.LargeMessageTask;
import com.welbetia.ui.messages.MessageItem;
import com.welbetia.ui.messages.StickerMessageHolder;
import com.welbetia.ui.views.AttachMenuView;
import com.welbetia.ui.views.BackgroundFrameLayout;
import com.welbetia.ui.views.BbmBubbleListView;
import com.welbetia.ui.views.MessageContextRecyclerView;
import com.welbetia.ui.widget.TechTipView;
import com.welbetia.util.AdSetting;
import com.welbetia.util.ConversationLifecycle;
import com.welbetia.util.FileUtils;
import com.welbetia.util.LocationUtil;
import com.welbetia.util.ObservableValue;
import com.welbetia.util.PassphraseUtil;
import com.welbetia.util.PermissionUtils;
import com.welbetia.util.StorageUtil;
import com.welbetia.util.StringUtils;
import com.welbetia.util.TriState;
import com.welbetia.util.UiUtils;
import com.welbetia.util.image.ImageLoader;
import com.welbetia.util.image.ImageRecycler;
import com.welbetia.util.image.ImageUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds all compose state in fields shared between listeners, tasks and lifecycle callbacks, so
 * most methods assume onCreate has already run with a non-empty conversation URI.
 */
public class PrivateConversationActivity extends BaseActivity {
    /**
     * Passed straight to MessageListAdapter in onCreate, together with featureFlags.
     */
    AnalyticsTracker mediaCache;
    /**
     * Set by onRootPress while an ephemeral message is pressed or revealed; savedOrientation keeps
     * the requested orientation from before the lock so onRootRelease can put it back, and -1
     * (ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) marks nothing saved.
     */
    boolean orientationLocked;
    int savedOrientation = -1;
    /**
     * Read by updateBubbleBackground for the chat_new_bubble_enabled check and handed to
     * MessageListAdapter; while it is null, updateBubbleBackground does nothing.
     */
    SafeValidator featureFlags;
    private BbmBubbleListView messageList;
    private LinearLayoutManager messageLayoutManager;
    private View typingIndicator;
    private EditText messageInput;
    /**
     * Created by featureTask once the largeMessageEnabled global is known; until then it is null
     * and no length cap is applied to the input.
     */
    private MaxLengthWatcher messageLengthWatcher;
    /**
     * Previous input text seen by inputWatcher, so a draft save is scheduled only when the text
     * really changed.
     */
    private String lastInputText;
    private BackgroundFrameLayout backgroundLayout;
    private ConversationLifecycle lifecycleHelper;
    /**
     * Handles the input panel's buttons; extending the adapter means only picture, camera,
     * attachment menu, voice note and send are overridden here.
     */
    private final EmoticonInputPanel.ActionClickedListener actionListener =
            new EmoticonInputPanel.ActionClickedListener.ActionClickedAdapter() {
        @Override
        public boolean onPictureClicked() {
            openGalleryPicker();
            return true;
        }

        @Override
        public void onCameraClicked() {
            // Request code 7 ties the capture to case 7 of onActivityResult, which reads the file
            // back through cameraFileUri; the URI is kept in a field and saved in
            // onSaveInstanceState so it survives until the result arrives.
            cameraFileUri = UiUtils.capturePhoto(PrivateConversationActivity.this, 7);
        }

        @Override
        public LowerPanelContent createAttachmentView() {
            // The attachment menu built here holds a single item, location sharing, with this
            // activity passed to its listener.
            AttachMenuView attachmentview = new AttachMenuView(PrivateConversationActivity.this);
            attachmentview.addItem(new AttachMenuView.Item(
                    R.drawable.selector_quick_attachment_location,
                            R.string.attach_list_location,
                    new AttachLocationClickListener(PrivateConversationActivity.this)));
            return attachmentview;
        }

        @Override
        public LowerPanelContent createVoiceNoteView() {
            // Both permissions must be held before a recorder is built; if either check fails the
            // panel is set back to None and null is returned. onRequestPermissionsResult reopens
            // the VoiceNote panel for codes 19 and 30 once all requested permissions are granted,
            // which runs these checks again.
            if (!PermissionUtils.checkOrRequestPermission(PrivateConversationActivity.this,
                    Manifest.permission.RECORD_AUDIO,
                    19,
                    R.string.rationale_record_audio)) {
                inputPanel.setLowerPanel(EmoticonInputPanel.PanelMode.None);
                return null;
            }

            if (!PermissionUtils.checkOrRequestPermission(PrivateConversationActivity.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    30,
                    R.string.rationale_write_external_storage)) {
                inputPanel.setLowerPanel(EmoticonInputPanel.PanelMode.None);
                return null;
            }

            VoiceNoteRecorder recorder = new VoiceNoteRecorder(PrivateConversationActivity.this);
            recorder.setVoiceNoteActionsListener(new VoiceNoteRecorder.VoiceNoteActionsListener() {
                @Override
                public void onVoiceNoteRecorded(String path) {
                    // The recording goes out as an untimed file with an empty caption, addressed
                    // to a one-element list holding this conversation, and the list then jumps to
                    // the newest row.
                    chatService.sendFile("", path, com.google.common.collect.Lists.newArrayList(new String[]{conversationUri}));
                    scrollToBottom();
                }
            });
            return recorder;
        }

        @Override
        public void onSendClicked() {
            // The trimmed text is what gets measured and sent, so surrounding whitespace never
            // counts toward the 2000 limit below.
            String message = StringUtils.trimForSend(messageInput.getText().toString());
            boolean isAttachmentMode = inputPanel.isAttachmentViewShown();
            // Texts longer than 2000 characters are sent as large messages
            boolean messageTooLong = (message.length() > 2000);
            // Nothing is sent when the text is empty and no attachment view is shown; with an
            // attachment view, even empty text reaches sendMessage, which then sends the pending
            // file.
            if (isAttachmentMode || !TextUtils.isEmpty(message)) {
                if(messageTooLong) {
                    // A large message cannot carry an attachment or a timebomb, so then the user
                    // is asked to confirm and the positive button sends through the normal path
                    // with postAsLargeMessage false. Example: 2500 characters with a timebomb set
                    // prompts first; 2500 characters with neither goes straight to
                    // sendMessage(message, true). The dialog is kept in activeDialog so onDestroy
                    // can dismiss it.
                    if (isAttachmentMode || inputPanel.hasTimebombValue()) {
                        activeDialog = UiUtils.showConfirmDialog(PrivateConversationActivity.this,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        if (which == DialogInterface.BUTTON_POSITIVE) {
                                            sendMessage(message, false);
                                        }
                                    }
                                });
                    } else {
                        sendMessage(message, true);
                    }
                } else {
                    sendMessage(message, false);
                }
            }
        }
    };
    /**
     * JSON built by the quote context-menu action holding source PIN, text and timestamp;
     * sendMessage sends a Quote only while this is non-null, contextContentType is
     * contextContentType_quote and deleted is false.
     */
    private JSONObject quoteData = null;

    /*
    Launch flags:
        flag name: image_path_upload_list, type: String[]
        flag name: allFilesPath, type: String
        flag name: sharedText, type: String
        flag name: conversation_uri, type: String
        flag name: contextContentId, type: String
        flag name: contextContentType, type: String
        flag name: contextUserUri, type: String
        flag name: contextUserPin, type: String
     */

    private final Handler mainHandler = new Handler();
    /**
     * Set when the user accepts the location-settings prompt; onConnected then fetches the
     * location if location is enabled, and clears the flag otherwise.
     */
    private boolean locationPending = false;
    /**
     * Built in onPostExecute from the conversation URI and coordinates; messageListListener
     * matches the uiId of an incoming listAdd element against it to know the location post came
     * back.
     */
    private String locationUiId;
    /**
     * Created in onCreate without fade-in and with the default sponsor placeholder; onDestroy
     * releases it and sets it to null.
     */
    private ImageLoader sponsorAdView;
    /**
     * Scheduled by inputWatcher at most once per 30 seconds, reset after every send, and cancelled
     * in onPause, where the draft is saved directly instead.
     */
    private DelayedRequestScheduler draftTimer;
    /**
     * Text of the message being edited, set by the edit menu action and cleared by
     * clearComposeState or a plain text send.
     */
    String editingText;
    /**
     * Reply context taken from the launch extras in onResume; sendMessage sends a message of type
     * contextContentType to contextUserUri with contextContentId while the id is non-empty and
     * deleted is false, then blanks the id and type.
     */
    private String contextUserUri;
    private String contextContentId;
    private String contextContentType;
    /**
     * Read from the conversation_uri extra in both onCreate and onResume; everything this screen
     * sends, refreshes or saves is keyed by it.
     */
    String conversationUri;
    /**
     * Path shown in the attachment preview; saved in onSaveInstanceState, re-attached in onCreate
     * after recreation, and set to null by clearComposeState.
     */
    String attachmentPath;
    DataStore chatService;
    /**
     * Holds the current Configuration orientation, starting from the value at creation and updated
     * in onConfigurationChanged.
     */
    private ObservableValue<Integer> orientationState;
    /**
     * Path that sendMessage will send as a file; clearComposeState sets it to the empty string,
     * which sendMessage treats like null.
     */
    private String pendingPath = null;
    Uri cameraFileUri;
    private GoogleApiClient googleApiClient;
    private AttachmentView attachmentPreview;
    private MessageListAdapter messageAdapter;
    EmoticonInputPanel inputPanel;
    /**
     * Loads ads into the message adapter; its adView is also used by attachFile to load thumbnails
     * for image attachments.
     */
    private MediaActivities.SponsorAdFragment sponsorAdFragment = new MediaActivities.SponsorAdFragment();
    /**
     * Last confirm dialog shown by this screen, dismissed in onDestroy so it does not outlive the
     * activity.
     */
    private android.support.v7.app.AlertDialog activeDialog;
    /**
     * When non-null, its transferId is used in case 4 of onActivityResult instead of the one in
     * the result extras.
     */
    private Appointment pendingTransfer = null;
    /**
     * True from the start of a drag until the list goes idle; an idle stop at the bottom after a
     * drag refreshes the conversation.
     */
    private boolean userScrolling = false;
    /**
     * One-shot flag checked in onResume: when true it is cleared and the conversation refreshed.
     */
    private boolean needsRefresh = false;
    /**
     * Lazy Loaders built in onCreate; recallAllowed and contactOptional both read
     * conversationOptional, and all three are disposed in onDestroy. They stay null when the
     * intent carries no conversation URI, which the Task2 bodies check for conversationOptional.
     */
    private Loader<Conversation> conversationOptional;
    private Loader<Boolean> recallAllowed;
    private Loader<com.google.common.base.Optional<Contact2>> contactOptional;


    public PrivateConversationActivity() {
        super(MainActivity.class);
    }

    /**
     * Static, so it reflects whichever instance last ran onResume or onPause; isActive exposes it
     * to other classes.
     */
    private static boolean active = false;
    /**
     * Marks the attachment or reference preview as cancelled; sendMessage then skips the pending
     * file, quote and reply context, and resetAfterSendAndSync only acts while it is true.
     */
    boolean deleted = false;
    /**
     * Row id of the participant in the system contacts provider, looked up in sendMessage and
     * cached; any value of 0 or less means not found yet, so the lookup is tried again on the next
     * send.
     */
    private long contactId = -1;

    public static boolean isActive() {
        return active;
    }

    /**
     * Jumps to the last adapter position and then refreshes the conversation; with no list or an
     * empty adapter nothing happens, not even the refresh.
     */
    final void scrollToBottom() {
        if (messageList != null) {
            int messageCount = messageAdapter.getItemCount();
            if (messageCount > 0) {
                messageList.scrollToPosition(messageCount - 1);

                 chatService.refreshConversation(conversationUri);
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Returns true without changing anything, so the menu inflated in onCreateOptionsMenu is
        // shown as is.
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.conversation_private, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            // Ending the chat asks first; only the positive button sends a channel Remove action
            // for this conversation, and cancel does nothing.
            case R.id.conversation_menu_delete:
                InfoDialog dialog = InfoDialog.newInstance(true);
                dialog.setTitleRes(R.string.conversation_activity_end_chat_warning_title);
                dialog.setMessageRes(R.string.conversation_activity_end_chat_warning_message);
                dialog.setNegativeTextRes(R.string.cancel_narrowbutton).setPositiveTextRes(R.string.slide_menu_end_chat).positiveListener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface di, int which) {
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    chatService.send(DataStore.AppRequestFactory.createChannelActionRequest(
                                            ChannelAction.Action.Remove, conversationUri));
                                }
                            }
                        };
                dialog.showDialog(this);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }

    /**
     * True when the last visible row is the last adapter row; with 10 rows,
     * findLastVisibleItemPosition must return 9 or more. An unbuilt view, an empty adapter or an
     * exception gives false, so callers then skip their refresh.
     */
    private boolean isAtBottom() {
        if (messageList != null && messageLayoutManager != null && messageAdapter != null && messageAdapter.getItemCount() > 0
        ) {
            try {
                return (messageLayoutManager.findLastVisibleItemPosition() >= messageAdapter.getItemCount() - 1);
            } catch (Exception e) {
                // ignored: the view may not be ready yet
            }
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set before the URI check, so the screen counts as active even when the intent has no
        // conversation.
        active = true;

        // Read again here as well as in onCreate; the body below runs only when
        // UiUtils.checkFailed returns false for the non-empty check.
        conversationUri = getIntent().getStringExtra("conversation_uri");
        if (!UiUtils.checkFailed(this, (conversationUri != null && !conversationUri.isEmpty()), "No conversation URI specified in Intent")) {
            // image transfer in chat
            String[] paths = getIntent().getStringArrayExtra("image_path_upload_list");
            if (paths != null && paths.length > 0) {
                // false because these paths do not come from this screen's camera capture, so
                // attachFiles does not also save a copy to media storage.
                attachFiles(paths, false); // chances are the picture is not from the camera from chat
                // Each consumed extra is removed so a later resume of the same intent does not
                // handle it a second time.
                getIntent().removeExtra("image_path_upload_list");
            }

            // Started in this order before the input is sized and the timebomb sync runs; each has
            // a matching stop in onPause.
            lifecycleHelper.onResume();

            tipTask.start();

            // Caps the input at about 4.3 lines plus padding on both sides; e.g. a 40 px line
            // height and 8 px padding give 16 + 172 = 188 px.
            messageInput.setMaxHeight(getResources().getDimensionPixelSize(R.dimen.conversation_message_input_box_padding) * 2 + (int) (messageInput.getLineHeight() * 4.3f));

            // Timebomb read/sync
            timebombSyncTask.trigger();

            // Asks the adapter to refresh each time the screen returns, after the timebomb sync
            // was triggered.
            messageAdapter.requestRefresh();

            // handle shared media in chat
            if (getIntent().getStringExtra("allFilesPath") != null && !getIntent().getStringExtra("allFilesPath").isEmpty()) {
                // A shared file wins over shared text, and the text extra is dropped as well; only
                // one of file, text or reply context is handled per resume.
                attachFile(getIntent().getStringExtra("allFilesPath"));
                getIntent().removeExtra("allFilesPath");
                getIntent().removeExtra("sharedText"); // safely remove just in case it was set somehow along with a file
            } else if (getIntent().getStringExtra("sharedText") != null && !getIntent().getStringExtra("sharedText").isEmpty()) {
                // Clearing first and then appending leaves the cursor after the shared text.
                messageInput.setText("");
                messageInput.append(getIntent().getStringExtra("sharedText"));
                getIntent().removeExtra("sharedText");
            } else if (!TextUtils.isEmpty(getIntent().getStringExtra("contextContentId"))) {
                // handle replying to messages
                this.contextContentId = getIntent().getStringExtra("contextContentId");
                getIntent().removeExtra("contextContentId");

                // A contact URI extra is used directly; otherwise a PIN extra is looked up in the
                // background.
                if (!TextUtils.isEmpty(getIntent().getStringExtra("contextUserUri"))) {
                    this.contextUserUri = getIntent().getStringExtra("contextUserUri");
                    getIntent().removeExtra("contextUserUri");
                } else if (!TextUtils.isEmpty(getIntent().getStringExtra("contextUserPin"))) {
                    // resolve contextUserPin to contextUserUri
                    final String pin = getIntent().getStringExtra("contextUserPin");
                    if (!TextUtils.isEmpty(pin)) {
                        // Returns false while the contact's resolution is still MAYBE and true
                        // once it is settled; only YES fills contextUserUri, so NO leaves the
                        // reply without a recipient URI.
                        TaskRunner.run(new Task2() {
                            @Override
                            public boolean run() throws TaskException {
                                Contact2 contact = chatService.getContact(pin);
                                if (contact.resolved == TriState.MAYBE) {
                                    return false;
                                } else if (contact.resolved == TriState.YES) {
                                    contextUserUri = contact.uri;
                                }
                                return true;
                            };
                        });
                    }
                }

                // The type is read only when non-empty, so an earlier value stays when the extra
                // is absent.
                if (!TextUtils.isEmpty(getIntent().getStringExtra("contextContentType"))) {
                    // used as the type in sendRequest
                    this.contextContentType = getIntent().getStringExtra("contextContentType");
                    getIntent().removeExtra("contextContentType");
                }

            }

            AppLogger.logPerformance("close", "Conversation");

            // Both tasks start on every resume and stop in onPause, so their settings are applied
            // again each time the screen returns.
            featureTask.start();
            contactTask.start();

            // Reset before refreshing so a single flag produces one refresh, and only when a
            // service and URI exist.
            if (needsRefresh) {
                needsRefresh = false;
                if(chatService != null && conversationUri != null && !conversationUri.isEmpty()) {
                    chatService.refreshConversation(conversationUri);
                }
            }

            // Added here and removed in onPause, so failed recalls are reported only while this
            // screen is in front.
            Alaska.getMainModel().eventSource.addListener(recallListener);

            // Show the first time tip, or focus the input once the conversation is available.
            TaskRunner.run(new Task2() {
                @Override
                public boolean run() throws TaskException {
                    // Null when onCreate found no URI; returning true ends the task with nothing
                    // done.
                    if(conversationOptional == null) { return true; }
                    final Conversation conversation = conversationOptional.get();
                    if (conversation != null) {
                        final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                        final boolean hasShownTip = sharedPrefs.getBoolean("has_shown_private_chat_tip", false);
                        // The tip is shown only once the conversation is available, and only the
                        // first time. Otherwise the input is focused. An empty conversation
                        // (lastTimestamp 0) is passed through to showSoftKeyboard.
                        if (conversation.availability == TriState.YES) {
                            // The first-visit tip replaces the keyboard: closing the lower panel
                            // keeps focus away from the input while the tip is shown.
                            if (!hasShownTip) {
                                final TechTipView tipView = new TechTipView(PrivateConversationActivity.this, R.string.private_chat, R.string.private_chat_tutorial_description, R.drawable.tooltip_privacy);

                                // manually hide the lower panel as we do NOT want focus to go to the input panel
                                // as we show the tip
                                inputPanel.closeLowerPanel();

                                tipView.showAt(getWindow().getDecorView());

                                // update shared prefs to note we have shown the tip
                                final SharedPreferences.Editor editor = Alaska.getPreferences().edit();
                                editor.putBoolean("has_shown_private_chat_tip", true);
                                editor.apply();
                            } else if (messageInput != null) {
                                // The third argument is true only for a conversation with a
                                // lastTimestamp of 0.
                                UiUtils.showSoftKeyboard(PrivateConversationActivity.this, messageInput, (conversation.lastTimestamp == 0));
                            }
                            // Notifications for this conversation are cleared once it is
                            // available, whether the tip or the keyboard was shown.
                            Alaska.getNotificationManager().clearConversationNotification(conversationUri, null, false);
                        } else if (conversation.availability == TriState.MAYBE) {
                            // While availability is MAYBE the task returns false; NO falls through
                            // to true and does nothing.
                            return false;
                        }
                    }
                    return true;
                }
            });
        }
    }

    /**
     * Registered by LocationAddressTask before the location list item is sent and removed here
     * when its echo arrives; only the first element of a listAdd event is inspected.
     */
    private final EventListener messageListListener = new EventListener() {
        @Override
        public void onResync() {
        }

        @Override
        public void onEvent(ServiceMessage msg) {
            if ("listAdd".equals(msg.type)) {
                JSONObject obj = msg.data;
                if (obj.has("elements")) {
                    try {
                        JSONArray msgElements = obj.getJSONArray("elements");
                        // Elements without a uiId cannot be this screen's location post and are
                        // ignored.
                        if (!msgElements.getJSONObject(0).has("uiId")) {
                            return;
                        }
                        String uiId = msgElements.getJSONObject(0).get("uiId").toString();
                        // On a match it stops listening, sends the stop-location request for the
                        // same uiId, runs resetAfterSendAndSync, clears locationPending and
                        // reopens the keyboard panel.
                        if (!TextUtils.isEmpty(uiId) && TextUtils.equals(uiId,locationUiId)) {
                            chatService.eventSource.removeListener(messageListListener);
                            chatService.send(DataStore.AppRequestFactory.createStopLocationRequest(com.google.common.collect.Lists.newArrayList(new String[]{conversationUri}), locationUiId));
                            resetAfterSendAndSync();
                            locationPending = false;
                            inputPanel.setLowerPanel(EmoticonInputPanel.PanelMode.Keyboard);
                        }
                    } catch (JSONException e) {
                        AppLogger.logError(e);
                    }
                }
            }
        }
    };

    /**
     * Reports only failed recalls in this conversation with a toast; events for other
     * conversations or other recall states pass silently.
     */
    private final EventListener recallListener = new EventListener() {
        @Override
        public void onResync() {
        }

        @Override
        public void onEvent(ServiceMessage msg) {
            if ("messageRecallResult".equals(msg.type)) {
                try {
                    JSONObject data = msg.data;
                    String currentUri = data.getString("conversationUri");
                    if (currentUri.equals(conversationUri)) {
                        Message2.MessageState recallResult = Message2.MessageState.fromString(data.getString("recallStatus"));
                        if (Message2.MessageState.Failed.equals(recallResult)) {
                            UiUtils.showToast(PrivateConversationActivity.this, getString(R.string.conversation_message_recall_failed));
                        }
                    }
                } catch (JSONException je) {
                    AppLogger.logError(je);
                }
            }
        }
    };

    /**
     * Approve sends an approve request for the message id; reject goes through onDecline, so both
     * send the same reject request.
     */
    private final ApprovalMessageView.MessageActions messageActionListener = new ApprovalMessageView.MessageActions() {
        @Override
        public void onApprove(Message2 message) {
            chatService.send(DataStore.AppRequestFactory.createApproveRequest(message.messageId));
        }

        @Override
        public void onReject(Message2 message) {
            onDecline(message);
        }

        @Override
        public void onDecline(Message2 message) {
            chatService.send(DataStore.AppRequestFactory.createRejectRequest(message.messageId));
        }
    };

    /**
     * Pulls the saved draft back into the input once the conversation is available: a positive
     * viewTime restores the timebomb value and non-empty message text replaces the input if it
     * differs. It returns false until availability is YES, including when it is NO.
     */
    private final TaskRunner timebombSyncTask = new TaskRunner() {
        @Override
        protected boolean runUntilTrue() throws TaskException {
            final Conversation c = chatService.getConversation(conversationUri);
            boolean isReady = false;
            if (c.availability == TriState.YES) {
                String inputText = c.data.optString("message");
                int timebombValue = c.data.optInt("viewTime", 0);
                if (timebombValue >  0) {
                    inputPanel.setTimebombState(EmoticonInputPanel.TimebombState.ValueSet, timebombValue);
                }
                if (!TextUtils.isEmpty(inputText)) {
                    // check to see if the text we have is actually the latest value, replace if not
                    if(!TextUtils.equals(inputText, messageInput.getText())) {
                        messageInput.setText("");
                        messageInput.append(inputText);
                    }
                }
                isReady = true;
            }
            return isReady;
        }
    };

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // While an ephemeral message is pressed or revealed, lifting or cancelling the touch
        // clears both flags and stops the ephemeral viewer.
        if ((Boolean) messageAdapter.getEphemeralPressed().get() || (Boolean) messageAdapter.getEphemeralRevealed().get()) {
            if (ev.getAction() == MotionEvent.ACTION_CANCEL || ev.getAction() == MotionEvent.ACTION_UP) {
                AppLogger.logGestureEvent("Ephemeral message released", ConversationActivity.class);
                messageAdapter.getEphemeralPressed().set(false);
                messageAdapter.getEphemeralRevealed().set(false);
                EphemeralViewActivity.stop(this);
            }
        }
        // While revealed, every event is consumed here and never reaches the views. On ACTION_UP
        // both flags were just cleared above, so that event still passes through to super.
        if ((Boolean) messageAdapter.getEphemeralRevealed().get()) {
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    private final StickerMessageHolder.StickerClickListener messageTapListener = new StickerMessageHolder.StickerClickListener() {
        @Override
        public void onStickerClicked(StickerMessageHolder stickerMessageItem) {
            // The conversation loader is touched before the sticker pack details open for the
            // tapped message.
            conversationOptional.get();
            stickerMessageItem.openStickerDetails(PrivateConversationActivity.this);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getComponent3().inject(this);
        // FLAG_SECURE keeps this window out of screenshots and non-secure displays; it is set
        // before the layout is inflated.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        if (savedInstanceState != null) {
            // Restored early so a camera result delivered after recreation still finds the
            // captured file's URI.
            cameraFileUri = (Uri) savedInstanceState.getParcelable(SAVE_CAMERA_FILE_URI);
        }

        chatService = Alaska.getMainModel();
        setContentView(R.layout.activity_private_conversation);
        Toolbar toolbar = (Toolbar) findViewById(R.id.main_toolbar);
        View chatIconLayout = getLayoutInflater().inflate(R.layout.view_private_chat_titlebar, toolbar);
        ImageView chatIcon = (ImageView) chatIconLayout.findViewById(R.id.private_chat_icon);
        typingIndicator = chatIconLayout.findViewById(R.id.text_is_typing);

        // Tapping the privacy icon shows the same tip as the first visit and also records it as
        // shown.
        chatIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final TechTipView tipView = new TechTipView(PrivateConversationActivity.this, R.string.private_chat, R.string.private_chat_tutorial_description, R.drawable.tooltip_privacy);

                // manually hide the lower panel as we do NOT want focus to go to the input panel
                // as we show the tip
                inputPanel.closeLowerPanel();

                tipView.showAt(getWindow().getDecorView());

                // update shared prefs to note we have shown the tip
                final SharedPreferences.Editor editor = Alaska.getPreferences().edit();
                editor.putBoolean("has_shown_private_chat_tip", true);
                editor.apply();
            }
        });

        setToolbarTitle(toolbar, "");
        EmoticonPanelViewLayout layout = (EmoticonPanelViewLayout) findViewById(R.id.conversation_root);
        getWindow();

        conversationUri = getIntent().getStringExtra("conversation_uri");
        // Everything below needs a conversation URI; without one the loaders, adapter, panel and
        // lifecycle helper stay null.
        if (!UiUtils.checkFailed(this, !TextUtils.isEmpty(conversationUri), "No conversation URI specified in Intent"))
        {
            conversationOptional = new Loader<Conversation>() {
                @Override
                protected Conversation compute() throws TaskException {
                    return chatService.getConversation(conversationUri);
                }
            };
            // True only for exactly one participant whose contact has resolved to YES and has the
            // MessageRecall feature; a group, an empty list or an unresolved contact gives false.
            recallAllowed = new Loader<Boolean>() {
                @Override
                protected Boolean compute() throws TaskException {
                    final List<String> participantList = conversationOptional.get().participantUris;

                    if (participantList != null && participantList.size() == 1) {
                        Contact2 contact = chatService.getContact(participantList.get(0));
                        if (contact.resolved == TriState.YES) {
                            return contact.hasFeature(Contact2.ContactFeature.MessageRecall);
                        }
                    }
                    return false;
                }
            };
            // The first participant's contact, or absent when the participant list is null or
            // empty.
            contactOptional = new Loader<com.google.common.base.Optional<Contact2>>() {
                @Override
                protected com.google.common.base.Optional<Contact2> compute() throws TaskException {
                    final List<String> participantList = conversationOptional.get().participantUris;
                    if (participantList != null && !participantList.isEmpty())
                        return com.google.common.base.Optional.fromNullable(chatService.getContact(participantList.get(0)));
                    return com.google.common.base.Optional.<Contact2>absent();
                }
            };
            orientationState = new ObservableValue<>(getResources().getConfiguration().orientation);
            draftTimer = new DelayedRequestScheduler(conversationUri, 0);
            // Activity Styles
            sponsorAdView = new ImageLoader(this, -1);
            sponsorAdView.fadeIn = false;
            sponsorAdView.setPlaceholder(R.drawable.default_sponsor_ad);

            inputPanel = (EmoticonInputPanel) findViewById(R.id.emoticon_input_panel);
            inputPanel.setHasStickerPicker(true);
            // A picked sticker pack is sent as a sticker message carrying the localized
            // received-sticker text, addressed to this conversation, and the list then jumps to
            // the newest row.
            inputPanel.setStickerPickerListener(new StickerPicker.StickerListener() {
                @Override
                public void onStickerSelected(StickerPack pack, int cost) {
                    AppLogger.logGestureEvent("Sticker clicked", PrivateConversationActivity.class);
                    chatService.send(DataStore.AppRequestFactory.stickerMessage( getString(R.string.conversation_notification_sticker_received), pack.packId, com.google.common.collect.Lists.newArrayList(new String[]{conversationUri})));
                    scrollToBottom();
                }
            });
            inputPanel.setOnCartClickedListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppLogger.logGestureEvent("clicked on cart", PrivateConversationActivity.class);
                    // The 10 matches case 10 of onActivityResult, which searches the emoticons for
                    // the purchased pack id.
                    CookieStore.openStore(PrivateConversationActivity.this, 10, "Private Conversation");
                }
            });
            inputPanel.setKeyboardEnterAsNewLineOverrideAllowed(true);
            inputPanel.setOnActionClickedListener(actionListener);
            messageInput = inputPanel.getMessageInput();
            layout.setEmoticonInputPanel(inputPanel);
            // Each show or hide also refreshes the conversation, after the action bar change is
            // posted.
            inputPanel.setLowerPanelVisibilityListener(new EmoticonInputPanel.LowerPanelVisibilityListener() {
                @Override
                public void onLowerPanelVisibilityChanged(boolean show) {
                    if (show) {
                        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                                && !UiUtils.isLargeScreen(PrivateConversationActivity.this)) {
                            // Posted so the call runs after the current panel visibility change.
                            // Showing the panel hides the action bar only in landscape on small
                            // screens, while hiding it shows the action bar in any landscape.
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (getSupportActionBar() != null) {
                                        getSupportActionBar().hide();
                                    }
                                }
                            });
                        }
                    } else {
                        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (getSupportActionBar() != null) {
                                        getSupportActionBar().show();
                                    }
                                }
                            });
                        }
                    }
                    // Refresh the conversation whenever the lower panel is shown or hidden
                    chatService.refreshConversation(conversationUri);
                }
            });

            // Built here but connected only in onStart and disconnected in onStop.
            googleApiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(connectionCallbacks)
                .addOnConnectionFailedListener(connectionFailedListener)
                .build();

            messageInput.addTextChangedListener(inputWatcher);

            SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            // Zoom factor stored in onDestroy; 1 when nothing was stored yet.
            float savedZoom = mPrefs.getFloat("conversation_zoom_factor", 1f);

            messageList = (BbmBubbleListView) findViewById(R.id.list_messages);
            messageList.setScaleFactor(savedZoom);
            backgroundLayout = (BackgroundFrameLayout) findViewById(R.id.content_background);
            updateBubbleBackground();
            messageLayoutManager = new LinearLayoutManager(this);
            // 1 is LinearLayoutManager.VERTICAL; stacking from the end keeps a short list against
            // the bottom, next to the input.
            messageLayoutManager.setOrientation(1);
            messageLayoutManager.setStackFromEnd(true);
            messageLayoutManager.setItemPrefetchEnabled(false);
            messageList.setLayoutManager(messageLayoutManager);

            messageAdapter = new MessageListAdapter(this, messageList, chatService, conversationUri, mediaCache, featureFlags);
            messageAdapter.setHeaderListener(messageActionListener);
            messageAdapter.setBubbleListener(messageTapListener);
            sponsorAdFragment.loadAds(this, false);
            sponsorAdFragment.attachAds(messageAdapter);

            // The fragment registers its handler before becoming the adapter's placeholderState,
            // and the adapter is set on the list only after its listeners and ads are attached.
            MediaActivities.AssetImageFragment tmpFragment = new MediaActivities.AssetImageFragment(this, chatService);
            tmpFragment.registerHandler();
            messageAdapter.placeholderState = tmpFragment;
            messageList.setAdapter(messageAdapter);
            messageList.setOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView view, int scrollState) {
                    // States 1 and 0 are RecyclerView's dragging and idle states; state 2
                    // (settling) leaves the flag alone, so a drag that turns into a fling still
                    // counts when it stops at the bottom. Scrolling by code never sets the flag.
                    if (scrollState == 1) {
                        userScrolling = true;
                    } else if (scrollState == 0) {
                        if (userScrolling && isAtBottom()) {
                            chatService.refreshConversation(conversationUri);
                        }
                        userScrolling = false;
                    }
                }
            });

            layout.setOnRootTouchListener(new EmoticonPanelViewLayout.RootTouchListener(messageList) {
                @Override
                public void onRootPress() {
                    // Locks the orientation only on the first press while an ephemeral message is
                    // pressed or revealed, so a later press cannot overwrite the saved value.
                    if ((Boolean) messageAdapter.getEphemeralPressed().get() || (Boolean) messageAdapter.getEphemeralRevealed().get()) {
                        // Lock the current orientation while an ephemeral message is shown
                        if (!orientationLocked) {
                            savedOrientation = getRequestedOrientation();
                            // Maps the display rotation to a fixed requested orientation; any
                            // other value leaves the request unchanged but still marks the screen
                            // locked.
                            int displayOrientation = UiUtils.getDisplayRotation(PrivateConversationActivity.this);

                            if (displayOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                            } else if (displayOrientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT) {
                                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                            } else if (displayOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                            } else if (displayOrientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
                                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                            }

                            orientationLocked = true;
                        }
                    }
                    // Any press while the list is at the bottom refreshes the conversation,
                    // whether or not an ephemeral message is involved.
                    if (isAtBottom()) {
                        chatService.refreshConversation(conversationUri);
                    }
                }

                @Override
                public void onRootRelease() {
                    if (orientationLocked) {
                        // Restores the pre-lock request and marks nothing saved, so the next press
                        // can lock again.
                        setRequestedOrientation(savedOrientation);
                        savedOrientation = -1;
                        orientationLocked = false;
                    }
                }

                @Override
                public void onRootDismiss() {
                    AppLogger.logGestureEvent("ListView tapped to dismiss keyboard", PrivateConversationActivity.class);
                    inputPanel.closeLowerPanel();
                    messageInput.clearFocus();
                }
            });

            // After recreation the previous attachment goes back through attachFile, which checks
            // again that the file exists and fits the size limits; the panel mode is restored only
            // when it is a PanelMode.
            if (savedInstanceState != null) {
                attachmentPath = savedInstanceState.getString(SAVE_FILE_PATH);
                if (attachmentPath != null) {
                    attachFile(attachmentPath);
                }
                final Serializable mode = savedInstanceState.getSerializable(SAVE_LOWER_PANEL_STATE);
                if (mode instanceof EmoticonInputPanel.PanelMode) {
                    inputPanel.setLowerPanel((EmoticonInputPanel.PanelMode) mode);
                }
            }

            lifecycleHelper = new ConversationLifecycle(this);

            // The first refresh of this conversation, after the lifecycle helper exists.
            chatService.refreshConversation(conversationUri);
        }
    }

    /**
     * Redraws the background only when featureFlags exists and chat_new_bubble_enabled is on;
     * called from onCreate and after every configuration change.
     */
    private void updateBubbleBackground() {
        final BackgroundFrameLayout root = backgroundLayout;
        if (featureFlags != null) {
            if (featureFlags.check("chat_new_bubble_enabled")) {
                backgroundLayout.invalidate();
            }
        }
    }

    @Override
    public void onBackPressed () {
        // Refreshes the conversation before the back press is handled, even when back only closes
        // the lower panel.
        if (chatService != null && !TextUtils.isEmpty(conversationUri)) {
            chatService.refreshConversation(conversationUri);
        }
        handleBackPressed();
    }

    /**
     * Needs WRITE_EXTERNAL_STORAGE; when missing it is requested with code 27 and
     * onRequestPermissionsResult calls this method again once granted. The picker result returns
     * as request 5.
     */
    private void openGalleryPicker() {
        if (PermissionUtils.checkOrRequestPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                27,
                R.string.rationale_write_external_storage)) {
            startActivityForResult(UiUtils.createImagePickerIntent(this), 5);
        }
    }

    /**
     * Checks ACCESS_FINE_LOCATION itself and requests it with code 21 if missing, which leads back
     * here from onRequestPermissionsResult once granted. With location turned off a prompt is
     * posted instead, and accepting it only sets locationPending, so the fetch waits for the next
     * onConnected.
     */
    final void onLocationPermissionGranted() {
        if (PermissionUtils.checkOrRequestPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION,
                21,
                R.string.rationale_access_location)) {

            if (LocationUtil.isLocationEnabled(this)) {
                fetchLocation();
            } else {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        LocationUtil.showLocationPrompt(PrivateConversationActivity.this, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                locationPending = true;
                            }
                        });
                    }
                });
            }
        }
    }

    private final GoogleApiClient.ConnectionCallbacks connectionCallbacks = new GoogleApiClient.ConnectionCallbacks() {
        @Override
        public void onConnectionSuspended(int i) {
            AppLogger.logError("GoogleApiClient is suspended");
        }

        @Override
        public void onConnected(Bundle b) {
            AppLogger.logInfo("GoogleApiClient is connected");
            // A fetch left pending by the settings prompt runs once the client connects with
            // location on; in every other case the pending flag is dropped.
            if (locationPending && LocationUtil.isLocationEnabled(PrivateConversationActivity.this)) {
                fetchLocation();
            } else {
                locationPending = false;
            }
        }
    };

    private final GoogleApiClient.OnConnectionFailedListener connectionFailedListener = new GoogleApiClient.OnConnectionFailedListener() {
        @Override
        public void onConnectionFailed(ConnectionResult result) {
            AppLogger.logError("Location client failed to connect");
        }
    };

    @Override
    public void onStop() {
        // Disconnects first and then unregisters both callbacks; onStart registers them again
        // before connecting, so each start and stop pair up.
        googleApiClient.disconnect();
        googleApiClient.unregisterConnectionCallbacks(connectionCallbacks);
        googleApiClient.unregisterConnectionFailedListener(connectionFailedListener);

        super.onStop();
    }

    @Override
    public void onStart() {
        super.onStart();
        googleApiClient.registerConnectionCallbacks(connectionCallbacks);
        googleApiClient.registerConnectionFailedListener(connectionFailedListener);
        googleApiClient.connect();
    }

    /**
     * Prefers the fused provider's last fix while the client is connected and otherwise asks
     * LocationManager, which needs ACCESS_FINE_LOCATION. Only when neither yields a fix is a live
     * request made, with a progress dialog shown until LocationUtil reports a location or failure
     * within the configured timeout.
     */
    private void fetchLocation() {
        Location lastLocation = null;

        if (googleApiClient.isConnected()) {
            // Try and get the last location from Google Play Services first.
            lastLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
        } else {
            // If Google Play Services is unavailable, fall back to the platform's LocationManager.
            final LocationManager locMgr = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            // false lets a disabled provider be chosen too; its last known location may then be
            // null, which leads to the live request below.
            final String provider = locMgr.getBestProvider(new Criteria(), false);
            if(PermissionUtils.hasPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                lastLocation = locMgr.getLastKnownLocation(provider);
            }
        }

        if (lastLocation != null) {
            sendLocation(lastLocation);
        } else {
            // Show a progress dialog until the location is obtained or the request fails.
            final ProgressDialog pd = new ProgressDialog(PrivateConversationActivity.this, ProgressDialog.THEME_HOLO_DARK);
            // Both outcomes dismiss the progress dialog; a found location also goes to
            // sendLocation and a failure shows a toast.
            final LocationUtil.LocationCallback wrapper = new LocationUtil.LocationCallback() {

                @Override
                public void onLocationFound(Location loc) {
                    sendLocation(loc);
                    pd.dismiss();
                }

                @Override
                public void onLocationFailed() {
                    pd.dismiss();
                    UiUtils.showToast(getApplicationContext(), getString(R.string.location_service_failed));
                }
            };
            pd.setMessage(getString(R.string.location_service_acquiring));
            pd.show();
            wrapper.request(getApplicationContext(), getResources().getInteger(R.integer.quick_action_location_timeout));
        }
    }

    private void sendLocation(Location location) {
        if (location != null) {
            // Null locations are dropped; reverse geocoding runs off the main thread in
            // LocationAddressTask with the application context.
            new LocationAddressTask(getApplicationContext()).execute(location);
        }
    }

    @Override
    public void onPause() {
        // Marks the screen inactive and pauses the adapter before the draft is stored.
        active = false;
        messageAdapter.pause();
        chatService.eventSource.removeListener(recallListener);

        lifecycleHelper.onPause();
        tipTask.stop();

        // Saves the trimmed draft and the timebomb count right away and then cancels any scheduled
        // draft save, which this direct save stands in for.
        String draftText = StringUtils.trimForSend(messageInput.getText().toString());
        Alaska.getMainModel().saveDraft(conversationUri, draftText, inputPanel.getTimebombCount());
        draftTimer.cancelPending();
        featureTask.stop();
        contactTask.stop();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Releases in a fixed order: the zoom is saved from messageList before it is set to null,
        // listeners are cleared before adapter and panel are released, and the dialog and loaders
        // go last.
        super.onDestroy();

        // A cancelled preview still counts at destroy time and clears the current chat.
        if (deleted) {
            UiUtils.clearCurrentChat();
        }
        // Clears the keep-screen-on flag a voice note recording may have left set.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if(sponsorAdView != null) {
            sponsorAdView.release(this);
            sponsorAdView = null;
        }
        SharedPreferences.Editor e = Alaska.getPreferences().edit();
        e.putFloat("conversation_zoom_factor", (Float) messageList.getScaleFactor().get());
        e.apply();

        messageList.setOnTouchListener(null);
        messageList.setOnScrollListener(null);
        messageList.setOnLongClickListener(null);
        messageAdapter.setImageRecycler((ImageRecycler)null);

        inputPanel.setStickerPickerListener(null);
        inputPanel.setOnCartClickedListener(null);

        messageAdapter.release();
        messageAdapter = null;
        messageList = null;

        messageInput.addTextChangedListener(null);
        messageInput.setOnKeyListener(null);
        messageInput = null;
        if(messageLengthWatcher != null)
        {
            messageLengthWatcher.detach();
            messageLengthWatcher = null;
        }

        inputPanel.setStickerPickerListener(null);
        inputPanel.setOnCartClickedListener(null);
        inputPanel.setLowerPanelVisibilityListener(null);

        inputPanel.release();
        inputPanel.removeAllViews();

        inputPanel = null;

        if (activeDialog != null) {
            activeDialog.dismiss();
            activeDialog = null;
        }

        // Disposed after the views are gone, so any later use of the loaders from a pending task
        // fails fast rather than reading stale data.
        conversationOptional.dispose();
        recallAllowed.dispose();
        contactOptional.dispose();

        // Check if exists ephemeral message viewer and launch it to delete it instantly.
        if (UiUtils.isEphemeralActive()) {
            EphemeralViewActivity.stop(this);
        }

    }

    @Override
    public void onActivityResult(final int request, final int result, final Intent data) {
        AppLogger.logDebug("TPA: onActivityResult: " + result +  " req: " + request +  " data: " + data);
        super.onActivityResult(request, result, data);
        AppLogger.logLifecycle("onActivityResult", PrivateConversationActivity.class);
        // Only RESULT_OK results are handled; 7 comes from the camera capture, 5 from the gallery
        // picker and 10 from the sticker store started in this class.
        if (result == RESULT_OK) {
            switch (request) {
                case 7:
                    // The capture's local path is attached with deleteAfterUpload true, which
                    // makes attachFiles also save a copy to media storage.
                    if (cameraFileUri != null) {
                        String localPath = null;
                        try {
                            localPath = StorageUtil.getLocalPath(this, cameraFileUri);
                        } catch (IOException e) {
                            AppLogger.logError(e);
                        }
                        if (!TextUtils.isEmpty(localPath)) {
                            attachFiles(new String[]{localPath}, true);
                        }
                    }
                    break;
                case 5:
                    if (data != null) {
                        attachFiles(data.getStringArrayExtra("all_path"), false);
                    }
                    break;
                case 4:
                    // The selected local file is sent for the transfer id taken from
                    // pendingTransfer when one is held, otherwise from the result extras.
                    final String localPath = data.getStringExtra("extra_selected_file_path");
                    String transferId = (pendingTransfer == null) ? data.getStringExtra("extra_active_file_transfert_id")
                                                                  : pendingTransfer.transferId;
                    chatService.send(DataStore.AppRequestFactory.createFileTransferRequest(transferId, localPath));
                    break;
                case 3:
                    // The returned thumbnail is cropped square and written as a JPEG named with a
                    // fresh id, quality stepping down by 10 until the file is under 32768 bytes,
                    // then handed to the avatar-change service with a toast. Example: 50000 bytes
                    // at quality 100 is rewritten at 90, 80 and so on until under the limit. A
                    // delete, create or compress failure ends the loop without a change.
                    final Bundle extraPictureData = data.getExtras();
                    if (extraPictureData != null) {
                        Bitmap thumbnailPicture = (Bitmap) extraPictureData.getParcelable("data");

                        try {
                            String libraryFilePath = StorageUtil.getPictureDirectory(this) + File.separator + chatService.generateId() + ".jpg";
                            Bitmap croppedPicture = ImageUtil.cropSquare(thumbnailPicture);
                            int quality = 100;
                            // Lower the quality until the picture is small enough for an avatar
                            while (croppedPicture != null) {
                                File libraryFile = new File(libraryFilePath);
                                // The file is deleted and created again on every pass so the
                                // length checked below is that of the current quality only.
                                if (libraryFile.exists() && !libraryFile.delete()) {
                                    AppLogger.logError("file delete failed: " + libraryFilePath);
                                    break;
                                }

                                if (!libraryFile.createNewFile()) {
                                    AppLogger.logError("file creation failed: " + libraryFilePath);
                                    break;
                                }

                                FileOutputStream pictureOutput = new FileOutputStream(libraryFile);
                                boolean compressed;
                                try {
                                    compressed = croppedPicture.compress(Bitmap.CompressFormat.JPEG, quality, pictureOutput);
                                } finally {
                                    pictureOutput.close();
                                }
                                if (compressed) {

                                    if (libraryFile.length() >= 32768L) {
                                        quality -= 10;
                                    } else {

                                        startService(AssetSharingIntentsKt.createJpegChangeAvatarIntent(this, libraryFilePath));
                                        UiUtils.showToast(this, getString(R.string.setas_activity_bbm_picture_updated));
                                        break;
                                    }
                                } else {
                                    break;
                                }
                            }

                        } catch (Exception ex) {
                            AppLogger.logError(ex);
                        }
                    }
                    break;
                case 10:
                    // Searches the emoticons for the sticker pack just purchased so it can be
                    // found in the picker.
                    final String id = data.getStringExtra("purchasedStickerPackId");
                    inputPanel.searchEmoticons(id);
                    break;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, final String[] permissions, final int[] grantResults) {
        AppLogger.logDebug("PrivateConversationActivity.onRequestPermissionsResult: requestCode=" + requestCode + " " + PermissionUtils.describe(permissions, grantResults));
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Empty arrays mean the platform interrupted the request, which is treated as a
        // cancellation and only logged.
        if (permissions.length == 0 && grantResults.length == 0) {
            AppLogger.logWarning("empty permissions and/or grantResults");
            return;
        }

        // Codes 19 and 30 both reopen the voice note panel, whose createVoiceNoteView checks both
        // permissions again, so granting audio still leads to the storage request when storage is
        // missing.
        if (requestCode == 19 || requestCode == 30) {
            // voice note: record audio and write external storage
            if (PermissionUtils.allGranted(grantResults)) {
                inputPanel.setLowerPanel(EmoticonInputPanel.PanelMode.VoiceNote);
            } else {
                final String permission;
                final int errMessageId;
                if (requestCode == 19) {
                    permission = Manifest.permission.RECORD_AUDIO;
                    errMessageId = R.string.rationale_record_audio_denied;
                } else {
                    permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                    errMessageId = R.string.rationale_write_external_storage_denied;
                }
                PermissionUtils.showDeniedDialog(this, permission, errMessageId);
            }
        } else if (requestCode == 27) {
            // gallery
            if (PermissionUtils.allGranted(grantResults)) {
               // Granted storage reruns openGalleryPicker, which now passes its check and starts
               // the picker.
               openGalleryPicker();
            } else {
                PermissionUtils.showDeniedDialog(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        R.string.rationale_write_external_storage_denied);
            }
        } else if (requestCode == 23 || requestCode == 29) {
            // camera
            if (PermissionUtils.allGranted(grantResults)) {
                // Codes 23 and 29 both retake the picture with the same capture request code 7 as
                // the camera button; only the denial dialog differs.
                cameraFileUri = UiUtils.capturePhoto(this, 7);
            } else {
                if (requestCode == 23) {
                    PermissionUtils.showDeniedDialog(this,
                            Manifest.permission.CAMERA,
                            R.string.rationale_camera_denied);
                } else {
                    PermissionUtils.showDeniedDialog(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            R.string.rationale_write_external_storage_denied);
                }
            }
        } else if (requestCode == 21) {
            // location
            if (PermissionUtils.allGranted(grantResults)) {
                // Granted location goes back through onLocationPermissionGranted, which checks
                // again and then fetches or prompts.
                onLocationPermissionGranted();
            } else {
                PermissionUtils.showDeniedDialog(this,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        R.string.rationale_access_location_denied);
            }
        }
    }

    /**
     * With a timebomb set, every non-null path is sent at once as a timed file and the timebomb
     * state returns to NoValueSet 200 ms later. Without one, a single path becomes the preview to
     * send with text, and several paths are sent straight away as separate untimed files. A null
     * array does nothing, and a single empty path returns early.
     */
    private void attachFiles(final String[] attachmentList, final boolean deleteAfterUpload) {
        if (attachmentList != null) {
            if (attachmentList.length > 0) {
                // close lower panel after file browsing
                inputPanel.closeLowerPanel();
            }
            if (inputPanel.hasTimebombValue()) {
                for (final String attachmentPath : attachmentList) {
                    if (attachmentPath != null) {
                        chatService.sendTimedFile("", attachmentPath, com.google.common.collect.Lists.newArrayList(new String[]{conversationUri}),
                                inputPanel.getTimebombCount());
                    }
                }
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        inputPanel.setTimebombState(EmoticonInputPanel.TimebombState.NoValueSet, -1);
                    }
                }, 200);
            } else {
                if (attachmentList.length == 1) {
                    if(TextUtils.isEmpty(attachmentList[0])) {
                        return;
                    }
                    final String localPath = attachmentList[0];
                    // Clears any cancelled preview state before the new attachment replaces it.
                    resetAfterSendAndSync();
                    attachFile(localPath);
                    // Only camera captures take this branch; the capture is also saved to media
                    // storage.
                    if (deleteAfterUpload) {
                        StorageUtil.saveMediaToStorage(PrivateConversationActivity.this,
                                Uri.parse(localPath),
                                R.string.saving_picture_control_dialog_title,
                                R.string.saving_picture_control_dialog_body);
                    }
                } else {
                    for (final String attachmentPath : attachmentList) {
                        if (attachmentPath != null) {
                            chatService.sendFile("", attachmentPath, com.google.common.collect.Lists.newArrayList(new String[]{conversationUri}));
                        }
                    }
                }
            }
        }
    }

    /**
     * Rejects images over 20971520 bytes (20 MiB) and other files over 16777216 bytes (16 MiB)
     * with a dialog, so an 18 MiB video is refused while an 18 MiB photo is accepted. Accepted
     * files get a fresh preview and become both pendingPath and attachmentPath. A null or missing
     * file does nothing, not even the scroll.
     */
    private void attachFile(final String attachmentPath) {
        final File attachmentFile = attachmentPath != null ? new File(attachmentPath) : null;
        if (attachmentFile != null && attachmentFile.exists()) {
            if (FileUtils.isImagePath(attachmentFile.getPath()) && attachmentFile.length() > 20971520L) {
                showFileErrorDialog(String.format(getString(R.string.conversation_file_image_transfer_canceled_dialog_too_large),
                        attachmentFile.getName()));
            } else if (!FileUtils.isImagePath(attachmentFile.getPath()) && attachmentFile.length() > 16777216L) {
                showFileErrorDialog(String.format(getString(R.string.conversation_file_transfert_canceled_dialog_too_large),
                        attachmentFile.getName()));
            } else {
                // Make a new attachment preview view
                inputPanel.hideAttachmentView();
                attachmentPreview = new AttachmentView(this);

                // Cancelling only hides the preview and sets deleted; pendingPath and
                // attachmentPath stay, so undo can show the same preview again, while sendMessage
                // skips the file as long as deleted is true. cameraFileUri is kept in a local copy
                // for the undo.
                attachmentPreview.setCancelButtonOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        deleted = true;
                        setAttachmentVisible(false);
                        inputPanel.closeLowerPanel();
                        final Uri cacheCopy = cameraFileUri;
                        cameraFileUri = null;
                        String deletedText = getString(R.string.conversation_button_toast_ref_content_deleted);
                        // With an attachment path the toast names the attachment; without one
                        // while editing, no toast is shown; otherwise the reference-content text
                        // is used.
                        if (!TextUtils.isEmpty(PrivateConversationActivity.this.attachmentPath)) {
                            deletedText = getString(R.string.conversation_button_toast_attachment_deleted);
                        } else if (editingText != null) {
                            return;
                        }
                        // Offer to undo the removal of the attachment.
                        UiUtils.showActionToast(PrivateConversationActivity.this, deletedText,
                                getString(R.string.conversation_button_toast_undo),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        deleted = false;
                                        cameraFileUri = cacheCopy;
                                        setAttachmentVisible(true);
                                    }
                                });
                    }
                });

                // The path is kept twice: pendingPath is what sendMessage sends, attachmentPath is
                // what survives recreation.
                pendingPath = attachmentPath;
                this.attachmentPath = attachmentPath;
                int iconResId = FileUtils.getFileIcon(attachmentPath);
                // Images get a thumbnail loaded through the ad fragment's image loader with the
                // file icon as placeholder; other files show only the icon.
                if (FileUtils.isImagePath(attachmentPath)) {
                    sponsorAdFragment.adView.setPlaceholder(iconResId);
                    sponsorAdFragment.adView.loadImage(Uri.encode(attachmentPath), attachmentPreview.getThumbnail());
                } else {
                    attachmentPreview.getThumbnail().setImageResource(iconResId);
                }
                attachmentPreview.setPrimaryText(attachmentFile.getName());
                attachmentPreview.setSecondaryText(FileUtils.formatFileSize(this, attachmentFile.length()));
                setAttachmentVisible(true);
            }
            scrollToBottom();
        }
    }

    private void showFileErrorDialog(String errorMsg) {
        InfoDialog dialog = InfoDialog.newInstance(false);
        dialog.setTitleRes(R.string.conversation_file_transfert_canceled_dialog_title);
        dialog.setFirstInfoText(errorMsg);
        dialog.setNegativeTextRes(R.string.ok);
        // Not cancelable, so the dialog closes only through its OK button.
        dialog.cancelable = false;
        dialog.showDialog(PrivateConversationActivity.this);
    }

    /**
     * pendingPath becomes the empty string, which sendMessage treats like null. quoteData and
     * contextContentType are left as they are; the quote cancel handler clears them itself.
     */
    private void clearComposeState() {

        attachmentPath = null;
        pendingPath = "";
        contextContentId = null;
        contextUserUri = null;
        deleted = false;
        editingText = null;
        setAttachmentVisible(false);
    }

    private final TextWatcher inputWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
        }

        @Override
        public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
            AppLogger.logGestureEvent("onTextChanged", PrivateConversationActivity.class);
            // Every text change refreshes the conversation while the list is at the bottom.
            if (isAtBottom()) {
                chatService.refreshConversation(conversationUri);
            }
            // A draft save is scheduled on a changed, non-empty text unless the scheduler last ran
            // within 30000 ms; e.g. with a last run at 10 s, typing at 25 s schedules nothing and
            // typing at 41 s schedules again. A lastRunTime of -1 means it never ran.
            if (!TextUtils.equals(lastInputText, s.toString()) && !TextUtils.isEmpty(s.toString())) {
                if (draftTimer != null && draftTimer.lastRunTime != -1
                        && draftTimer.lastRunTime + 30000L > System.currentTimeMillis()) {
                    // ran within the last 30 seconds, do not schedule again
                } else if (draftTimer != null) {
                    draftTimer.schedule();
                }
            }
            // Updated for every change, including clearing the input, so retyping the same text
            // after a clear counts as a change.
            lastInputText = s.toString();
        }

        @Override
        public void afterTextChanged(final Editable s) {
        }
    };

    private void setAttachmentVisible(final boolean visible) {
        if (visible) {
            // Shows whatever preview attachmentPreview currently holds, so callers build or keep
            // the preview before calling this with true.
            inputPanel.showAttachmentView(attachmentPreview);
        } else {
            inputPanel.hideAttachmentView();
        }
    }

    private void resetAfterSendAndSync() {
        // Acts only when the preview was cancelled: then the current chat is cleared through
        // UiUtils and the compose state reset; otherwise nothing changes.
        if (deleted) {
            UiUtils.clearCurrentChat();
            clearComposeState();
        }
    }

    /**
     * Chooses one send path in this order: large message, quote, pending file (timed or not), then
     * text, which is a reply when contextContentId is set and otherwise timed or plain. Afterwards
     * it clears the input, resets the draft scheduler, scrolls, blanks the reply context, resets
     * the panel, hides the preview, forgets the camera URI and updates the contact's
     * last-contacted time.
     */
    private void sendMessage(final String text, final boolean postAsLargeMessage) {
        // The two request kinds use separate priority enums, so both are derived from the same
        // high-priority toggle.
        MessageInfo.Priority mipriority = inputPanel.getIsHighPriority()?
                MessageInfo.Priority.High : MessageInfo.Priority.None;
        MessageRequest.Priority mrpriority = inputPanel.getIsHighPriority()?
                MessageRequest.Priority.High : MessageRequest.Priority.None;

        // A cancelled preview (deleted) turns the quote off, letting the text fall to the branches
        // below.
        boolean sendRequest = "contextContentType_quote".equals(contextContentType) && !deleted && quoteData != null;
        
        // The text goes to LargeMessageTask; only when its callback yields a guid and a state with
        // a blob id is a LargeMessage request sent.
        if (postAsLargeMessage) {
            new LargeMessageTask(this, text, new LargeMessageTask.Callback() {
                @Override
                public void onSend(String guid, String file) {
                    LargeMessageState state = new LargeMessageState(file);
                    if( !TextUtils.isEmpty(state.blobId) && !TextUtils.isEmpty(guid)) {
                        Alaska.getMainModel().send(DataStore.AppRequestFactory
                                .createMessageRequest(guid, conversationUri, MessageInfo.Type.LargeMessage)
                                .setLargeMessage(state));
                    }
                }
            }).execute();
        } else if (sendRequest) {
            chatService.send(DataStore.AppRequestFactory.createMessageRequest(text, conversationUri, MessageInfo.Type.Quote).setQuote(quoteData).setPriority(mipriority));
            clearComposeState();
        } else if (!TextUtils.isEmpty(pendingPath) && !deleted) {
            if (inputPanel.hasTimebombValue()) {
                chatService.sendTimedFile(text, pendingPath, com.google.common.collect.Lists.newArrayList(new String[]{conversationUri}),
                        inputPanel.getTimebombCount());
                // With a timebomb, the camera capture's file is deleted from storage after the
                // timed send is handed over.
                if (cameraFileUri != null) {
                    StorageUtil.deleteFile(this, cameraFileUri);
                }
            } else {
                chatService.sendFile(text, pendingPath, com.google.common.collect.Lists.newArrayList(new String[]{conversationUri}));
            }
            pendingPath = null;
            clearComposeState();
        } else if (!(text.length() == 0)) {
            // deleted also overrides a reply context, sending the text as plain or timed text to
            // the conversation instead.
            if (TextUtils.isEmpty(contextContentId) || deleted) {
                if (inputPanel.hasTimebombValue()) {
                    chatService.sendTextTimebomb(text, conversationUri,
                            inputPanel.getTimebombCount(), mrpriority);
                } else {
                    editingText = null;
                    chatService.send(DataStore.AppRequestFactory.createSendRequest(text, com.google.common.collect.Lists.newArrayList(new String[]{conversationUri})).setPriority(mrpriority));
                }
            } else {
                // Replies go to contextUserUri rather than conversationUri, with the type parsed
                // from contextContentType and the original content id attached.
                chatService.send(DataStore.AppRequestFactory.createMessageRequest(text, contextUserUri,
                        MessageInfo.Type.fromString(contextContentType)).setContextId(contextContentId).setPriority(mipriority));
            }
        }
        // Reached after every branch, including the empty-text case that sends nothing.
        messageInput.setText("");
        if (draftTimer != null) {
            draftTimer.reset();
        }
        scrollToBottom();

        if (!TextUtils.isEmpty(contextContentId)) {
            contextContentId = "";
        }
        if (!TextUtils.isEmpty(contextContentType)) {
            contextContentType = "";
        }
        inputPanel.resetAfterSend();
        setAttachmentVisible(false);
        cameraFileUri = null;

        // Update the last contacted time in the system contacts when permitted.
        if (PermissionUtils.hasContactsAccess(this) && contactOptional.get().isPresent()) {
            // A cached contactId above 0 skips the provider lookup; the update runs only when a
            // row id was found.
            if (contactId <= 0) {
                contactId = ContactsUtil.getContactsProviderId(this, contactOptional.get().get());
            }
            if (contactId > 0) {
                ContactsUtil.updateLastContactedTime(this, contactId);
            }
        }
    }

    /**
     * Shows the typing indicator when the flag keyed by participant URI, a pipe and the
     * conversation URI is YES, and hides it otherwise; with no contact the view is left untouched.
     */
    private final BackgroundTask tipTask = new BackgroundTask((byte) 0) {
        @Override
        protected void run() throws TaskException {
            com.google.common.base.Optional<Contact2> contact = contactOptional.get();

            if (contact.isPresent()) {
                String participantUri = contact.get().uri;

                boolean showTip = false;

                if (Alaska.getMainModel().getFlagState(
                        participantUri + "|" +
                                conversationUri
                ) == TriState.YES) {
                    showTip = true;
                }

                typingIndicator.setVisibility(showTip ? View.VISIBLE : View.GONE);
            }
        }
    };

    /**
     * Applies per-conversation settings on each resume: the input length cap from
     * largeMessageEnabled, the message options switch, the timebomb state and the input hint. A
     * MAYBE setting leaves the cap as it was.
     */
    private final BackgroundTask featureTask = new BackgroundTask((byte) 0) {
        @Override
        protected void run() throws TaskException {

            final AdSetting setting = chatService.getGlobal("largeMessageEnabled");

            // on/off toggle in settings menu
            if (setting.state != TriState.MAYBE) {
                try {
                    //  cap the length size depending on setting
                    int maxMessageSize = setting.json.getBoolean("value") ?
                            65999 :
                            2000;

                    // Attached once and afterwards only its maxLength changes, so repeated runs
                    // never stack a second watcher on the input. A true value gives 65999
                    // characters and false gives 2000, the same number onSendClicked uses as its
                    // large-message threshold.
                    if (messageLengthWatcher == null) {
                        messageLengthWatcher = MaxLengthWatcher.attachTo(messageInput, maxMessageSize);
                    } else if (maxMessageSize != messageLengthWatcher.maxLength) {
                        messageLengthWatcher.maxLength = maxMessageSize;
                    }
                } catch (JSONException e) {
                    AppLogger.logError(e, "Cannot set mMessageInputTextWatcher because JsonException");
                }
            }
            inputPanel.setShowMessageOptions(Alaska.getMainModel().isLargeMessageEnabled());


            // timebomb state for a one-to-one conversation
             if(conversationOptional.get().availability == TriState.YES)
             {
                // Timebomb rules apply only to one-to-one conversations: enterprise policy wins
                // over contact support, and a supporting contact only turns a Disabled or
                // EnterpriseDisabled panel back to NoValueSet, keeping any value already set.
                // Group conversations leave the state untouched.
                List<String> participants = conversationOptional.get().participantUris;
                if (participants != null && participants.size() == 1) {

                    if( chatService.enterpriseSettings.get().ephemeralDisabled )
                    {
                        // in enterprise mode don't show timebomb ever
                        inputPanel.setTimebombState(EmoticonInputPanel.TimebombState.EnterpriseDisabled, -1);
                    }
                    else if(chatService.getContact(participants.get(0)).hasFeature(Contact2.ContactFeature.EphemeralMessaging))
                    {
                        if( inputPanel.getTimebombState() == EmoticonInputPanel.TimebombState.Disabled
                            || inputPanel.getTimebombState() == EmoticonInputPanel.TimebombState.EnterpriseDisabled )
                        {
                            inputPanel.setTimebombState(EmoticonInputPanel.TimebombState.NoValueSet, -1);
                        }
                    }
                    else // show that other party doesn't support and overrule
                    {
                        inputPanel.setTimebombState(EmoticonInputPanel.TimebombState.OtherPartyUnSupported, -1);
                    }
                }
            } else { // hide timebomb
                 inputPanel.setTimebombState(EmoticonInputPanel.TimebombState.Hide, -1);
             }

            // Protected (passphrase) conversations get their own hint and hint colour; other
            // available conversations get the default ones.
            if (conversationOptional.get().availability == TriState.YES) {
                // protected chat case
                boolean isPassphraseChat = PassphraseUtil.isProtected(conversationOptional.get());
                if( isPassphraseChat ) {
                    messageInput.setHint(R.string.hint_protected_enabled_chat);
                    messageInput.setHintTextColor(getResources().getColor(R.color.protected_text_color));
                    getResources().getColor(R.color.protected_text_color);
                } else {
                    messageInput.setHint(R.string.conversation_enter_a_message);
                    messageInput.setHintTextColor(getResources().getColor(R.color.EditNoBox_hint_color));
                    getResources().getColor(R.color.black);
                }
            }
         }
    };

    private final BackgroundTask contactTask = new BackgroundTask((byte) 0) {
        @Override
        protected void run() throws TaskException {
            final com.google.common.base.Optional<Contact2> contactOpt = contactOptional.get();
            // When PassphraseUtil.shouldEndChat holds for the participant, the chat is ended with
            // a channel Remove action and a toast; this is checked again on every resume.
            if( contactOpt.isPresent() && PassphraseUtil.shouldEndChat(chatService, contactOpt.get()) )
            {
               chatService.send(DataStore.AppRequestFactory.createChannelActionRequest(ChannelAction.Action.Remove, conversationUri));
               UiUtils.showToast(R.string.conversation_toast_ended_chat_no_history);
            }
        };
    };

    /**
     * NO answers false; YES answers false until the session info reaches STATE_ESTABLISHED; MAYBE
     * answers true.
     */
    @Override
    public final boolean isReadyToFinish() throws TaskException {
        final Conversation conversation = chatService.getConversation(conversationUri);
        if (conversation.availability == TriState.NO)  {
            return false;
        }
        if ((conversation.availability == TriState.YES) &&
                new ConversationUtil.RequestInfo(conversation.sessionInfo).state != ConversationUtil.RequestState.STATE_ESTABLISHED) {
            // the chat session is not established yet, so the screen should remain loading
            return false;
        }
        return true;
    }

    @Override public final void finishOnBack() throws TaskException  {
        // Calls super.finish directly, so the back-out warning in this class's finish override is
        // not shown.
        super.finish();
    }

    /**
     * Bundle keys shared by onSaveInstanceState and the restore steps in onCreate.
     */
    private final static String SAVE_CAMERA_FILE_URI = "parcelable_camera_file_uri";

    private final static String SAVE_FILE_PATH = "attachment_path";

    private final static String SAVE_LOWER_PANEL_STATE = "lowerPanelState";

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // attachmentPath is saved only when set, and onCreate re-attaches it; the panel mode is
        // stored as a Serializable and type-checked on restore.
        outState.putParcelable(SAVE_CAMERA_FILE_URI, cameraFileUri);
        if (attachmentPath != null) {
            outState.putString(SAVE_FILE_PATH, attachmentPath);
        }
        outState.putSerializable(SAVE_LOWER_PANEL_STATE, inputPanel.getLowerPanelMode());
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        orientationState.set(Integer.valueOf(newConfig.orientation));
        // In landscape the action bar hides while the lower panel is open, the same rule the
        // visibility listener applies; portrait always shows it.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (getSupportActionBar() != null) {
                if (inputPanel.isLowerPanelOpen()) {
                    getSupportActionBar().hide();
                } else {
                    getSupportActionBar().show();
                }
            }
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (getSupportActionBar() != null) {
                getSupportActionBar().show();
            }
        }
        // With a hardware keyboard attached, the soft keyboard is shown once the conversation is
        // available, and only when the input is empty.
        if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {
            //Ensure the conversation is available before trying to show the keyboard.
            TaskRunner.run(new Task2() {
                @Override
                public boolean run() throws TaskException {
                    if(conversationOptional == null) { return true; }
                    final Conversation conversation = conversationOptional.get();
                    if (conversation != null) {
                        if (conversation.availability == TriState.YES) {
                            if (messageInput != null) {
                                String text = messageInput.getText().toString();
                                if (text.isEmpty()) {
                                    UiUtils.showSoftKeyboard(PrivateConversationActivity.this,
                                            messageInput, (conversation.lastTimestamp == 0));
                                }
                            }
                        } else if (conversation.availability == TriState.MAYBE) {
                            return false;
                        }
                    }
                    return true;
                }
            });
        }
        updateBubbleBackground();
    }

     @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Builds the long-press menu from the row's view type: large-text rows depend on their
        // large message state, event rows get nothing, other rows get delete and maybe retract,
        // and then edit, resend, voice note and quote items are added by type.
        MessageContextRecyclerView.MessageContextInfo info = (MessageContextRecyclerView.MessageContextInfo) menuInfo;
        int position = info.position;
        int viewType = info.viewType;
        MessageItem mi = messageAdapter.getMessageItem(position);
        Message2 message = mi.message;
        boolean isFailed = Message2.DeliveryState.Failed == message.deliveryState;
        boolean isRetracted = Message2.MessageState.Recalled == message.state;
        // viewType is used as an index into ViewType.values().
        final MessageListAdapter.ViewType typeOfView = MessageListAdapter.ViewType.values()[viewType];

        if (typeOfView == MessageListAdapter.ViewType.ITEM_VIEW_TYPE_LARGE_TEXT_INCOMING || typeOfView == MessageListAdapter.ViewType.ITEM_VIEW_TYPE_LARGE_TEXT_OUTGOING) {
            LargeMessageState.ModelState state = LargeMessageState.ModelState.Unspecified;
            MessageContext context = chatService.getMessageContext(message.contextId);
            // Without large message data the state stays Unspecified and no item is added.
            if( context.hasLargeMessage == TriState.YES && context.largeMessageData != null ) {
                LargeMessageState jsonstate = new LargeMessageState();
                jsonstate.parse(context.largeMessageData);
                state = jsonstate.state;
            }
            switch (state) {
                case Failed:
                    menu.add(Menu.NONE, R.id.slide_menu_item_options_delete_message, Menu.NONE, R.string.context_menu_option_delete);
                    break;
                case Available:
                    // Only an available outgoing large text can be retracted; both directions can
                    // be deleted.
                    if( typeOfView == MessageListAdapter.ViewType.ITEM_VIEW_TYPE_LARGE_TEXT_OUTGOING )
                        menu.add(Menu.NONE, R.id.slide_menu_item_options_retract_message, Menu.NONE, R.string.positive_btn_delete_retract_confirmation);
                    menu.add(Menu.NONE, R.id.slide_menu_item_options_delete_message, Menu.NONE, R.string.context_menu_option_delete);
                    break;
                default:
                    break;
            }
        } else {
            switch (typeOfView) {
            // Do not add any menu item on following events type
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
                if (UiUtils.canRetract(message)) {
                    menu.add(Menu.NONE, R.id.slide_menu_item_options_retract_message, Menu.NONE,
                            R.string.positive_btn_delete_retract_confirmation);
                }

                menu.add(Menu.NONE, R.id.slide_menu_item_options_delete_message, Menu.NONE, R.string.context_menu_option_delete);
                break;
            }
            switch (typeOfView) {
            case ITEM_VIEW_TYPE_TEXT_OUTGOING:
                   // Edit needs an outgoing text that is not grouped, recalled or failed; outgoing
                   // texts then continue into the resend check below.
                   if (!mi.grouped && !isRetracted && !isFailed) {
                       menu.add(Menu.NONE, R.id.slide_menu_item_options_edit, Menu.NONE, R.string.context_menu_option_edit);
                   }
                   // falls through
            case ITEM_VIEW_TYPE_TEXT_INCOMING:
                   if (isFailed) {
                       menu.add(Menu.NONE, R.id.slide_menu_item_options_resend_message, Menu.NONE, R.string.context_menu_resend_message);
                   }
                   break;
            case ITEM_VIEW_TYPE_VOICE_NOTE_INCOMING:
            case ITEM_VIEW_TYPE_VOICE_NOTE_OUTGOING:
                menu.setHeaderTitle(R.string.voicenote);
                menu.add(Menu.NONE, R.id.slide_menu_item_options_play_voice_note, Menu.NONE, R.string.slide_menu_play_in_media_player);
                break;
            default:
                break;
            }
            switch (typeOfView) {
            case ITEM_VIEW_TYPE_TEXT_OUTGOING:
            case ITEM_VIEW_TYPE_TEXT_INCOMING:
            case ITEM_VIEW_TYPE_TEXT_WITH_CONTEXT_INCOMING:
            case ITEM_VIEW_TYPE_TEXT_WITH_CONTEXT_OUTGOING:
                menu.setHeaderTitle(R.string.message);
                // All four text kinds, with or without context, can be quoted unless recalled.
                if (!isRetracted) {
                    menu.add(Menu.NONE, R.id.slide_menu_item_options_quote_message, Menu.NONE, R.string.context_menu_quote_message);
                }
                break;
            default:
                break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final MessageContextRecyclerView.MessageContextInfo info = (MessageContextRecyclerView.MessageContextInfo) item.getMenuInfo();
        // Every branch works on the message at the menu's position; delete and an allowed retract
        // return true, a refused retract or edit returns false, and the others fall through to
        // super.
        Message2 message = messageAdapter.getMessageItem(info.position).message;
        switch (item.getItemId()) {
        case R.id.slide_menu_item_options_delete_message:
            activeDialog = UiUtils.showConfirmDialog(this, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    dialog.dismiss();
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        // The id is read when the positive button is pressed, and the delete goes
                        // out only then.
                        final long messageId = message.id;
                        Alaska.getMainModel().send(DataStore.AppRequestFactory.createDeleteRequest(conversationUri, messageId));
                    }
                }
            });
            return true;
        case R.id.slide_menu_item_options_retract_message:
            // Retract needs UiUtils.canEditOrRetract to agree, given the recallAllowed answer;
            // when refused, false leaves the item unhandled.
            boolean canRetract = UiUtils.canEditOrRetract(this, false, recallAllowed.get().booleanValue());
            if (canRetract) {
                activeDialog = UiUtils.showConfirmDialog(this, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        dialog.dismiss();
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            UiUtils.retractMessage(message, conversationUri);
                        }
                    }
                });
                return true;
            }
            return false;
            case R.id.slide_menu_item_options_quote_message:
                 AppLogger.logGestureEvent("quote message", ConversationActivity.class);
                 // Clears other compose state, shows a preview with the quoted text and fills
                 // quoteData with the sender's PIN, the text and the timestamp as a string;
                 // sendMessage then sends the typed text as a Quote. The keyboard panel opens 200
                 // ms later and only if the panel still exists.
                 clearComposeState();
                 attachmentPreview = new AttachmentView(PrivateConversationActivity.this);
                 attachmentPreview.setCancelButtonOnClickListener(new View.OnClickListener() {
                     @Override
                     public void onClick(final View v) {
                         // Cancelling the quote also clears its type and data, which
                         // clearComposeState leaves untouched.
                         clearComposeState();
                         contextContentType = null;
                         quoteData = null;
                     }
                 });
                 String quoteMsg = getString(R.string.quote_message_label, message.text);
                 attachmentPreview.setPrimaryText(quoteMsg);
                 messageInput.setSelection(messageInput.getText().length());
                 mainHandler.postDelayed(new Runnable() {
                     @Override
                     public void run() {
                         if (inputPanel != null) {
                             inputPanel.setLowerPanel(EmoticonInputPanel.PanelMode.Keyboard);
                         }
                     }
                 }, 200);
                 this.contextContentType = "contextContentType_quote";
                 this.quoteData = new JSONObject();
                 Contact2 from = Alaska.getMainModel().getContact(message.senderUri);
                 try {
                     this.quoteData.put("source", from.pin);
                     this.quoteData.put("text", message.text);
                     this.quoteData.put("timestamp", Long.toString(message.timestamp));
                 } catch (JSONException je) {
                     AppLogger.logError(je, "error generating quote object");
                 }
                 setAttachmentVisible(true);
                 break;
            case R.id.slide_menu_item_options_resend_message:
                AppLogger.logGestureEvent("resend message", PrivateConversationActivity.class);
                final long tempMessageId = message.id;
                // Resends by message id and confirms with a toast right away.
                chatService.send(DataStore.AppRequestFactory.createResendRequest(conversationUri, tempMessageId));
                UiUtils.showToast(this, getString(R.string.message_resent));
                break;
            case R.id.slide_menu_item_options_edit:
                AppLogger.logGestureEvent("edit message", getClass());
                // Edit is allowed under the same check as retract.
                boolean enabled = UiUtils.canEditOrRetract(this, false, recallAllowed.get().booleanValue());
                if (!enabled) {
                    return false;
                }
                clearComposeState();
                attachmentPreview = new AttachmentView(PrivateConversationActivity.this);
                attachmentPreview.setCancelButtonOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        clearComposeState();
                    }
                });
                // Loads the old text into the input and sends an edit request for the message id
                // at once; the next send goes out through sendMessage's plain text path, which
                // clears editingText.
                editingText = message.text;
                attachmentPreview.setPrimaryText(Alaska.getInstance().getString(R.string.conversation_message_editing, message.text));
                messageInput.setText(message.text);
                final long msgId = message.id;
                chatService.send(DataStore.AppRequestFactory.createEditRequest(conversationUri, msgId));
                Alaska.getEventTracker().trackMessageEdit(message);
                messageInput.setSelection(messageInput.getText().length());
                //Slight delay prevents race condition with keyboard.
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (inputPanel != null) {
                            inputPanel.setLowerPanel(EmoticonInputPanel.PanelMode.Keyboard);
                        }
                    }
                }, 200);
                setAttachmentVisible(true);
                scrollToBottom();
                break;
            case R.id.slide_menu_item_options_play_voice_note:
                AppLogger.logGestureEvent("play voice note", PrivateConversationActivity.class);
                // Plays only when the message has a transfer id and the transfer is available;
                // otherwise the item does nothing.
                if (!TextUtils.isEmpty(message.fileTransferId)) {
                    final Appointment transfer = chatService.getTransfer(message.fileTransferId);
                    if (transfer.available == TriState.YES) {
                        final Intent viewIntent = new Intent(this, AudioPlayerActivity.class);
                        viewIntent.setDataAndType(Uri.fromFile(new File(transfer.filePath)), transfer.mimeType);
                        viewIntent.putExtra("extra_suggested_filename",
                                transfer.suggestedFilename);
                        startActivity(viewIntent);
                    }
                }
                break;
        default:
            break;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void finish() {
        // Without the skip setting, a warning with a don't-ask-again box is shown; the activity
        // finishes only from the positive button, which also stores the skip setting when checked.
        // Cancel keeps the chat open.
        if (Alaska.getSettings().shouldSkipPrivateChatBackOutWarning()) {
            super.finish();
        } else {
            // Warn before leaving a private chat unless the user chose not to be asked again
            final CheckboxInfoDialog dialog = CheckboxInfoDialog.newInstance();
            dialog.setTitleRes(R.string.private_chat);
            dialog.setFirstInfoText(getString(R.string.private_chat_back_out_dialog_text, Integer.valueOf(1)));
            dialog.setFirstCheckboxTitleRes(R.string.private_chat_back_out_dialog_dont_ask_me_again);
            dialog.setNegativeTextRes(R.string.cancel_narrowbutton);
            dialog.setPositiveTextRes(R.string.ok);
            dialog.positiveListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface di, int which) {
                    if (dialog.isFirstCheckboxChecked()) {
                        Alaska.getSettings().skipPrivateChatBackOutWarning();
                    }
                    // super.finish is reached through the outer class so this override, and its
                    // dialog, do not run a second time.
                    PrivateConversationActivity.super.finish();
                }
            };
            dialog.showDialog(this);
        }
    }

    /**
     * Reverse-geocodes one location off the main thread and, in onPostExecute, posts it as a
     * location list item tagged with locationUiId.
     */
    private final class LocationAddressTask extends AsyncTask<Location, Void, Address> {
        private final Context appContext;
        private Location lastLocation;

        public LocationAddressTask(Context context) {
            appContext = context;
        }

        @Override
        protected Address doInBackground(Location... locations) {
            return reverseGeocode(locations);
        }

        private Address reverseGeocode(Location... locations) {
            Geocoder gcoder = new Geocoder(appContext, Locale.getDefault());
            // Only the first location is used, and it is kept for onPostExecute.
            lastLocation = locations[0];
            List<Address> addrList;
            Address addr = null;

            try {
                // Asks for at most one address; a null or empty list, invalid coordinates or an
                // IOException give no address, and the location is still sent.
                addrList = gcoder.getFromLocation(lastLocation.getLatitude(), lastLocation.getLongitude(), 1);

                if (addrList != null && addrList.size() > 0) {
                    addr = addrList.get(0);
                }
            } catch (IllegalArgumentException iae) {
                // invalid coordinates: no address
            } catch (IOException ioe) {
                AppLogger.logError(ioe);
            }

            return addr;
        }

        @Override
        protected void onPostExecute(Address addr) {
            // The uiId joins conversation URI, latitude, longitude and accuracy; e.g. a URI c1 at
            // 51.5, -0.12 with accuracy 20.0 gives c1#51.5:-0.12:20.0, the value
            // messageListListener waits for.
            locationUiId = conversationUri + "#" + lastLocation.getLatitude() + ":" + lastLocation.getLongitude() + ":" + lastLocation.getAccuracy();
            chatService.eventSource.addListener(messageListListener);
            JSONObject msgObj = new JSONObject();
            List<JSONObject> msgObjs = new LinkedList<JSONObject>();
            try {
                chatService.eventSource.addListener(messageListListener);
                // Numbers go out as strings; accuracy is truncated to an int first, so 20.7
                // becomes "20".
                msgObj.put("altitude", String.valueOf(lastLocation.getAltitude()))
                .put("horizontalAccuracy", String.valueOf((int)lastLocation.getAccuracy()))
                .put("latitude", String.valueOf(lastLocation.getLatitude()))
                .put("longitude", String.valueOf(lastLocation.getLongitude()))
                .put("uiId", locationUiId);
                // Address fields are added only when geocoding found one; the name joins first
                // address line, locality and country, with empty strings for a missing line or
                // locality.
                if (addr != null) {
                    msgObj.put("name", String.format("%s, %s, %s", addr.getMaxAddressLineIndex() >= 0 ? addr.getAddressLine(0) : "",
                            addr.getLocality() != null ? addr.getLocality() : "", addr.getCountryName()))
                    .put("street", addr.getMaxAddressLineIndex() >= 0 ? addr.getAddressLine(0) : "")
                    .put("city", addr.getLocality())
                    .put("country", addr.getCountryName())
                    .put("postalCode", addr.getPostalCode());
                }
                msgObjs.add(msgObj);
                chatService.send(DataStore.AppRequestFactory.listAdd(msgObjs, "location"));
            } catch (JSONException ex) {
                AppLogger.logError(ex);
            }

        }
    }

    /**
     * Back first closes an open lower panel (emoticons, attachments, voice note); else it leaves
     * the chat, with finish()'s back-out warning.
     */
    private void handleBackPressed() {
        if (inputPanel != null && inputPanel.isLowerPanelOpen()) {
            inputPanel.closeLowerPanel();
        } else {
            finish();
        }
    }

    // ---- Called by the screen's small listener classes (AttachmentClickListener,
    // RemoveAttachmentClickListener, SendTextDialogListener, RightButtonClickListener,
    // VoiceNoteCallback).

    /** A picked attachment given as a URI; updateAttachmentPreview turns it into the preview. */
    Uri attachmentUri;

    /** What the confirm button of a dialog of this screen runs; null: nothing waits. */
    Runnable pendingAction;

    static void clearAttachment(PrivateConversationActivity activity) {
        // Forgets the picked URI and resets compose state, which also hides the preview.
        activity.attachmentUri = null;
        activity.clearComposeState();
    }

    /** Shows the preview of attachmentUri's file; a URI that gives no local path shows nothing. */
    static void updateAttachmentPreview(PrivateConversationActivity activity) {
        if (activity.attachmentUri == null) {
            return;
        }
        String localPath = null;
        try {
            localPath = StorageUtil.getLocalPath(activity, activity.attachmentUri);
        } catch (IOException e) {
            AppLogger.logError(e);
        }
        // attachFile still applies its existence check and size limits to the resolved path.
        if (!TextUtils.isEmpty(localPath)) {
            activity.attachFile(localPath);
        }
    }

    /** The attachment preview's cancel: the same as its cancel button (with the undo toast). */
    static void removeAttachment(PrivateConversationActivity activity) {
        if (activity.attachmentPreview != null) {
            // Clicks the preview's cancel view so the same handler runs, with deleted set and the
            // undo toast; without a preview nothing happens.
            activity.attachmentPreview.findViewById(R.id.attach_cancel).performClick();
        }
    }

    static void sendTextMessage(PrivateConversationActivity activity, String text) {
        // Always the normal path, never a large message, whatever the text's length.
        activity.sendMessage(text, false);
    }

    static void confirmPendingAction(PrivateConversationActivity activity) {
        Runnable action = activity.pendingAction;
        // Cleared before running, so an action runs at most once even when it stores a new
        // pendingAction.
        activity.pendingAction = null;
        if (action != null) {
            action.run();
        }
    }

    /** A voice note went out: its panel closes and the list shows the new message. */
    void resetVoiceNoteDraft() {
        // Checked for null because this can run after onDestroy has released the panel.
        if (inputPanel != null) {
            inputPanel.closeLowerPanel();
        }
        scrollToBottom();
    }

    /** While a voice note records, the screen stays on. */
    static void showVoiceNoteProgress(PrivateConversationActivity activity) {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    static void hideVoiceNoteProgress(PrivateConversationActivity activity) {
        // Clears the flag set by showVoiceNoteProgress; onDestroy clears it as well.
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
