/*
 * Shows one received pending contact invite and lets the user accept it, ignore it, block the
 * inviter or report the inviter as spam. onCreate reads the invite id from the Intent, injects
 * dependencies and may act at once on an accept or ignore action. While the activity is resumed,
 * refreshTask reloads the invite from dataStore, marks it read, resolves the inviter and fills the
 * bound views. acceptInvite sends the acceptance, first asking for a security answer when the
 * invite carries a question; the overflow menu offers the same accept plus a bottom sheet for
 * declining. pendingContact and inviter are filled by refreshTask and read later by the spam
 * report.
 */
package com.welbetia.ui.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.BottomSheetDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import javax.inject.Inject;

import com.zennonix.app.Alaska;
import com.zennonix.app.R;
import com.zennonix.app.UiLogger;
import com.welbetia.analytics.BBMEvent;
import com.welbetia.analytics.AnalyticsTracker;
import com.welbetia.analytics.FabricEventHolder;
import com.welbetia.async.BackgroundTask;
import com.welbetia.async.Holder;
import com.welbetia.async.TaskException;
import com.welbetia.bali.ui.main.base.BaseActivity;
import com.welbetia.invite.InviteHelper;
import com.welbetia.model.Contact2;
import com.welbetia.model.DataStore;
import com.welbetia.model.GroupMember2;
import com.welbetia.model.protocol.outbound.PendingContactAccept;
import com.welbetia.conversation.format.MessageFormatter;
import com.welbetia.monitor.MonitorRegistry;
import com.welbetia.nativeservice.AccountState.IdentityState;
import com.welbetia.ui.AvatarView;
import com.welbetia.ui.dialogs.DeclineInvitationDialog;
import com.welbetia.ui.dialogs.InputDialog;
import com.welbetia.util.TriState;
import com.welbetia.util.UiUtils;
import com.welbetia.util.TimeFormatter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles a pending received invite
 * Displays user avatar & info, and report spam option in overflow menu
 */
public class ReceivedPendingInviteActivity extends BaseActivity {

    /*
     * Intent Actions
     */
    public static final String INTENT_ACCEPT_ACTION = "intent_accept_action";
    /**
     * Either action makes onCreate act on the invite straight away, without the user pressing a
     * menu item.
     */
    public static final String INTENT_IGNORE_ACTION = "intent_ignore_action";

    /*
     * Intent Extras
     */
    public static final String PENDING_CONTACT_ID_KEY = "pending_contact_id";

    /**
     * Read from PENDING_CONTACT_ID_KEY in onCreate; every dataStore call in this class is keyed on
     * it.
     */
    String pendingContactId;

    // Inject required dependencies

    @Inject
    DataStore dataStore;

    /**
     * Supplies the current identity; the spam event is only sent when its state is available, and
     * it carries that state's bbid.
     */
    @Inject
    Holder<IdentityState> identityProvider;

    /**
     * Its tracker receives the SPAM::USER event built in the decline dialog.
     */
    @Inject
    FabricEventHolder analytics;

    // View binds
    @BindView(R.id.received_pending_avatar)
    AvatarView mAvatar;
    @BindView(R.id.received_pending_name)
    TextView mName;
    @BindView(R.id.received_pending_pin)
    TextView mPin;
    @BindView(R.id.received_pending_message)
    TextView mMessage;
    @BindView(R.id.received_pending_date)
    TextView mDate;

    /**
     * Both are replaced on each refreshTask run, so the spam report reads the values from the
     * latest run.
     */
    GroupMember2 pendingContact;
    Contact2 inviter;

