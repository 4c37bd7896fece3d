/*
 * Shows the details of an invite the user sent that is still unanswered. The invite is either a
 * group invite, described entirely by intent extras, or a one-to-one pending contact looked up by
 * id in the main model. onCreate reads the extras and binds the views. A BackgroundTask, started
 * in onResume and stopped in onPause, reads the models in run() and fills every view. The cancel
 * menu item sends either a group-invite cancellation or a pending-contact deletion, then closes
 * the screen.
 */
package com.welbetia.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppModels;
import com.zennonix.app.R;
import com.zennonix.app.PYK.PykContact;
import com.welbetia.async.BackgroundTask;
import com.welbetia.bali.ui.main.base.BaseActivity;
import com.welbetia.calendar.ContactStore;
import com.welbetia.calendar.GroupInvite2;
import com.welbetia.invite.InviteHelper;
import com.welbetia.model.Contact2;
import com.welbetia.model.DataStore;
import com.welbetia.model.GroupMember2;
import com.welbetia.conversation.format.MessageFormatter;
import com.welbetia.ui.AvatarView;
import com.welbetia.util.ChatLogUtils;
import com.welbetia.util.TimeFormatter;
import com.welbetia.util.TriState;
import com.welbetia.util.UiUtils;

public class SentPendingInviteActivity extends BaseActivity {

    private final AppModels appComponent = Alaska.getAppModels();

    /**
     * Assigned only in the refresh task's one-to-one branch, and the one-to-one cancel path reads
     * it.
     */
    private GroupMember2 pendingInvite;
    private boolean isGroup;
    private String groupName;
    private String inviteId;
    private long groupTimestamp;
    /**
     * Arrives from the intent and may carry a path prefix, which the refresh task strips.
     */
    private String invitee;
    private boolean isProtectedGroup;
    private boolean isAutoPassphraseEnabled;
    /**
     * When null or empty, the pin line shows the trimmed invitee instead.
     */
    private String customPin;

