/*
 * Opens the single-choice tone dialog for NotificationSettingsActivity. It holds the labels, the
 * priority flag and the row to update, and SoundDialogListener reads them.
 */
package com.welbetia.ui.activities;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.zennonix.app.R;
import com.welbetia.ui.views.SettingView;

final class SoundPickerClickListener implements View.OnClickListener {
    final String[] sounds;
    final boolean highPriority;
    final SettingView soundView;
    final NotificationSettingsActivity activity;

    SoundPickerClickListener(NotificationSettingsActivity activity, String[] sounds, boolean highPriority, SettingView soundView) {
        this.activity = activity;
        this.sounds = sounds;
        this.highPriority = highPriority;
        this.soundView = soundView;
    }

    @Override
    public final void onClick(View v) {
        // A new listener for each click resets the tapped row and the preview player for every
        // dialog.
        DialogInterface.OnClickListener dialogListener = new SoundDialogListener(this);

        // One listener handles the list and both buttons. The preselected row comes from the
        // activity's soundUris, which must already be built.
        new AlertDialog.Builder(this.activity, R.style.BBMAppTheme_dialog)
                .setTitle(R.string.pref_sound_notifications)
                .setSingleChoiceItems(this.sounds, this.activity.findSelectedSoundIndex(this.highPriority), dialogListener)
                .setPositiveButton(R.string.button_ok, dialogListener)
                .setNegativeButton(R.string.button_cancel, dialogListener)
                .create()
                .show();
    }
}
