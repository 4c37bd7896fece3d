/*
 * Click handler for one picture tile. It keeps the tile's holder and the group conversation the
 * tile shows, and on each click passes a new PictureCommentsCallback built from itself to
 * TaskRunner.run.
 */
package com.welbetia.ui.activities;

import android.view.View;

import com.welbetia.async.TaskRunner;
import com.welbetia.calendar.GroupConversation;

final class PictureClickListener implements View.OnClickListener {
    final PictureViewHolder holder;
    final GroupConversation conversation;

    PictureClickListener(PictureViewHolder holder, GroupConversation conversation) {
        this.holder = holder;
        this.conversation = conversation;
    }

    public final void onClick(View v) {
        TaskRunner.run(new PictureCommentsCallback(this));
    }
}