    private TextView nameView;
    private AvatarView avatarView;
    private TextView dateView;
    private TextView pinView;
    private TextView messageView;
    private TextView statusView;
    private ActionBar actionBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sent_pending_invite);

        getComponent3().inject(this);

        Intent intent = getIntent();
        // The group fields are read only when isGroup is true. For a one-to-one invite they keep
        // their defaults, and the "pending_contact_id" extra is read later by the refresh task on
        // each run.
        isGroup = intent.getBooleanExtra("isGroup", false);
        if (isGroup) {
            invitee = intent.getStringExtra("invitee");
            groupName = intent.getStringExtra("group_name");
            inviteId = intent.getStringExtra("inviteId");
            // Defaults to 0 when the extra is missing, and that value is passed to TimeFormatter
            // as it is.
            groupTimestamp = intent.getLongExtra("group_timestamp", 0);
            isProtectedGroup = intent.getBooleanExtra("isProtectedGroup", false);
            isAutoPassphraseEnabled = intent.getBooleanExtra("isAutoPassphraseEnabled", false);
            customPin = intent.getStringExtra("inviteeCustomPin");
        }


        Toolbar toolbar = (Toolbar)findViewById(R.id.main_toolbar);
        // The title is cleared here and the refresh task sets the real one through actionBar,
        // which is captured below before onResume first starts the task.
        setToolbarTitle(toolbar, "");
        actionBar = getDelegate().getSupportActionBar();

        nameView = (TextView)findViewById(R.id.sent_pending_name);
        avatarView = (AvatarView)findViewById(R.id.sent_pending_avatar);
        dateView = (TextView)findViewById(R.id.sent_pending_date);
        pinView = (TextView)findViewById(R.id.sent_pending_pin);
        messageView = (TextView)findViewById(R.id.sent_pending_message);
        statusView = (TextView)findViewById(R.id.status_message);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item, whether matched or not, returns true, so the superclass never receives a
        // menu selection.
        switch (item.getItemId()) {
            case R.id.contextual_cancel_invite:
                // Group invites are cancelled by invite id through the Bbid model, while
                // one-to-one invites are deleted as pending contacts through the main model. Only
                // the one-to-one path shows a toast.
                if (isGroup) {
                    Alaska.getBbidModel().send(ContactStore.GroupRequestBuilder.cancelGroupInvite(inviteId));
                } else if (!isGroup) {
                    Alaska.getMainModel().send(DataStore.AppRequestFactory.deletePendingContact(pendingInvite.id, false));
                    UiUtils.showToast(this, getString(R.string.pending_invite_deleted), Gravity.CENTER, 0, 0, Toast.LENGTH_LONG);
                }
                // Both branches close the screen right after sending the request, without waiting
                // for a reply.
                finish();
                return true;
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.cancel_invite_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Refreshes the UI with invite data from the model.
     * Finishes the Activity if no longer valid.
     */
    private final BackgroundTask refreshTask = new BackgroundTask((byte) 0) {
        @Override
        protected final void run() {
            if (isGroup) {
                // Keeps only the text after the last '/'. For example, "a/b/1234" becomes "1234".
                // Later runs leave it unchanged, since the trimmed value has no '/'.
                int index = invitee.lastIndexOf("/");
                invitee = invitee.substring(index + 1, invitee.length());
                // A known contact is looked up by the trimmed address first, and the same value is
                // tried as a pin against PYK contacts only when no contact is found.
                Contact2 inviteeContact = MessageFormatter.findContactByAddress(invitee, Alaska.getMainModel());
                PykContact inviteePykContact = null;
                if (inviteeContact == null) {
                    inviteePykContact = MessageFormatter.findPykContactByPin(invitee);
                }
                actionBar.setTitle(String.format(getResources().getString(R.string.pending_invite_group_title), groupName));
                // Fallback order is known contact, then PYK contact, then a default avatar with
                // the name hidden.
                if (inviteeContact == null) {
                    if (inviteePykContact != null) {
                        avatarView.setContent(inviteePykContact);
                        nameView.setText(inviteePykContact.name);
                    } else {
                        avatarView.setContent(R.drawable.default_avatar);
                        nameView.setVisibility(View.GONE);
                    }
                } else {
                    avatarView.setContent(inviteeContact);
                    // shown again once the contact is found (the core answers after the first run)
                    nameView.setVisibility(View.VISIBLE);
                    nameView.setText(InviteHelper.getDisplayName(getApplicationContext(), inviteeContact, pendingInvite));
                }
                if (customPin == null || customPin.isEmpty()) {
                    pinView.setText(String.format(getResources().getString(R.string.received_pending_invite_pin), invitee));
                } else {
                    pinView.setText(String.format(getResources().getString(R.string.received_pending_invite_pin), customPin));
                }
                // The protected message is chosen only when isProtectedGroup is true and
                // isAutoPassphraseEnabled is false. The other three combinations pick the default
                // group message.
                messageView.setText(String.format(getResources().getString(isProtectedGroup && !isAutoPassphraseEnabled ?
                        R.string.protected_group_invite_message_default : R.string.group_invite_message_default), groupName));
                String statusMessage = String.format(getResources().getString(R.string.pending_invite_group_pending), groupName);
                // Reads nameView back after it was set above, so the invitee name applied to the
                // group invite is the displayed name, or the trimmed invitee when that text is
                // empty.
                GroupInvite2 groupInvite = Alaska.getBbidModel().getSentGroupInvite(inviteId);
                if(groupInvite != null) {
                    String groupMemberName = nameView.getText().toString();
                    ChatLogUtils.applyInviteeName(groupInvite, TextUtils.isEmpty(groupMemberName) ? invitee: groupMemberName);
                }
                statusView.setVisibility(View.VISIBLE);
                statusView.setText(statusMessage);
                dateView.setText(TimeFormatter.format(getApplicationContext(), groupTimestamp));
            } else {
                final DataStore model = Alaska.getMainModel();
                // Looked up again on every run, using the id from the intent.
                pendingInvite = model.getPendingContact(getIntent().getStringExtra("pending_contact_id"));
                // TriState.NO closes the screen, and any other value renders the invite.
                if (pendingInvite.exists == TriState.NO) {
                    // Invite no longer valid
                    if (!isFinishing()) {
                        finish();
                    }
                } else {
                    Contact2 contact = model.getContact(pendingInvite.userId);
                    // Email invites hide the avatar, name and pin, and add vertical padding around
                    // the date instead.
                    if (pendingInvite.type == GroupMember2.InviteType.Email) {
                        actionBar.setTitle(R.string.invite_type_email);
                        avatarView.setVisibility(View.GONE);
                        nameView.setVisibility(View.GONE);
                        pinView.setVisibility(View.GONE);
                        dateView.setPadding(0,10,0,15);
                    } else {
                        actionBar.setTitle(R.string.received_pending_invite_title);
                        avatarView.setContent(contact);
                        nameView.setText(InviteHelper.getDisplayName(getApplicationContext(), contact, pendingInvite));
                        pinView.setText(String.format(getResources().getString(R.string.received_pending_invite_pin),
                                MessageFormatter.firstTag(contact)));
                    }
                    statusView.setVisibility(View.VISIBLE);
                    // Accepted maps to the pending text, and every other status maps to the
                    // declined text.
                    String statusMessage = pendingInvite.status == GroupMember2.ResponseStatus.Accepted ?
                            getResources().getString(R.string.pending_invite_pending) : getResources().getString(R.string.pending_invite_declined);
                    statusView.setText(statusMessage);
                    dateView.setText(TimeFormatter.format(getApplicationContext(), pendingInvite.timestamp));
                    messageView.setText(pendingInvite.message);
                    // Once hidden, the message view is not made visible again by later runs.
                    if (TextUtils.isEmpty(pendingInvite.message)) {
                        messageView.setVisibility(View.GONE);
                    }

                }
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // The task runs only while the activity is in the foreground: it starts after
        // super.onResume and stops in onPause before super.onPause.
        refreshTask.start();
    }

    @Override
    protected void onPause() {
        refreshTask.stop();
        super.onPause();
    }

}
