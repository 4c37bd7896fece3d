package com.welbetia.theme;

import android.app.Activity;

import id.delta.utils.main.MainBar;

/**
 * The theme the settings give the app's screens, applied to a screen as it is made: the status
 * bar takes the settings' colour.
 */
public final class ThemeUtil {

    private ThemeUtil() {
    }

    public static void applyTheme(Activity activity) {
        MainBar.warnaStatusBar(activity);
    }
}
