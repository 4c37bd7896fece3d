/*
 * Releases the current preview player when it finishes playing, and clears the dialog listener's
 * reference. It only does this if the finished player is still the current one.
 */
package com.welbetia.ui.activities;

import android.media.MediaPlayer;

final class SoundPreviewCompletionListener implements MediaPlayer.OnCompletionListener {
    final SoundDialogListener dialogListener;

    SoundPreviewCompletionListener(SoundDialogListener dialogListener) {
        this.dialogListener = dialogListener;
    }

    @Override
    public final void onCompletion(MediaPlayer mp) {
        if (this.dialogListener.previewPlayer != null && this.dialogListener.previewPlayer.equals(mp)) {
            this.dialogListener.previewPlayer.release();
            this.dialogListener.previewPlayer = null;
        }
    }
}
