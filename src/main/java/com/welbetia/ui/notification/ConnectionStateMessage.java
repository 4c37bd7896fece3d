package com.welbetia.ui.notification;

/**
 * A private chat message as its notification shows it: the alert (sound, vibration, light) it
 * comes with, or null for a silent one.
 */
public final class ConnectionStateMessage {
    public final BbmNotificationManager.NotificationItem.Alert alert;

    public ConnectionStateMessage(BbmNotificationManager.NotificationItem.Alert alert) {
        this.alert = alert;
    }
}
