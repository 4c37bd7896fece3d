package com.garrobex.ids;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Delivers the library's notifications (such as a change of UserAuthState) to the callbacks
 * registered through IDS.ids_register_notifier.
 */
final class NotificationManager {
    private static final CopyOnWriteArrayList<INotificationCallback> callbacks = new CopyOnWriteArrayList<INotificationCallback>();

    private NotificationManager() {
    }

    static void register(INotificationCallback callback) {
        callbacks.addIfAbsent(callback);
    }

    /**
     * Calls every registered callback with the type, the info text and the notification value.
     */
    static void notify(int type, int notification, String info) {
        for (INotificationCallback callback : callbacks) {
            callback.call(type, info, notification);
        }
    }
}
