package com.welbetia.setup;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppSettings;
import com.zennonix.app.BaseApplication;
import com.welbetia.async.BackgroundTask;
import com.welbetia.async.TaskException;

/**
 * Sets the "whats_new_version" preference once the setup flow has reached the Main UI.
 */
public final class WhatsNewTracker {

    BaseApplication app;
    AppSettings settings;

    /**
     * Sets the "whats_new_version" preference and clears "new_install" when the setup state is the Main UI.
     */
    public BackgroundTask whatsNewTask = new BackgroundTask((byte) 0) {
        @Override
        protected final void run() throws TaskException {
            // Both checks must hold. screenStateValue must hold a value by then, or reading screen
            // throws NullPointerException.
            if(Alaska.getSettings().isSetupComplete()) {
                SetupManager.ScreenState setupState = app.getSetupManager().screenStateValue.get();
                if (SetupState.STATE_MAIN_UI == setupState.screen) {
                    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app.getApplicationContext());
                    // Both keys go in one editor, so they are written together. apply stores them
                    // asynchronously.
                    SharedPreferences.Editor editPrefs = prefs.edit();
                    editPrefs.putBoolean("new_install", false);
                    // Written on every run while at the Main UI, so the task can repeat without
                    // changing the result.
                    editPrefs.putInt("whats_new_version", 7);
                    editPrefs.apply();
                }
            }
        }
    };

    public WhatsNewTracker(BaseApplication app) {
        this.app = app;
        this.settings = Alaska.getSettings();
    }

}
