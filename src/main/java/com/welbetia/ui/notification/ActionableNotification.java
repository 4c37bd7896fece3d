package com.welbetia.ui.notification;

import android.app.PendingIntent;

/**
 * A notification item with actions of its own (an invitation's accept and ignore): getActionIntent
 * gives the pending intent of the named action ("intent_accept_action", "intent_ignore_action").
 */
public interface ActionableNotification extends BbmNotificationManager.NotificationItem {
    PendingIntent getActionIntent(String action);
}
