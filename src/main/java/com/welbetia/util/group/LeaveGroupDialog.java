/*
 * Builds a confirm dialog for leaving a group or deleting one of its chats. The package-private
 * constructor picks the title, message and button texts by mode. The public constructor, or
 * DeleteTopicDialog, then sets the confirm action, which sends a request through the store and
 * finishes the activity.
 */
package com.welbetia.util.group;

import android.app.Activity;
import android.content.DialogInterface;

import com.zennonix.app.R;
import com.welbetia.calendar.ContactStore;
import com.welbetia.calendar.Group;
import com.welbetia.ui.dialogs.InfoDialog;

/**
 * Asks the user to confirm leaving a group; on Leave the group is left and the screen closes.
 */
public class LeaveGroupDialog {

    /**
     * What the dialog confirms.
     */
    public enum Mode {
        LEAVE_GROUP,
        DELETE_TOPIC
    }

    public final InfoDialog dialog;
    protected final Activity activity;
    protected final ContactStore groupModel;

    /**
     * The confirm action leaves the group whatever mode is; mode only picks the texts.
     */
    public LeaveGroupDialog(final Activity activity, final Group group, Mode mode, final ContactStore groupModel) {
        this(activity, mode, groupModel);
        dialog.positiveListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                groupModel.send(ContactStore.GroupRequestBuilder.leaveGroup(group.uri));
                activity.finish();
            }
        };
    }

    /**
     * Sets only the texts and Cancel, so the caller must assign dialog.positiveListener.
     */
    LeaveGroupDialog(Activity activity, Mode mode, ContactStore groupModel) {
        this.activity = activity;
        this.groupModel = groupModel;
        // Any mode other than LEAVE_GROUP, null included, gets the delete-chat texts.
        boolean leave = mode == Mode.LEAVE_GROUP;
        dialog = InfoDialog.newInstance(true);
        dialog.setTitleRes(leave ? R.string.group_leave_title : R.string.group_topic_delete_title);
        dialog.setFirstInfoTextRes(leave ? R.string.group_leave_message : R.string.group_topic_delete_message);
        dialog.setPositiveTextRes(leave ? R.string.group_leave_button : R.string.group_topic_delete_button);
        dialog.setNegativeTextRes(R.string.cancel);
    }
}
