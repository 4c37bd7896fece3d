package com.welbetia.util.cleanup;

import com.welbetia.ui.notification.BbmNotificationManager;
import com.zennonix.app.Alaska;

/**
 * What the app keeps for a conversation outside the store, dropped when the conversation is
 * removed: it is no longer the conversation on screen, and the notification listeners are told it
 * changed so its notices go.
 */
public final class ConversationCleaner {

    private ConversationCleaner() {
    }

    public static void cleanUp(String conversationUri) {
        BbmNotificationManager notifications = Alaska.getNotificationManager();
        if (notifications == null || conversationUri == null) {
            return;
        }
        if (conversationUri.equals(notifications.getActiveConversation())) {
            notifications.setActiveConversation(null);
        }
        notifications.notifyListeners(conversationUri);
    }
}
