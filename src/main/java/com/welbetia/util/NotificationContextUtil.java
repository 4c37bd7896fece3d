package com.welbetia.util;

/**
 * Names what the user has on screen for the notification manager: a screen of a group.
 */
public final class NotificationContextUtil {

    private NotificationContextUtil() {
    }

    /** The context of a group's screen: "groupUri|screen". */
    public static String buildContext(String groupUri, String screen) {
        return (groupUri == null ? "" : groupUri) + "|" + (screen == null ? "" : screen);
    }
}
