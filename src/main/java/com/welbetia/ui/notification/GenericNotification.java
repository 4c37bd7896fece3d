package com.welbetia.ui.notification;

/**
 * A notification item that is not a message: when several items are stacked, generic items are
 * listed whatever their time, while message items are listed only when newer than the last.
 */
public interface GenericNotification extends BbmNotificationManager.NotificationItem {
}
