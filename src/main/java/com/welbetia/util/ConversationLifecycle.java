package com.welbetia.util;

import android.app.Activity;

/**
 * Follows a conversation screen's state for its warnings: whether it is shown, and whether the
 * device is on Wi-Fi (media are big on mobile data).
 */
public class ConversationLifecycle {

    private final Activity activity;
    private boolean resumed;

    public ConversationLifecycle(Activity activity) {
        this.activity = activity;
    }

    public void onResume() {
        resumed = true;
    }

    public void onPause() {
        resumed = false;
    }

    public boolean isWifiConnected() {
        return NetworkUtils.getConnectionType(activity) == NetworkUtils.ConnectionType.WIFI;
    }
}
