package com.welbetia.ui.activities;

import android.os.SystemClock;

import com.welbetia.model.DataStore;

/**
 * Tells the other side of a chat that the user is typing: at most once per interval, however
 * often the text changes.
 */
final class TypingNotifier {

    private static final long INTERVAL_MILLIS = 5000L;

    private final DataStore dataStore;
    private final String conversationUri;
    private long lastNotified = -INTERVAL_MILLIS;

    TypingNotifier(DataStore dataStore, String conversationUri) {
        this.dataStore = dataStore;
        this.conversationUri = conversationUri;
    }

    void notifyTyping() {
        long now = SystemClock.elapsedRealtime();
        if (now - lastNotified >= INTERVAL_MILLIS) {
            lastNotified = now;
            dataStore.notifyTyping(conversationUri);
        }
    }
}
