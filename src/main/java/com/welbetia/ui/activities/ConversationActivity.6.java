/*
 * Drives the options menu of a conversation screen and routes each chosen item to a copy, email,
 * call, invite, ping, private-chat or key-exchange action. onCreateOptionsMenu inflates one of two
 * menu resources depending on channelMode and, when a header view is present, hands it the menu
 * and swaps the call icons. onPrepareOptionsMenu then shows or hides items from the Loader flags
 * and may start a pending automatic call. The Loader fields are dereferenced with get() and no
 * null check, so they must be assigned before the menu is created or prepared. Ping taps are
 * rate-limited through pendingAttempts and lastPingTime, which the ping case and pingResetRunnable
 * share on mainHandler.
 */
package com.welbetia.ui.activities;

import android.content.ClipData;
import android.content.Intent;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.zennonix.app.Alaska;
import com.zennonix.app.R;
import com.zennonix.app.UiLogger;
import com.welbetia.bali.ui.main.base.BaseActivity;
import com.welbetia.call.CallManager;
import com.welbetia.coreconfig.RemoteConfig;
import com.welbetia.data.Contact;
import com.welbetia.model.Conversation;
import com.welbetia.model.ConversationUtil;
import com.welbetia.model.DataStore;
import com.welbetia.data.KeyExchangeRecord;
import com.welbetia.data.Protocol;
import com.welbetia.conversation.format.MessageFormatter;
import com.welbetia.data.helpers.ParticipantHelper;
import com.welbetia.async.Loader;
import com.welbetia.async.TaskException;
import com.welbetia.ui.ConversationHeaderView;
import com.welbetia.ui.adapters.MessageListAdapter;
import com.welbetia.ui.views.BackgroundFrameLayout;
import com.welbetia.ui.views.BbmBubbleListView;
import com.welbetia.ui.voice.activities.InCallActivity;
import com.welbetia.util.PassphraseUtil;
import com.welbetia.util.UiUtils;
import com.welbetia.util.tracking.LifecycleTracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

public class ConversationActivity extends BaseActivity {

    /**
     * String form of the referenced recent-update message type, computed once when the class
     * loads.
     */
    public static final String referencedUpdateType =
            Protocol.ChannelKind.Message.Type.ReferencedBbmRecentUpdate.toString();

    RemoteConfig remoteConfig;

    DataStore dataStore;

    /**
     * Only logs a fixed error message; the ConnectionResult is not inspected and no reconnect is
     * attempted.
     */
    private final GoogleApiClient.OnConnectionFailedListener connectionFailedListener = new GoogleApiClient.OnConnectionFailedListener() {
        @Override
        public final void onConnectionFailed(ConnectionResult result) {
            UiLogger.logError("GoogleApiClient failed to connect", new Object[0]);
        }
    };

    /**
     * Supplies the current conversation; its protectedMode flag gates the reset item, and its
     * participants list becomes the invite picker's exclusion list.
     */
    Loader<Conversation> conversationSource;

    /**
     * Used as the extra for the viewer and team setup screens, as the ping and invite target, and
     * by onBackPressed, which skips marking the conversation left when it is null or empty.
     */
    String conversationUri;

    /**
     * When true, onCreateOptionsMenu inflates the channel menu and onPrepareOptionsMenu returns
     * before touching any item.
     */
    private Loader<Boolean> channelMode;

    private final AttachmentLauncher actionTask = new AttachmentLauncher();

    /**
     * Started by the email menu item, just as copyAction is started by the copy item.
     */
    private final EmailTextAction emailAction = new EmailTextAction();

    private final CopyTextAction copyAction = new CopyTextAction();

    /**
     * Copies the text of the conversation to the clipboard.
     */
    private final class CopyTextAction extends ConversationTextAction {
        private CopyTextAction() {
            super();
        }

        /**
         * Wraps the text as plain-text clip data, puts it on the clipboard, shows a toast centred
         * with zero offsets, and always returns true.
         */
        @Override
        protected final boolean handleText(StringBuilder text) throws TaskException {
            final ClipData data = ClipData.newPlainText("simple text", text.toString());
            UiUtils.setClipboard(ConversationActivity.this, data);
            UiUtils.showGravityToast(ConversationActivity.this, getString(R.string.chat_copied), Gravity.CENTER, 0, 0, 0);
            return true;
        }
    }

    /**
     * One-shot requests that the next onPrepareOptionsMenu consumes. Video is checked first, so if
     * both are set only the video call starts and the voice flag stays set until a later prepare.
     */
    private boolean autoStartVoiceCall;
    private boolean autoStartVideoCall;

    /**
     * When true, the private-chat item is hidden regardless of callsEnabled.
     */
    Loader<Boolean> isContactObservable;

