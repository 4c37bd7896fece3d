/*
 * Handles every click in the tone dialog, both row taps and buttons. Tapping a row records the
 * choice and plays a preview. Only OK stores the last tapped row's URI under the priority or
 * global preference key and updates the summary. It shares previewPlayer with
 * SoundPreviewCompletionListener, which frees a preview when it ends.
 */
package com.welbetia.ui.activities;

import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.TextUtils;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppLogger;

final class SoundDialogListener implements DialogInterface.OnClickListener {
    private final MediaPlayer.OnCompletionListener completionListener;
    private int selectedIndex;
    MediaPlayer previewPlayer;
    final SoundPickerClickListener soundsListener;

    SoundDialogListener(SoundPickerClickListener soundsListener) {
        this.soundsListener = soundsListener;
        // -1 means no row has been tapped, so OK without a tap saves nothing, even though the
        // dialog opens with a row preselected.
        this.selectedIndex = -1;
        this.previewPlayer = null;
        this.completionListener = new SoundPreviewCompletionListener(this);
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Button ids are negative, so any value outside the list range is treated as a button
        // press.
        if (which < 0 || which >= this.soundsListener.sounds.length) {
            dialog.dismiss();
            // BUTTON_POSITIVE is OK. Cancel (BUTTON_NEGATIVE) only closes the dialog.
            if (which == DialogInterface.BUTTON_POSITIVE && this.selectedIndex >= 0) {
                Alaska.getPreferences().edit().putString(this.soundsListener.highPriority ? "priority_notification_sound_uri" : "notification_sound_uri", this.soundsListener.activity.soundUris.get(this.soundsListener.sounds[this.selectedIndex])).apply();
                this.soundsListener.soundView.setSummary(this.soundsListener.sounds[this.selectedIndex]);
            }
            return;
        }
        // The row is remembered for OK before any sound plays, so it is still saved if the preview
        // fails.
        this.selectedIndex = which;
        String uri = this.soundsListener.activity.soundUris.get(this.soundsListener.sounds[which]);
        try {
            // An empty URI plays nothing.
            if (!TextUtils.isEmpty(uri)) {
                // The earlier preview is released first, so at most one preview plays at a time.
                if (this.previewPlayer != null) {
                    this.previewPlayer.release();
                    this.previewPlayer = null;
                }
                MediaPlayer mp = MediaPlayer.create(this.soundsListener.activity.getApplicationContext(), Uri.parse(uri));
                // If the player can't be created, nothing plays and previewPlayer stays null.
                if (mp != null) {
                    this.previewPlayer = mp;
                    this.previewPlayer.setOnCompletionListener(this.completionListener);
                    this.previewPlayer.start();
                }
            }
        } catch (Exception e) {
            AppLogger.logError(e);
        }
    }
}
