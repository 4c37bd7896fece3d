/*
 * Timer task that refreshes the activity's typing indicator on each tick.
 */
package com.welbetia.ui.activities;

import java.util.TimerTask;

final class GroupUpdateTimerTask extends TimerTask {

    final GroupConversationActivity activity;

    GroupUpdateTimerTask(GroupConversationActivity groupConversationActivity) {
        this.activity = groupConversationActivity;
    }

    @Override // java.util.TimerTask, java.lang.Runnable
    public final void run() {
        // TimerTask.run executes on the Timer's own thread, so the update is posted to the
        // activity's handler and runs on that handler's thread.
        this.activity.handler.post(new Runnable() {
            @Override // java.lang.Runnable
            public final void run() {
                GroupUpdateTimerTask.this.activity.updateTypingIndicator();
            }
        });
    }
}
