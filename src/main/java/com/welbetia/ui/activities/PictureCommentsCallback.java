/*
 * Task run after a picture tile is clicked. It reaches the profile activity through the listener's
 * holder and adapter, reads the group from the activity's loader, and opens
 * GroupPictureCommentsActivity with the group URI and the picture's URI as extras.
 */
package com.welbetia.ui.activities;

import android.content.Intent;

import com.welbetia.async.ConditionTask;
import com.welbetia.async.TaskException;
import com.welbetia.calendar.Group;
import com.welbetia.util.TriState;

final class PictureCommentsCallback implements ConditionTask {
    final PictureClickListener clickListener;

    PictureCommentsCallback(PictureClickListener pcl) {
        this.clickListener = pcl;
    }

    public final boolean run() throws TaskException {
        Group group = clickListener.holder.adapter.activity.groupLoader.get();
        boolean started;
        // A missing group, or one whose existence is still MAYBE, returns false and starts
        // nothing; otherwise the comments screen is started and true is returned.
        if (group == null || group.exists == TriState.MAYBE) {
            started = false;
        } else {
            Intent intent = new Intent(clickListener.holder.adapter.activity, GroupPictureCommentsActivity.class);
            intent.putExtra("groupUri", clickListener.holder.adapter.activity.groupUri);
            intent.putExtra("pictureUri", clickListener.conversation.uri);
            clickListener.holder.adapter.activity.startActivity(intent);
            started = true;
        }
        return started;
    }
}
