/*
 * Holds the state of one conversation screen and keeps its sharing and protection UI in step with
 * the newest key-exchange record of the conversation's contact. The update task reads the contact
 * and call-flag loaders and the data store, picks that contact's newest record and compares it
 * with a saved snapshot. On the first qualifying run it sets up the initial state. On later runs
 * it reacts only to changes, and it always rebuilds the options menu. The panel listener sends
 * each input-panel action (send, file, Dropbox, voice note, stickers, camera) to the activity's
 * own methods. The copy action puts text on the clipboard.
 */
package com.welbetia.ui.activities;

import android.content.ClipData;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import com.zennonix.app.AppLogger;
import com.zennonix.app.R;
import com.welbetia.assetssharing.VideoSharingPolicy;
import com.welbetia.async.BackgroundTask;
import com.welbetia.async.Loader;
import com.welbetia.async.QueryResult;
import com.welbetia.async.TaskException;
import com.welbetia.bali.ui.main.base.BaseActivity;
import com.welbetia.coreconfig.RemoteConfig;
import com.welbetia.model.Contact2;
import com.welbetia.model.DataStore;
import com.welbetia.model.KeyExchangeRecord;
import com.welbetia.model.Protocol;
import com.welbetia.ui.BaseView;
import com.welbetia.ui.EmoticonInputPanel;
import com.welbetia.ui.EmoticonInputPanel.ActionClickedListener;
import com.welbetia.ui.EmoticonInputPanel.ActionClickedListener.ActionClickedAdapter;
import com.welbetia.ui.EmoticonItem;
import com.welbetia.ui.StickerPanel;
import com.welbetia.ui.dialogs.ShareDialog;
import com.welbetia.util.ObservableValue;
import com.welbetia.util.PassphraseUtil;
import com.welbetia.util.PermissionUtils;
import com.welbetia.util.UiUtils;
import com.welbetia.util.analytics.StickerAnalytics;
import com.welbetia.util.media2.MediaChooser;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.common.base.Optional;

public class ConversationActivity extends BaseActivity {

    /**
     * String form of the referenced recent-update type constant, exposed for other classes to
     * compare against.
     */
    public static final String referencedUpdateType =
            Protocol.ChannelKind.RecentUpdate.UpdateType.ReferencedBbmRecentUpdate.toString();

    DataStore dataStore;

    com.dropbox.chooser.android.DbxChooser dropboxChooser;

    String conversationUri;
    String pendingText;
    String conversationTitle;
    String sharedText;

    RemoteConfig remoteConfig;

    /**
     * Yields the conversation's contact, and the update task does nothing while the result is
     * absent.
     */
    Loader<Optional<Contact2>> contactObservable;

    private Loader<VideoSharingPolicy> assetSharingProvider;

    private Loader<Boolean> callsEnabled;

    EmoticonInputPanel inputPanel;

    /**
     * Written by the capture callback in onCameraClicked, so it holds the location of the most
     * recently chosen capture.
     */
    Uri cameraFileUri;

    private final AttachmentLauncher actionTask = new AttachmentLauncher();
    private MenuItem menuItem;
    private final ObservableValue<Optional<BaseView>> headerContent = new ObservableValue<>(Optional.absent());

    private ShareDialog attachmentDialog;
    /**
     * While false, every update run passes the contact to maybeDismissPrompt before looking at
     * sessions.
     */
    private boolean isReady = false;
    /**
     * Stays true until the first run that gets a contact and a successful query, because that run
     * always passes the change check and clears it.
     */
    private boolean firstLaunch = true;
    /**
     * Snapshot of the newest session handled last, which the change check compares against; null
     * means none was seen.
     */
    private KeyExchangeRecord activeSession = null;
    /**
     * Checked before each showSharePrompt call so that a prompt already on screen is not shown
     * again.
     */
    private boolean isPromptShown = false;

