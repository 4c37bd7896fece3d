package com.welbetia.ui.adapters;

import android.view.View;

import com.zennonix.app.AppLogger;
import com.welbetia.async.TaskRunner;

/**
 * Click listener used in channel updates so user can start chat with a channel
 */
final class ChatButtonClickListener implements View.OnClickListener {

    final UpdatesAdapter adapter;
    final TaskRunner task;

    ChatButtonClickListener(UpdatesAdapter outer, TaskRunner taskRunner) {
        adapter = outer;
        task = taskRunner;
    }

    @Override
    public final void onClick(View view) {
        AppLogger.logInfo("chatButtonOnClickListener Clicked", UpdatesAdapter.class);

        // Taps while the task is active are ignored, so the same runner is not started again.
        // Otherwise each tap calls start() on the shared task.
        if (task.active) {
            AppLogger.logVerbose("Ignore click on chat button since monitor is already active");
            return;
        } else {
            task.start();
            return;
        }
    }
}
