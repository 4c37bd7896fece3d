package com.welbetia.ui.activities;

import com.zennonix.app.Alaska;

final class InviteTimeoutRunnable implements Runnable {
    private final OpenInBbmActivity activity;
    private final String cookie;

    InviteTimeoutRunnable(OpenInBbmActivity activity, String cookie) {
        this.activity = activity;
        this.cookie = cookie;
    }

    @Override
    public void run() {
        // No invite response arrived in time: stop listening and start the plain invite flow
        if (activity.isFinishing() || activity.pendingListener == null) {
            return;
        }

        Alaska.getMainModel().service.eventSource.removeListener(activity.pendingListener);
        activity.pendingListener = null;
        activity.startInvite(cookie, null);
    }
}