    private final BackgroundTask updateTask = new BackgroundTask((byte) 0) {
        @Override
        protected final void execute() throws TaskException {
            // When the call flag is false the whole run is skipped, so neither the state nor the
            // menu is touched.
            if (callsEnabled.get()) {
                Optional<Contact2> chat = contactObservable.get();

                if (chat.isPresent()) {

                    if (!isReady) {
                        maybeDismissPrompt(chat.get());
                    }

                    QueryResult<KeyExchangeRecord> keyExchangeRecordQueryResult = dataStore.getKeyExchangeRecords();

                    if (!keyExchangeRecordQueryResult.isError()) {

                        // Find the newest session that belongs to this contact.
                        KeyExchangeRecord latestSession = null;
                        // The strict comparison against a start of 0 skips records with a
                        // timestamp of 0 or less, and on ties it keeps the first one. For example,
                        // timestamps 5, 9, 9 select the first 9.
                        long latestTimestamp = 0;
                        for (KeyExchangeRecord session : keyExchangeRecordQueryResult.getResults()) {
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

                            // A session counts only if it is non-null and active. A pending
                            // session is not active, so it falls to the branches below.
                            boolean sessionExists = latestSession != null && PassphraseUtil.isSessionActive(latestSession);

                            // Case 1: First launch!
                            if (firstLaunch) {

                                if (sessionExists) {
                                    updateConversationState(isConversationShareable(), latestSession, chat.get());
                                    if (PassphraseUtil.requiresPassphrase(latestSession)) {
                                        // The passphrase passed in the intent unlocks the session
                                        // directly; without one, the session becomes the active
                                        // one and nothing is unlocked.
                                        String passphrase = getIntent().getStringExtra("contextContentProtectedPassphrase");
                                        if (!TextUtils.isEmpty(passphrase)) {
                                            PassphraseUtil.unlockWithPassphrase(latestSession.passphrase, passphrase);
                                        } else {
                                            updateActiveSession(latestSession);
                                        }
                                    }
                                } else {
                                    if (isConversationShareable()) {
                                        updateConversationState(true, latestSession, chat.get());
                                        // A pending session prompts only when no prompt is showing
                                        // and the conversation is blockable; a pending session
                                        // with a prompt already up changes nothing. A null or
                                        // non-pending session clears the active session.
                                        if (latestSession != null && PassphraseUtil.isSessionPending(latestSession)) {
                                            if (PassphraseUtil.isSessionPending(latestSession) && !isPromptShown && isConversationBlockable()) {
                                                showSharePrompt();
                                            }
                                        } else {
                                            updateActiveSession(null);
                                        }
                                    } else {
                                        // For a conversation that cannot be shared, the locked
                                        // view appears only while the contact itself is pending.
                                        if (PassphraseUtil.isContactPending(chat.get())) {
                                            showLockedContact(chat.get());
                                        }
                                    }
                                }

                                // Case 2: Not the first launch!
                            } else {
                                // Later runs always refresh the conversation state first, then
                                // adjust the dialog or prompt for the new session.
                                updateConversationState(isConversationShareable(), latestSession, chat.get());
                                if (sessionExists) {
                                    if (PassphraseUtil.requiresPassphrase(latestSession)) {
                                        updateShareDialog(false, latestSession);
                                    }
                                } else {
                                    if (isConversationShareable()) {
                                        if (latestSession != null && PassphraseUtil.isSessionPending(latestSession)) {
                                            if (PassphraseUtil.isSessionPending(latestSession)) {
                                                // The open dialog in mode 3 is closed before a
                                                // pending session can raise the share prompt.
                                                if (attachmentDialog.isShowing() && attachmentDialog.mode == 3) {
                                                    attachmentDialog.dismiss();
                                                }

                                                if (!isPromptShown && isConversationBlockable()) {
                                                    showSharePrompt();
                                                }
                                            }
                                        } else {
                                            // A shareable conversation with no pending session
                                            // resets the share dialog with no session.
                                            updateShareDialog(false, null);
                                        }
                                    } else if (attachmentDialog != null) {
                                        attachmentDialog.dismiss();
                                    }
                                }
                            }

                            // A new record is built from the newest one, so the next change check
                            // compares against this snapshot object rather than the query's
                            // instance.
                            activeSession = latestSession != null ? new KeyExchangeRecord(latestSession) : null;
                            firstLaunch = false;

                            // Runs only after the snapshot and flag are updated, so that anything
                            // it triggers sees the new state.
                            resetState();
                        }

                        // The latest session may have changed, so rebuild the options menu.
                        invalidateOptionsMenu();
                    }
                }
            }
        }
    };

