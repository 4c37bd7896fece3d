/*
 * Shows one received, still-pending group invite and lets the user accept or ignore it. On resume
 * the invite id is read from the intent, a sync of that invite is requested, and two background
 * tasks start: one fills the views and status text from the stored invite, the other loads the
 * group limit into maxMembers. Both tasks are stopped on pause. Accept compares the user's group
 * count with that limit, then runs acceptMonitor, which either sends the accept request at once or
 * first asks for a passphrase or a security answer. Ignore declines silently once passphrase tries
 * are used up; otherwise it asks whether to send a decline response.
 */
package com.welbetia.ui.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppModels;
import com.zennonix.app.R;
import com.zennonix.app.UiLogger;
import com.welbetia.async.BackgroundTask;
import com.welbetia.async.Loader;
import com.welbetia.async.Task2;
import com.welbetia.async.TaskException;
import com.welbetia.async.TaskRunner;
import com.welbetia.bali.ui.main.base.BaseActivity;
import com.welbetia.calendar.ContactStore;
import com.welbetia.calendar.GroupInvite;
import com.welbetia.calendar.SyncScheduler;
import com.welbetia.model.Contact2;
import com.welbetia.model.InviteeRecord;
import com.welbetia.ui.AvatarView;
import com.welbetia.ui.dialogs.CheckboxInfoDialog;
import com.welbetia.ui.dialogs.InputDialog;
import com.welbetia.util.PassphraseUtil;
import com.welbetia.util.TimeFormatter;
import com.welbetia.util.TriState;
import com.welbetia.util.UiUtils;

import java.util.Locale;

public class ReceivedPendingGroupInviteActivity extends BaseActivity {
    private Context context;
    /**
     * Static, so it is shared by every instance of this activity. Each onCreate and onResume sets it
     * from that instance's intent, and all tasks and dialog listeners read the current value.
     */
    static String inviteId;
    /**
     * Shared model handle taken once when the activity object is built.
     */
    private final AppModels engine = Alaska.getAppModels();

    /**
     * Group limit written by maxLimitMonitor and read by the Accept handler; until that task has
     * run it keeps the int default of 0.
     */
    private int maxMembers;
    private AvatarView avatarView;
    private TextView nameView;
    private TextView pinView;
    private TextView messageView;
    private TextView statusView;
    private TextView dateView;

