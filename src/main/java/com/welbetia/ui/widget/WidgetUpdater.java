package com.welbetia.ui.widget;

/**
 * What the notifications tell the home screen widgets: whether something new waits in the app
 * (the splat of the small widget).
 */
public final class WidgetUpdater {
    private WidgetUpdater() {
    }

    public static void refresh(boolean splatVisible) {
        WidgetMonitor.setSplatVisible(splatVisible);
    }
}