    /**
     * Copies the gathered text to the clipboard as plain text labelled "simple text", shows a
     * centred confirmation and returns true.
     */
    private final class CopyTextAction extends ConversationTextAction {
        private CopyTextAction() {
        }

        @Override
        protected final boolean handleText(final StringBuilder text) throws TaskException {
            ClipData clip = ClipData.newPlainText("simple text", text.toString());
            UiUtils.setClipboard(ConversationActivity.this, clip);
            UiUtils.showCenteredMessage(ConversationActivity.this,
                    ConversationActivity.this.getString(R.string.chat_copied), Gravity.CENTER, 0, 0, 0);
            return true;
        }

    }

    /**
     * Adapter-based listener that forwards input-panel actions to this activity. It adds logging,
     * permission checks or analytics where an action needs them.
     */
    private final ActionClickedListener panelListener = new ActionClickedAdapter() {
        @Override
        public final void onSendClicked() {
            ConversationActivity.this.sendMessageFromInput();
        }

        @Override
        public final void onFileClicked() {
            openFilePicker();
        }

        @Override
        public final void onDropboxClicked() {
            AppLogger.logGestureEvent("quickshare attach dropbox file", ConversationActivity.class);
            // Asks the Dropbox chooser for preview links and launches it from this activity, so
            // its result comes back here.
            dropboxChooser.forResultType(com.dropbox.chooser.android.DbxChooser.ResultType.PREVIEW_LINK).launch(ConversationActivity.this);
        }

        @Override
        public final EmoticonItem createAttachmentView() {
            return ConversationActivity.this.createAttachmentView();
        }

        @Override
        public final EmoticonItem createVoiceNoteView() {
            // Returns null unless both permissions are granted. Audio is checked first, with
            // request code 19, so storage (code 30) is asked only after audio is granted. A
            // refusal closes the lower panel.
            EmoticonItem voiceNoteView = null;
            AppLogger.logUserAction("ConversationActivity.onVoiceNoteClicked");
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
        public final boolean canAttachAction() {
            return canAttach();
        }

        @Override
        public final StickerPanel createGlympseView() {
            // Every outcome returns the panel to the keyboard; only selection and failure record
            // analytics, tagged with this conversation's URI.
            final StickerPanel.Listener listener = new StickerPanel.Listener() {
                @Override
                public final void onStickerSelected(String action, String id) {
                    StickerAnalytics.recordSticker(dataStore, conversationUri, id, action);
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

            // The panel's fields are set directly after construction, so its listener,
            // conversation URI and API client are in place before it is returned.
            StickerPanel panel = new StickerPanel(ConversationActivity.this, '\0');
            panel.activity = (android.support.v4.app.FragmentActivity) panel.context;
            panel.conversationUri = conversationUri;
            panel.callback = listener;
            panel.googleApiClient = googleApiClient;
            return panel;
        }

        @Override
        public final void onCameraClicked() {
            // The policy decides whether video sharing is supported for this conversation at all.
            VideoSharingPolicy policy = assetSharingProvider.get();
            final boolean allowVideoSharingSupported = policy.isSupportedForConversation();
            final boolean allowVideoSharingForUser = canAttachVideo();
            // Video options are shown only when all four hold: a large screen, policy support,
            // canAttachVideo returning false, and no timebomb value on the input panel.
            final boolean showVideoOptions =
                    UiUtils.isLargeScreen() && allowVideoSharingSupported && !allowVideoSharingForUser && !inputPanel.hasTimebombValue();
            final MediaChooser.UriCallback captureRequestCallback = new MediaChooser.UriCallback() {
                @Override
                public final void onUriSelected(final Uri uri) {
                    // Remember where the captured media is stored.
                    cameraFileUri = uri;
                }
            };
            // Uses request codes 7 and 12. The callback only stores the selected URI, and the
            // result is handled elsewhere.
            MediaChooser.showMediaChooser(ConversationActivity.this, showVideoOptions,
                    7, 12,
                    captureRequestCallback);
        }
    };

    public interface Callback {
        void onComplete();
    }

    /**
     * Handed to every sticker panel built in createGlympseView.
     */
    private GoogleApiClient googleApiClient;
}