    // Manage refreshing of pending contact
    private final BackgroundTask refreshTask = new BackgroundTask((byte) 0) {
        @Override
        protected final void run() throws TaskException {
            // A fresh read on each run, so changes to the invite in dataStore show up on the next
            // refresh.
            pendingContact = dataStore.getPendingContact(pendingContactId);

            // Finish activity if pending contact no longer received
            if (pendingContact.exists == TriState.NO) {
                // Returning right after finish skips the read mark and the inviter lookup for an
                // invite that is gone; any TriState other than NO carries on.
                finish();
                return;
            }

            // Mark invite as read if unread
            if (!pendingContact.read) {
                // The change is a one-item list of {"id": pendingContactId, "read": true} sent as
                // a listChange on the pendingContact list; since the invite is reloaded each run,
                // it is sent again on later runs until the reloaded invite reports read.
                JSONObject object = new JSONObject();
                List<JSONObject> list = new LinkedList<>();
                try {
                    list.add(object.put("id", pendingContactId).put("read", true));
                    dataStore.send(DataStore.AppRequestFactory.listChange(list, "pendingContact"));
                } catch (JSONException e) {
                    // On a JSON error the read mark is skipped for this run and only logged.
                    UiLogger.logError(e);
                }
            }

            // The sender URI of the invite picks the contact whose details fill the views.
            inviter = dataStore.getContact(pendingContact.senderUri);

            // Only refresh UI to reflect pending contact once contact resolved.
            if (inviter.exists == TriState.YES) {
                mAvatar.setContent(inviter);
                mName.setText(MessageFormatter.displayName(inviter));
                // The pin string resource is a format with one slot, filled with the inviter's
                // first tag.
                mPin.setText(String.format(getString(R.string.received_pending_invite_pin), MessageFormatter.firstTag(inviter)));
                mMessage.setText(InviteHelper.getInviteMessage(ReceivedPendingInviteActivity.this, pendingContact));
                // timestamp is in seconds, so it is scaled to milliseconds before being formatted
                // against the current time; for example 90 becomes 90000.
                mDate.setText(TimeFormatter.getInstance().format(ReceivedPendingInviteActivity.this, 1000L * pendingContact.timestamp, System.currentTimeMillis()).text);
            }
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        pendingContactId = intent.getStringExtra(PENDING_CONTACT_ID_KEY);

        // Everything below, including injection, runs only when checkFailed returns false. With
        // a null or empty id, no layout is set and dataStore stays unset.
        if (!UiUtils.checkFailed(this, !TextUtils.isEmpty(pendingContactId), "No pending contact ID specified in Intent")) {
            setContentView(R.layout.activity_received_pending_invite);
            ButterKnife.bind(this);
            // Injection comes after binding and before the action handling below, which needs
            // dataStore.
            getComponent3().inject(this);

            Toolbar toolbar = ButterKnife.findById(this, R.id.main_toolbar);
            setToolbarTitle(toolbar, getString(R.string.received_pending_invite_title));

            final String action = intent.getAction();
            if (INTENT_ACCEPT_ACTION.equals(action)) {
                // acceptInvite either sends the acceptance and finishes, or leaves the activity
                // open behind the security question dialog.
                acceptInvite();
            } else if (INTENT_IGNORE_ACTION.equals(action)) {
                // Declines with false, as the IGNORE option in the decline sheet does; the
                // activity is not finished here.
                dataStore.declinePendingContact(pendingContactId, false);
            }
        }
    }

    /**
     * Accepts invitation upon clicking 'accept'.
     * If user has entered a security question, user must enter the correct response.
     */
    private void acceptInvite() {
        // Read straight from dataStore rather than from pendingContact, because on the Intent path
        // onCreate runs before onResume starts refreshTask, so that field is not yet filled.
        final String securityQuestion = dataStore.getPendingContact(pendingContactId).securityQuestion;

        // If a security question is set, the answer is sent along with the acceptance
        if (TextUtils.isEmpty(securityQuestion)) {
            // With no question the request carries only the id, and the activity closes at once.
            dataStore.send(DataStore.AppRequestFactory.pendingContactAccept(pendingContactId));
            finish();
        } else {
            final InputDialog input = InputDialog.newInstance();
            input.setTitleRes(R.string.dialog_invite_security_question_title);
            input.setMessage(securityQuestion);
            input.setHintRes(R.string.dialog_invite_security_question_hint);
            // Caps the typed answer at 32 characters.
            input.maxLength = 32;
            input.setAnswerMode();
            input.setNegativeTextRes(R.string.cancel);
            input.setPositiveTextRes(R.string.ok);

            // Only this listener sends the acceptance; no listener is set here for the negative
            // button.
            input.rightButtonListener = new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    UiLogger.logGestureEvent("handleInviteAccept Dialog RightButton Clicked", ReceivedPendingInviteActivity.class);

                    // This holds the typed security answer. The activity
                    // finishes right after sending and does not wait for the answer to be checked.
                    final String answer = input.getText();
                    // Starts from the same request as the no-question path and adds the typed
                    // answer under securityAnswer.
                    final PendingContactAccept request = DataStore.AppRequestFactory.pendingContactAccept(pendingContactId);
                    request.put("securityAnswer", answer);
                    dataStore.send(request);

                    dialog.dismiss();
                    finish();
                }
            };
            input.showDialog(this);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Adds the accept and ignore items; the base call's result decides whether the menu is
        // shown.
        getMenuInflater().inflate(R.menu.received_pending_invite, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Stays true for the two items handled here; any other item is passed to the base class,
        // whose answer is returned.
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.accept_pending_invite:
                acceptInvite();
                break;
            case R.id.ignore_pending_invite:
                // Raise dialog to decline invitation
                final DeclineInvitationDialog dialog = new DeclineInvitationDialog(this);
                dialog.listener = new DeclineInvitationDialog.OptionListener() {
                    @Override
                    public void onOptionSelected(int position) {
                        switch (position) {
                            case DeclineInvitationDialog.InvitationOption.MARK_SPAM:
                                // Report the inviter as spam when the identity is known, then block like BLOCK does
                                final IdentityState state = identityProvider.get();
                                Alaska.getMonitorRegistry();
                                MonitorRegistry.AppMonitor.start();
                                Alaska.getMainModel();
                                if (DataStore.shouldReport()) {
                                    MonitorRegistry.AppMonitor.stop();
                                }
                                // Without an available identity no event is sent, but the case
                                // still falls through to the block below.
                                if (state.isAvailable()) {
                                    final String inviterPin = MessageFormatter.firstTag(inviter);
                                    final String inviteePin = dataStore.getLocalPin();
                                    final String bbid = state.bbid;
                                    final long inviteTime = pendingContact.timestamp;
                                    final AnalyticsTracker tracker = analytics.tracker;
                                    final BBMEvent.Builder builder = new BBMEvent.Builder();
                                    builder.name = "SPAM::USER";
                                    builder.urgent = false;
                                    // timestamp is in seconds; it is scaled to milliseconds and
                                    // written in UTC as yyyy-MM-dd HH:mm:ss, so the value does not
                                    // depend on the device time zone.
                                    final Date date = new Date(inviteTime * 1000L);
                                    final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                    format.setTimeZone(TimeZone.getTimeZone("UTC"));
                                    // ImmutableMap.of takes key and value pairs and rejects null
                                    // keys and values, so each of the four strings must be set.
                                    builder.attributes = com.google.common.collect.ImmutableMap.of("inviter_pin", inviterPin, "invitee_pin", inviteePin,
                                            "invitee_bbid", bbid, "invite_time", format.format(date));
                                    tracker.track(builder.build());
                                }
                            // There is no break above, so MARK_SPAM reaches this line and blocks
                            // as well.
                            case DeclineInvitationDialog.InvitationOption.BLOCK:
                                // Passing true here and false for IGNORE is the only difference
                                // between the two declines.
                                dataStore.declinePendingContact(pendingContactId, true);
                                break;
                            case DeclineInvitationDialog.InvitationOption.IGNORE:
                                dataStore.declinePendingContact(pendingContactId, false);
                                break;
                        }
                        // Runs for every position, including any not matched above, so the sheet
                        // closes after each choice.
                        dialog.bottomSheet.dismiss();
                    }
                };
                // The listener is already set before the sheet is built and shown, so the first
                // tap reaches it.
                dialog.bottomSheet = new BottomSheetDialog(dialog.context);
                final View dialogView = LayoutInflater.from(dialog.context).inflate(R.layout.dialog_decline_invitation, null);
                // Binds the dialog's own fields to the inflated sheet layout before it becomes the
                // sheet's content.
                ButterKnife.bind(dialog, dialogView);
                dialog.bottomSheet.setContentView(dialogView);
                dialog.bottomSheet.show();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // refreshTask is started here and stopped in onPause, which ties the refresh to the time
        // the activity is resumed.
        refreshTask.start();
    }

    @Override
    protected void onPause() {
        // The task is stopped before super.onPause, so it is halted before the base class handles
        // the pause.
        refreshTask.stop();
        super.onPause();
    }
}
