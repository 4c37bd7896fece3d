package com.welbetia.util.group;

import android.app.Activity;
import android.content.DialogInterface;

import com.welbetia.calendar.ContactRecord;
import com.welbetia.calendar.ContactStore;

/**
 * Asks the user to confirm deleting a chat of a group; on Delete the chat is deleted and the
 * screen closes.
 */
public final class DeleteTopicDialog extends LeaveGroupDialog {

    public DeleteTopicDialog(final Activity activity, final ContactRecord conversation, Mode mode, final ContactStore groupModel) {
        super(activity, mode, groupModel);
        dialog.positiveListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                groupModel.send(ContactStore.GroupRequestBuilder.deleteConversation(conversation.uri));
                activity.finish();
            }
        };
    }
}
