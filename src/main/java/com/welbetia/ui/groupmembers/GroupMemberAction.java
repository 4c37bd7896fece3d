/*
 * Builds an AlertDialog for a tapped group member, with items chosen from the member's kind, and
 * routes a tap to ContactNavigator for a chat or the profile. show creates and displays the dialog
 * and sets isShowing; the dialog's dismiss listener or a call to dismiss clears it.
 */
package com.welbetia.ui.groupmembers;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.zennonix.app.R;
import com.welbetia.util.ContactNavigator;

import java.util.ArrayList;
import java.util.List;

/**
 * The popup of actions on one member of a group, opened by tapping the member: start a chat with
 * them or open their profile. The user's own row and pending invitations offer only the profile.
 */
public final class GroupMemberAction {

    private final Activity activity;
    private final GroupMember member;
    private AlertDialog dialog;
    public boolean isShowing;

    public GroupMemberAction(Activity activity, GroupMember member) {
        this.activity = activity;
        this.member = member;
    }

    public void show() {
        // A null member or a finishing activity shows nothing and leaves isShowing unchanged.
        if (member == null || activity.isFinishing()) {
            return;
        }
        final List<Integer> actions = new ArrayList<Integer>();
        // Start chat is offered for BBMContact, NonContact and Default; view profile is always
        // appended last.
        if (member.kind == MemberKind.BBMContact || member.kind == MemberKind.NonContact || member.kind == MemberKind.Default) {
            actions.add(R.string.group_member_start_chat);
        }
        actions.add(R.string.group_member_view_profile);

        // labels runs parallel to actions, so the tapped index maps back to its string id. For
        // example, a NonContact gets start chat at 0 and view profile at 1, while Me gets view
        // profile at 0.
        CharSequence[] labels = new CharSequence[actions.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = activity.getString(actions.get(i));
        }
        dialog = new AlertDialog.Builder(activity)
                .setTitle(member.displayName)
                .setItems(labels, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        if (actions.get(which) == R.string.group_member_start_chat) {
                            ContactNavigator.openChat(activity, member.contactUri);
                        } else {
                            ContactNavigator.openProfile(activity, member.contactUri);
                        }
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface d) {
                        isShowing = false;
                    }
                })
                .create();
        dialog.show();
        isShowing = true;
    }

    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        // Cleared even when no dialog exists, so the flag is false after any dismiss call.
        isShowing = false;
    }
}