    /**
     * When no call is in progress, the voice and video items are shown only if this is true and
     * CallManager reports that mode active.
     */
    private Loader<Boolean> isFavoriteObservable;

    /**
     * Context menu item recognized primarily as a call launcher.
     */
    private MenuItem voiceMenuItem;

    /**
     * Context menu item recognized primarily as a video conference launcher.
     */
    private MenuItem videoMenuItem;

    /**
     * Context menu item recognized primarily as the in-call launcher.
     */
    private MenuItem inCallMenuItem;

    /**
     * When true, the in-call item is shown and the invite item hidden.
     */
    private Loader<Boolean> callInProgress;

    /**
     * Gates the delete/leave pair, the reset-protected-chat item, the private-chat item and both
     * its action and the in-call action.
     */
    private Loader<Boolean> callsEnabled;

    /**
     * Applied after the callsEnabled block, so when both are true delete ends up hidden and leave
     * visible; it also shows clear and pins the invite item to the action bar.
     */
    Loader<Boolean> enabledFlag;

    /**
     * When absent, the in-call and private-chat items are consumed without doing anything.
     */
    Loader<Optional<Contact>> contactObservable;

    /**
     * Only while this reports the foreground are voice and video moved to the overflow with grey
     * icons.
     */
    private LifecycleTracker lifecycleTracker;

    /**
     * This view, layoutManager and messageAdapter must all be non-null for isAtBottom to inspect
     * the list.
     */
    private BbmBubbleListView bubbleListView;

    private LinearLayoutManager layoutManager;

    private MessageListAdapter messageAdapter;

    private BackgroundFrameLayout backgroundLayout;

    private View emptyView;

    /**
     * Starts absent; when present it is given the inflated menu so it can restyle the call items.
     */
    private Optional<ConversationHeaderView> conversationHeader = Optional.absent();

    /**
     * Created without a Looper argument, so it posts to the looper of the thread that constructs
     * the activity.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Pings sent in the current window; a fourth tap is refused until the window expires or the
     * reset runnable runs.
     */
    private int pendingAttempts = 0;

    /**
     * Uptime in milliseconds of the last sent ping; 0 means none is recorded.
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
            // Zeroing the count lets the next tap send at once instead of relying on the 60 s
            // check in the ping case.
            if (pendingAttempts > 0) {
                pendingAttempts = 0;
                lastPingTime = 0L;
            }
        }
    };

    /**
     * The protected menu group is shown only when this is non-null and hasActiveSession() returns
     * false.
     */
    private KeyExchangeRecord activeSession = null;

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Returning true keeps the channel menu displayed unchanged.
        if (channelMode.get()) {
            return true;
        }

        // Returning false tells the framework not to display the menu.
        if (menu == null) {
            return false;
        }

        // Looked up again on every prepare. The foreground branch below uses voiceMenuItem and
        // videoMenuItem without null checks, so the common menu must contain both ids.
        voiceMenuItem = menu.findItem(R.id.bbm_voice_menu);
        videoMenuItem = menu.findItem(R.id.bbm_video_menu);
        inCallMenuItem = menu.findItem(R.id.bbm_incall_menu);

        // A shareable conversation hides the default group and only ever shows delete, plus the
        // protected group when a key exchange is pending.
        if (isConversationShareable()) {
            menu.setGroupVisible(R.id.default_menu, false);
            if (!hasActiveSession() && activeSession != null) {
                menu.setGroupVisible(R.id.protected_menu, true);
                MenuItem keyExchangeItem = menu.findItem(R.id.protected_key_exchange);
                if (keyExchangeItem != null) {
                    // Blockable conversations get the retry title; others get the share-passphrase
                    // title.
                    keyExchangeItem.setTitle(getString(isConversationBlockable() ? R.string.autopassphrase_retry : R.string.share_passphrase_title));
                }
            }
            setMenuItemVisible(menu.findItem(R.id.conversation_menu_delete), true);
        } else {
            MenuItem copyItem = menu.findItem(R.id.conversation_menu_copy);
            MenuItem emailItem = menu.findItem(R.id.conversation_menu_email);

            // Broadcast conversations hide copy and email; the visibility checks avoid setting an
            // item to the state it already has.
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
            // Shown here but hidden again below when a call is in progress.
            setInviteMenuItemVisible(addMore, true);

            if (callsEnabled.get()) {
                setMenuItemVisible(menu.findItem(R.id.conversation_menu_delete), true);
                setMenuItemVisible(menu.findItem(R.id.conversation_menu_leave), false);
            }

            if (enabledFlag.get()) {
                setMenuItemVisible(menu.findItem(R.id.conversation_menu_clear), true);
                setMenuItemVisible(menu.findItem(R.id.conversation_menu_delete), false);
                setMenuItemVisible(menu.findItem(R.id.conversation_menu_leave), true);
            }

            // Assumes both voice and video items exist in the common menu, as the earlier comment
            // requires.
            if (lifecycleTracker.isInForeground()) {
                setMenuItemVisible(menu.findItem(R.id.bbm_glympes_menu), true);

                voiceMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                setMenuItemIcon(voiceMenuItem, R.drawable.ic_voice_call_grey);

                videoMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                setMenuItemIcon(videoMenuItem, R.drawable.ic_video_call_grey);
            }

            // Reset is offered only when calls are enabled and the loaded conversation is in
            // protected mode.
            if (callsEnabled.get() && conversationSource.get().protectedMode) {
                setMenuItemVisible(menu.findItem(R.id.reset_protected_chat), true);
            }
        }

