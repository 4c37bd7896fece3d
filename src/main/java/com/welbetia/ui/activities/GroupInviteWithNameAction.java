/*
 * Option listener that shares an invite naming the group. On selection it looks up the group by
 * its stored uri in the activity's group model. It then passes the uri, the group's name and its
 * passphrase to the invite helper.
 */
package com.welbetia.ui.activities;

import com.welbetia.calendar.Group;
import com.welbetia.invite.InviteHelper;
import com.welbetia.ui.dialogs.OptionsDialog;
import com.welbetia.util.PassphraseUtil;

final class GroupInviteWithNameAction implements OptionsDialog.Option.OnSelectedListener {

    final GroupConversationActivity activity;

    final String groupUri;

    GroupInviteWithNameAction(GroupConversationActivity groupConversationActivity, String groupUri) {
        this.activity = groupConversationActivity;
        this.groupUri = groupUri;
    }

    @Override
    public final void onSelected() {
        Group group = this.activity.groupModel.getGroup(this.groupUri);
        InviteHelper.shareInvite(this.activity, this.groupUri, group.name, PassphraseUtil.getPassphrase(group));
    }
}
