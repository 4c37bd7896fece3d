/*
 * Option listener that shares an invite for a group together with its member counts. On selection
 * it reads the group by uri and passes its name, the activity's current member count, maxMembers
 * and the group's passphrase to the invite helper.
 */
package com.welbetia.ui.activities;

import com.welbetia.calendar.Group;
import com.welbetia.invite.InviteHelper;
import com.welbetia.ui.dialogs.OptionsDialog;
import com.welbetia.util.PassphraseUtil;

final class GroupInviteWithCountAction implements OptionsDialog.Option.OnSelectedListener {

    final GroupConversationActivity activity;

    final String groupUri;

    GroupInviteWithCountAction(GroupConversationActivity groupConversationActivity, String groupUri) {
        this.activity = groupConversationActivity;
        this.groupUri = groupUri;
    }

    @Override
    public final void onSelected() {
        Group group = this.activity.groupModel.getGroup(this.groupUri);
        InviteHelper.shareInviteWithLimit(this.activity, this.groupUri, group.name, ((Integer) this.activity.memberCount.get()).intValue(), this.activity.maxMembers, PassphraseUtil.getPassphrase(group));
    }
}
