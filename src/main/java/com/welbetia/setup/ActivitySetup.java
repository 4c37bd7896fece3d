package com.welbetia.setup;

import android.app.Activity;

import id.delta.utils.main.MainBar;

/**
 * What a screen applies once its layout is set: the status bar in the colours of the settings.
 */
public final class ActivitySetup {

    private ActivitySetup() {
    }

    public static void apply(Activity activity) {
        MainBar.warnaStatusBar(activity);
    }
}
