package com.welbetia.ui;

import android.app.Activity;
import android.content.Intent;

import com.zennonix.app.Alaska;
import com.zennonix.app.R;
import com.welbetia.calendar.Group;
import com.welbetia.model.Contact2;
import com.welbetia.model.GroupMember2;
import com.welbetia.ui.activities.ReceivedPendingInviteActivity;
import com.welbetia.ui.activities.SelectContactActivity;
import com.welbetia.ui.activities.SentPendingInviteActivity;
import com.welbetia.util.UiUtils;

/**
 * The invitation screens a group's screens open: inviting contacts into the group, and a
 * member's pending contact invitation.
 */
public final class InviteDialogs {

    private InviteDialogs() {
    }

    /**
     * Opens the contact picker to invite contacts into the group; a full group gets a notice
     * instead.
     */
    public static void showGroupInvite(Activity activity, Group group, int memberCount) {
        if (memberCount >= Alaska.getBbidModel().getMaxGroupMembers().get()) {
            UiUtils.showToast(activity, activity.getString(R.string.group_max_members));
            return;
        }
        Intent intent = new Intent(activity, SelectContactActivity.class);
        intent.putExtra(SelectContactActivity.GROUP_INVITE, true);
        intent.putExtra("group_uri", group.uri);
        intent.putExtra("group_name", group.name);
        activity.startActivity(intent);
    }

    /**
     * Opens the pending contact invitation between the user and the member: the one the user
     * sent (sent) or the one the member sent the user.
     */
    public static void showPendingInvite(Activity activity, Contact2 contact, boolean sent) {
        for (GroupMember2 invite : Alaska.getMainModel().getPendingContacts().get()) {
            if (invite.userId.equals(contact.uri)) {
                Intent intent = new Intent(activity, sent ? SentPendingInviteActivity.class : ReceivedPendingInviteActivity.class);
                intent.putExtra(ReceivedPendingInviteActivity.PENDING_CONTACT_ID_KEY, invite.id);
                activity.startActivity(intent);
                return;
            }
        }
    }
}
