package com.welbetia.util.notify;

import com.welbetia.ui.notification.BbmNotificationManager;
import com.zennonix.app.Alaska;

/**
 * The notices of a conversation that was removed or emptied are dropped: the notification
 * manager's listeners are told the conversation changed, and the notices are made again.
 */
public final class Notifications {

    private Notifications() {
    }

    public static void clearConversation(String conversationUri) {
        BbmNotificationManager manager = Alaska.getNotificationManager();
        if (manager == null || conversationUri == null) {
            return;
        }
        manager.notifyListeners(conversationUri);
        manager.refreshListeners();
    }
}