        // Runs for both branches, so call and invite state apply to shareable conversations too.
        final MenuItem addMore = menu.findItem(R.id.bbm_invitemore);
        final CallManager callManager = CallManager.from(this);
        if (callInProgress.get()) {
            setMenuItemVisible(inCallMenuItem, true);
            setInviteMenuItemVisible(addMore, false);
        } else {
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
        // Example: callsEnabled true and isContactObservable false shows the item; any other
        // combination hides it.
        if (!callsEnabled.get() || isContactObservable.get()) {
            setMenuItemVisible(menuPrivateChat, false);
        } else {
            setMenuItemVisible(menuPrivateChat, true);
        }

        // Starting the call from here means it happens once the menu items it uses have been
        // looked up.
        if (autoStartVideoCall) {
            autoStartVideoCall = false;
            startVoiceCall(true);
        } else if (autoStartVoiceCall) {
            autoStartVoiceCall = false;
            startVoiceCall(false);
        }

        // Assumes R.id.bbm_invitemore exists in the inflated menu, since the item is used without
        // a null check.
        if (enabledFlag.get()) {
            MenuItem inviteMoreItem = menu.findItem(R.id.bbm_invitemore);
            inviteMoreItem.setIcon(R.drawable.ic_light_add_member);
            inviteMoreItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }

        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Chooses the resource once per creation; a later change to channelMode needs the menu
        // recreated to take effect.
        if (channelMode.get()) {
            getMenuInflater().inflate(R.menu.conversation_channel, menu);
        } else {
            getMenuInflater().inflate(R.menu.conversation_common, menu);
        }

        // The header keeps a reference to this menu; each call item present then gets its light
        // icon, and missing items are skipped.
        if (conversationHeader.isPresent()) {
            final ConversationHeaderView headerView = conversationHeader.get();
            headerView.optionsMenu = menu;

            // Update individual state
            Menu optionsMenu = headerView.optionsMenu;
            if (optionsMenu != null) {
                MenuItem item = optionsMenu.findItem(R.id.bbm_voice_menu);
                if (item != null) {
                    item.setIcon(R.drawable.ic_light_phone);
                }
            }

            optionsMenu = headerView.optionsMenu;
            if (optionsMenu != null) {
                MenuItem item = optionsMenu.findItem(R.id.bbm_video_menu);
                if (item != null) {
                    item.setIcon(R.drawable.ic_light_video);
                }
            }

            optionsMenu = headerView.optionsMenu;
            if (optionsMenu != null) {
                MenuItem item = optionsMenu.findItem(R.id.bbm_incall_menu);
                if (item != null) {
                    item.setIcon(R.drawable.ic_light_phone_ongoing);
                }
            }
        }

        // The value from the superclass decides whether the menu is shown.
        return super.onCreateOptionsMenu(menu);
    }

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
            // Delete and clear both call setRecordingEnabled(false), while leave calls it with
            // true.
            case R.id.conversation_menu_delete:
            case R.id.conversation_menu_clear:
                setRecordingEnabled(false);
                return true;
            case R.id.bbm_glympes_menu: {
                final Intent intent = new Intent(this, GlympseViewerActivity.class);
                intent.putExtra("EXTRA_CONV_URI", this.conversationUri);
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
                // Opens the in-call screen for the contact's URI only when a contact is present
                // and callsEnabled is true.
                final Optional<Contact> contact = contactObservable.get();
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
                // Protected group conversations use the team setup screen only once dataStore is
                // ready; otherwise the generic contact picker opens.
                if (isGroupConversation() && PassphraseUtil.isProtected(conversationSource.get()) && dataStore.isReady()) {
                    // Only add new protected group members from the Team Chat Setup Activity
                    Intent intent = new Intent(this, TeamChatSetupActivity.class);
                    intent.putExtra("conversation_uri", conversationUri);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(this, SelectContactActivity.class);

                    try {
                        // Current participants are excluded from the picker
                        Iterable participants = conversationSource.get().participants;
                        // A null participant list throws NullPointerException, which the
                        // TaskException handler below does not catch.
                        Preconditions.checkNotNull(participants);
                        ArrayList excluded;
                        // The extra needs an ArrayList, so a Collection is copied directly and any
                        // other Iterable is drained through its iterator; elements are passed
                        // as-is to a string list extra.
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

                    // If reading participants threw TaskException, the picker still opens, just
                    // without exclusions.
                    intent.putExtra("com.welbetia.showifbusy", true);
                    // Group conversations also allow protected contacts and show an extra
                    // explanatory message.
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
                // Measured before counting the new ping. Example: pings at 0 s, 10 s and 20 s make
                // the count 3; a tap at 50 s has a 30 s wait and is refused; a tap at 81 s has a
                // 61 s wait, resets the count and sends, leaving it at 1.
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
                    this.dataStore.sendRequest(new Protocol.ChannelKind.PingRequest(uris));
                    pendingAttempts++;
                    lastPingTime = SystemClock.uptimeMillis();

                    // Reposting restarts the 60 s timer from this ping, so counters clear one
                    // minute after the latest send.
                    mainHandler.removeCallbacks(pingResetRunnable);
                    mainHandler.postDelayed(pingResetRunnable, 60000L);
                }

                return true;
            }
            case R.id.bbm_private_chat_menu: {
                final Optional<Contact> contact = contactObservable.get();
                if (callsEnabled.get() && contact.isPresent()) {
                    // When private-chat state is enabled, the passphrase flow runs instead of
                    // opening a chat.
                    if (dataStore.privateChatState.get().isEnabled()) {
                        PassphraseUtil.startPassphraseFlow(this, DataStore.ChatType.PRIVATECHAT);
                    } else {
                        final Contact openConversationContact = contact.get();

                        // While a key exchange is pending, only an informational dialog naming the
                        // contact is shown; its OK button has no listener.
                        if (isConversationShareable()) {
                            new AlertDialog.Builder(this, R.style.BBMAppTheme_dialog).setMessage(
                                    getString(R.string.secure_call_pending_key_exchange,
                                            MessageFormatter.rawDisplayName(contact.get()))).setPositiveButton(
                                    R.string.button_ok, null).create().show();
                        } else if (openConversationContact.supports(Contact.Capability.PrivateChatSupported)) {
                            final ConversationUtil conversationUtil = dataStore.conversationUtil;
                            final String contactUri = openConversationContact.uri;
                            // An empty contact URI does nothing.
                            if (!TextUtils.isEmpty(contactUri)) {
                                if (TextUtils.equals(conversationUtil.privateContactUri, contactUri)) {
                                    // A private chat with this contact is already open
                                    Intent intent = new Intent(conversationUtil.context, PrivateConversationActivity.class);
                                    intent.putExtra("conversation_uri", conversationUtil.privateConversationUri.get());
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    conversationUtil.context.startActivity(intent);
                                } else {
                                    // Otherwise a new conversation with a freshly generated id is
                                    // requested through Alaska.getMainModel() rather than
                                    // dataStore.
                                    String newConversationUri = "bbmpim://conversation/private_" + MessageFormatter.generateId();
                                    Alaska.getMainModel().sendRequest(DataStore.AppRequestFactory.createConversation(
                                            newConversationUri,
                                            ParticipantHelper.getInstance().participantsFor(contactUri)).build());
                                }
                            }
                        } else {
                            // A contact without private-chat support triggers a toast and an
                            // invite request posted into this conversation.
                            UiUtils.showResourceToast(R.string.private_chat_other_party_not_support);
                            dataStore.sendRequest(DataStore.AppRequestFactory.createInvite(
                                    getString(R.string.private_chat_request_invite_bubble_message),
                                    Collections.singletonList(conversationUri)));
                        }
                    }
                }
            }
            return true;
            // Reset and key exchange both open the share dialog with the same arguments.
            case R.id.reset_protected_chat:
            case R.id.protected_key_exchange:
                UiLogger.logGestureEvent("key exchange selected", ConversationActivity.class);
                updateShareDialog(true, null, false);
                return true;
            case R.id.conversation_menu_leave:
                setRecordingEnabled(true);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Skipped when dataStore is null or the URI is empty; finishing proceeds either way.
        if (dataStore != null && !TextUtils.isEmpty(conversationUri)) {
            dataStore.markConversationLeft(conversationUri);
        }

        finishIfClassSet();
    }

    /**
     * Example: with 20 items, a last visible position of 19 returns true and 18 returns false; a
     * position of -1, when nothing is visible, also returns false.
     */
    private boolean isAtBottom() {
        int itemCount;
        // A missing view, layout manager or adapter, or an empty list, returns false without
        // querying positions.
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
}
