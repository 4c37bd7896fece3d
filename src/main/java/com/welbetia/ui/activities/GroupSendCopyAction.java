/*
 * Option listener that requests group data from the group model and routes the reply to a response
 * handler. Each selection creates a random cookie and registers a handler bound to that cookie,
 * the activity and the group. It then sends a group request tagged with the same cookie.
 */
package com.welbetia.ui.activities;

import com.zennonix.app.Alaska;
import com.welbetia.calendar.ContactStore;
import com.welbetia.calendar.Group;
import com.welbetia.ui.dialogs.OptionsDialog;
import com.welbetia.ui.handlers.GroupResponseHandler;

import java.util.UUID;

final class GroupSendCopyAction implements OptionsDialog.Option.OnSelectedListener {

    final GroupConversationActivity activity;

    final String groupUri;

    GroupSendCopyAction(GroupConversationActivity groupConversationActivity, String groupUri) {
        this.activity = groupConversationActivity;
        this.groupUri = groupUri;
    }

    @Override
    public final void onSelected() {
        // A fresh UUID for each selection keeps the replies to separate taps apart.
        String uuid = UUID.randomUUID().toString();
        Group group = this.activity.groupModel.getGroup(this.groupUri);
        // The handler is registered first and matches the response by the same cookie
        GroupResponseHandler handler = new GroupResponseHandler(this.activity, uuid, group);
        Alaska.getAppModels();
        Alaska.getBbidModel().session.listeners.add(handler);
        Alaska.getAppModels();
        Alaska.getBbidModel().send(ContactStore.GroupRequestBuilder.forGroup(this.activity.groupUri).withCookie(uuid));
    }
}
