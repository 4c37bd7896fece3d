package com.welbetia.ui.widget;

/**
 * Whether the home screen widgets are the active face of the app: an activity coming to the
 * front makes them inactive.
 */
public final class WidgetHelper {
    private static volatile boolean active;

    private WidgetHelper() {
    }

    public static void setActive(boolean isActive) {
        active = isActive;
    }
}