    /**
     * Set to false only by inviteMonitor, when a passphrase-protected invite has no attempts left;
     * onPrepareOptionsMenu reads it after invalidateOptionsMenu to hide Accept. Nothing shown sets
     * it back to true for this instance.
     */
    private boolean acceptVisible = true; // Allow us to hide it

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_received_pending_invite);
        getComponent3().inject(this);
        final Intent intent = getIntent();
        this.context = this;
        inviteId = intent.getStringExtra("invite_id");
        // The views are bound only when checkFailed returns false for the condition that the id is
        // non-null and non-empty; otherwise every view field stays null.
        if (!UiUtils.checkFailed(this, inviteId != null && !inviteId.isEmpty(),
                "No invite ID specified in Intent")) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.main_toolbar);
            setToolbarTitle(toolbar, "");
            avatarView = (AvatarView) findViewById(R.id.received_pending_avatar);
            nameView = (TextView) findViewById(R.id.received_pending_name);
            pinView = (TextView) findViewById(R.id.received_pending_pin);
            messageView = (TextView) findViewById(R.id.received_pending_message);
            statusView = (TextView) findViewById(R.id.status_message);
            dateView = (TextView) findViewById(R.id.received_pending_date);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-read on every resume because inviteId is static: another instance may have
        // overwritten it while this one was in the background.
        inviteId = getIntent().getStringExtra("invite_id");
        // The invite monitor starts before the sync request is sent, and the limit monitor starts
        // after it; both are stopped again in onPause.
        inviteMonitor.start();
        Alaska.getBbidModel().send(new SyncScheduler.SyncRequests.InviteRequest().withInviteId(inviteId));
        maxLimitMonitor.start();
        Alaska.getNotificationManager().refreshListeners();
    }

    @Override
    protected void onPause() {
        // Stops both tasks started in onResume, so they are started and stopped in matching pairs
        // over each resume and pause.
        inviteMonitor.stop();
        maxLimitMonitor.stop();
        super.onPause();

    }

        // /////////////////////////////////////////////////////////////////////////////
        // Event handlers (for options)
        // /////////////////////////////////////////////////////////////////////////////

    /**
     * Handle invite acceptance, asking for a passphrase or a security
     * question answer when the invite requires one.
     */
    private final TaskRunner acceptMonitor = new TaskRunner() {

        @Override
        protected final boolean runUntilTrue() {
            boolean result = false;
            GroupInvite invite = Alaska.getBbidModel().getGroupInvite(inviteId);
            if (invite.exists == TriState.YES) {
                result = true;
                // With no security question the invite is accepted at once with no answer
                // attached, and the screen closes without showing a dialog.
                if (TextUtils.isEmpty(invite.securityQuestion)) { // No need for password
                    Alaska.getBbidModel().send(
                            ContactStore.GroupRequestBuilder.create(
                                    inviteId,
                                    SyncScheduler.SyncRequests.ResponseKind.ResponseAction.Accept));
                    finish();
                } else { // Pop up dialog to enter password
                    final InputDialog dialog = InputDialog.newInstance();
                    // Passphrase mode and security-question mode differ in title, hint and
                    // message, and in how the typed answer is sent.
                    if (PassphraseUtil.isPassphraseProtected(invite)) { // We are in
                                                            // passphrase
                                                            // mode
                        dialog.setTitleRes(R.string.submit_passphrase_title);
                        // Attempts used is maxAttempts minus attemptsRemaining. With 3 allowed and
                        // 3 left, 0 are used, so the plain prompt is shown. With 2 left, 1 is
                        // used, so the multi-attempt text receives 2 and 3, naming the second of
                        // three tries.
                        dialog.setMessage(PassphraseUtil.isPassphraseProtected(invite)
                                ? (invite.maxAttempts - invite.attemptsRemaining == 0
                                        ? getResources().getString(R.string.group_invite_enter_passphrase)
                                        : getResources().getString(R.string.group_invite_enter_passphrase_multi_attempts, invite.maxAttempts - invite.attemptsRemaining + 1, invite.maxAttempts))
                                : null);
                        dialog.setHintRes(R.string.enter_passphrase_hint);
                        dialog.inputType = 32;
                        dialog.setNegativeTextRes(R.string.cancel);
                        dialog.setPositiveTextRes(R.string.submit_passphrase);
                        dialog.positiveListener = new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface di, int which) {
                                UiLogger.logGestureEvent("mAcceptGroupInviteMonitor Dialog RightButton Clicked",
                                        ReceivedPendingGroupInviteActivity.class);
                                // The passphrase is upper-cased with Locale.US before sending, so
                                // the letter case the user types makes no difference; the
                                // security-question branch below sends the text exactly as typed.
                                Alaska.getBbidModel().send(
                                        ContactStore.GroupRequestBuilder.create(inviteId,
                                                SyncScheduler.SyncRequests.ResponseKind.ResponseAction.Accept)
                                                .withAnswer(dialog.getText().toUpperCase(Locale.US)));
                                di.dismiss();
                                finish();
                            }
                        };
                    } else { // Security Question mode
                        dialog.setTitleRes(R.string.dialog_invite_security_question_title);
                        dialog.setMessage(invite.securityQuestion);
                        dialog.setHintRes(R.string.dialog_invite_security_question_hint);
                        dialog.inputType = 32;
                        dialog.setAnswerMode();
                        dialog.setNegativeTextRes(R.string.cancel);
                        dialog.setPositiveTextRes(R.string.submit_passphrase);
                        dialog.positiveListener = new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface di, int which) {
                                UiLogger.logGestureEvent("mAcceptGroupInviteMonitor Dialog RightButton Clicked",
                                        ReceivedPendingGroupInviteActivity.class);
                                Alaska.getBbidModel().send(
                                        ContactStore.GroupRequestBuilder.create(inviteId,
                                                SyncScheduler.SyncRequests.ResponseKind.ResponseAction.Accept)
                                                .withAnswer(dialog.getText()));
                                di.dismiss();
                                finish();
                            }
                        };
                    }
                    // The dialog is shown on the activity; the request is sent and the screen
                    // closed only from the positive listener, so Cancel leaves the invite pending.
                    dialog.showDialog(ReceivedPendingGroupInviteActivity.this);
                }
            }
            return result;
        }
    };

    private final BackgroundTask inviteMonitor = new BackgroundTask((byte) 0) {
        @Override
        protected final void run()
                throws TaskException {
            Alaska.getAppModels();
            Alaska.getBbidModel().getGroupInvites();
            // All view updates below depend on the invite existing; for any other state the screen
            // keeps whatever text it already shows.
            GroupInvite invite = Alaska.getBbidModel().getGroupInvite(inviteId);
            if (invite.exists == TriState.YES) {
                ActionBar actionBar = getDelegate().getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setTitle(
                            String.format(getResources().getString(R.string.pending_invite_group_title), invite.groupName));
                }
                nameView.setText(invite.inviterName);
                pinView.setText(String.format(getResources().getString(R.string.received_pending_invite_pin),
                        invite.inviterPin));
                // The protected wording is chosen only when the invite is passphrase-protected and
                // also has a non-empty security question; otherwise the plain wording is used, and
                // both are filled with inviter name and group name.
                messageView.setText(String.format(
                        getResources().getString(
                                PassphraseUtil.isPassphraseProtected(invite) && !TextUtils.isEmpty(invite.securityQuestion)
                                        ? R.string.pending_invite_protected_group_invites_you_to
                                        : R.string.pending_invite_group_invites_you_to), invite.inviterName, invite.groupName));
                // Status checks run in a fixed order: too many members first, then the passphrase
                // cases, then the no-invitation and wrong-answer cases for invites without a
                // passphrase. A bad password on a passphrase invite therefore never reaches the
                // incorrect-answer text at the end.
                if (invite.status == GroupInvite.JoinFailure.FailedToJoinTooManyMembers) {
                    statusView.setVisibility(View.VISIBLE);
                    statusView.setText(getResources().getString(R.string.pending_invite_group_too_many_members));
                } else if (PassphraseUtil.isPassphraseProtected(invite)) {
                    if (invite.status == GroupInvite.JoinFailure.FailedToJoinBadPassword) {
                        statusView.setVisibility(View.VISIBLE);
                        // Example with maxAttempts 3: 0 left gives the max-reached text; 1 or 2
                        // left gives the multi-attempt text; 3 left passes null.
                        statusView.setText(
                                PassphraseUtil.isPassphraseProtected(invite) && invite.attemptsRemaining == 0
                                    ? getResources().getString(R.string.group_invite_status_enter_passphrase_max_attempts_reached)
                                    : (PassphraseUtil.isPassphraseProtected(invite) && invite.attemptsRemaining < invite.maxAttempts
                                            ? getResources().getString(R.string.group_invite_status_enter_passphrase_multi_attempts)
                                            : null));
                    } else if (invite.status == GroupInvite.JoinFailure.InvitationAcceptedWaitingForPasswordVerification) {
                        statusView.setVisibility(View.VISIBLE);
                        statusView.setText(getResources().getString(R.string.verify_passphrase));
                    }
                    // Runs for any status of a passphrase invite, so Accept is hidden once
                    // attempts reach 0; the flag test means the menu is invalidated only the first
                    // time.
                    if (invite.attemptsRemaining == 0 && acceptVisible) { // Out of tries; no Accept button
                        acceptVisible = false;
                        invalidateOptionsMenu();
                    }
                } else if (invite.status == GroupInvite.JoinFailure.FailedToJoinNoInvitation) {
                    statusView.setVisibility(View.VISIBLE);
                    statusView.setText(
                            String.format(getResources().getString(R.string.pending_invite_group_no_invitation), invite.inviterName));
                } else if (invite.status == GroupInvite.JoinFailure.FailedToJoinBadPassword) {
                    statusView.setVisibility(View.VISIBLE);
                    statusView.setText(getResources().getString(R.string.pending_invite_group_incorrect_answer));
                }
                dateView.setText(TimeFormatter.formatDateTime(context, invite.timestamp));
                // The avatar is looked up through the inviter's PIN. If either the invitee record
                // or its linked contact does not exist, the default drawable is used instead.
                InviteeRecord invitee = Alaska.getMainModel().getInviteeRecord(invite.inviterPin);
                if (invitee.exists != TriState.YES) {
                    avatarView.setContent(R.drawable.default_avatar);
                } else {
                    Contact2 contact = Alaska.getMainModel().getContact(invitee.contactId);
                    if (contact.exists != TriState.YES) {
                        avatarView.setContent(R.drawable.default_avatar);
                    } else {
                        avatarView.setContent(contact);
                    }
                }
            }
        }
    };

    private final BackgroundTask maxLimitMonitor = new BackgroundTask((byte) 0) {
        @Override
        protected final void run()
                throws TaskException{
            // Blocks on the limit loader and stores the result for the Accept check.
            maxMembers = Alaska.getBbidModel().getMaxGroupCountLoader().get();
        }
    };
    private Loader<Integer> memberCountSource = new Loader<Integer>() {
        @Override
        protected final Integer compute()
                throws TaskException{
            // Size of the user's current group list, computed on demand each time the Accept
            // handler calls get().
            return Alaska.getBbidModel().getGroups().get().size();
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.received_pending_invite, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.accept_pending_invite:
                // Example: with 5 groups and a limit of 5, 5 >= 5 shows the limit toast and
                // nothing is sent; with 4 groups acceptMonitor starts.
                if (memberCountSource.get() >= maxMembers) {
                    UiUtils.showToast(
                            ReceivedPendingGroupInviteActivity.this,
                            String.format(getString(R.string.group_max_limit), maxMembers),
                            48,
                            0,
                            100,
                            1);
                } else {
                    acceptMonitor.start();
                }
                result = true;
            break;
            case R.id.ignore_pending_invite:
                // Ignore logic runs as a task so the invite can be read from the model before
                // deciding which path to take.
                TaskRunner.run(new Task2() {
                    @Override
                    public final boolean run()
                            throws TaskException {
                        boolean result = false;
                        GroupInvite invite = Alaska.getBbidModel().getGroupInvite(
                                inviteId);
                        if (invite.exists == TriState.YES) {
                            result = true;
                            // Once a passphrase invite has no attempts left, it is declined
                            // without a response and without asking the user anything.
                            if (PassphraseUtil.isPassphraseProtected(invite)
                                    && invite.attemptsRemaining == 0) {
                                Alaska.getBbidModel()
                                        .send(ContactStore.GroupRequestBuilder.create(
                                                inviteId,
                                                SyncScheduler.SyncRequests.ResponseKind.ResponseAction.DeclineDontSendResponse));
                                finish();
                            } else { // For the normal case
                                // The inviter name is taken from the on-screen text that
                                // inviteMonitor set, so it is empty if that task has not filled
                                // nameView yet.
                                final String contact = nameView.getText().toString();
                                final CheckboxInfoDialog dialog = CheckboxInfoDialog.newInstance();
                                dialog.title = String.format(getString(R.string.received_pending_group_invite_ignore), contact);
                                dialog.setFirstCheckboxTitleRes(R.string.send_decline_response);

                                dialog.setMessage(String.format(getString(R.string.contact_will_see_declined_invitation), contact));
                                dialog.setNegativeTextRes(R.string.cancel_narrowbutton);
                                dialog.setPositiveTextRes(R.string.ok);
                                dialog.positiveListener = new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void
                                            onClick(DialogInterface di, int which) {
                                        UiLogger.logGestureEvent(
                                                "handleInviteIgnore Dialog PositiveButton Clicked",
                                                ReceivedPendingGroupInviteActivity.class);
                                        // The first checkbox chooses whether the inviter gets a
                                        // decline response; unchecked sends
                                        // DeclineDontSendResponse.
                                        SyncScheduler.SyncRequests.ResponseKind.ResponseAction action = dialog.isFirstCheckboxChecked()
                                                ? SyncScheduler.SyncRequests.ResponseKind.ResponseAction.DeclineSendResponse : SyncScheduler.SyncRequests.ResponseKind.ResponseAction.DeclineDontSendResponse;

                                        // The decline goes out only from this positive listener;
                                        // cancelling the dialog leaves the invite pending.
                                        Alaska.getBbidModel()
                                                .send(ContactStore.GroupRequestBuilder.create(
                                                        inviteId,
                                                        action));
                                        dialog.dismiss();
                                        finish();
                                    }
                                };
                                dialog.showDialog(ReceivedPendingGroupInviteActivity.this);
                            }
                        } else if (invite.exists == TriState.NO) {
                            result = true;
                        }
                        return result;
                    }
                });
                // The Ignore item counts as handled as soon as the task is started, whatever the
                // task later finds.
                result = true;
            break;
            default:
                result = super.onOptionsItemSelected(item);
            break;
        }
        return result;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) { // Hide accept button
                                                     // if there are no tries
                                                     // left
        if (!acceptVisible) {
            // Only hides the item; there is no branch here that shows it again.
            menu.findItem(R.id.accept_pending_invite).setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

}
