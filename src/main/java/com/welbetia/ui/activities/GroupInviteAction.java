/*
 * Option listener that, when chosen, starts the invite flow for the stored group uri from the
 * activity, passing 10022 as the request code for the returned result.
 */
package com.welbetia.ui.activities;

import com.welbetia.invite.InviteHelper;
import com.welbetia.ui.dialogs.OptionsDialog;

final class GroupInviteAction implements OptionsDialog.Option.OnSelectedListener {

    final GroupConversationActivity activity;

    final String groupUri;

    GroupInviteAction(GroupConversationActivity groupConversationActivity, String groupUri) {
        this.activity = groupConversationActivity;
        this.groupUri = groupUri;
    }

    @Override
    public final void onSelected() {
        InviteHelper.startInviteForResult(this.activity, 10022, this.groupUri);
    }
}
