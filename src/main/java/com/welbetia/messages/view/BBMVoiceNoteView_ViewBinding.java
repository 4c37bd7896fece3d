/*
 * Fills the five fields of a BBMVoiceNoteView from type-checked id lookups in a root view and
 * nulls them on unbind, which can succeed only once per binding.
 */
package com.welbetia.messages.view;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zennonix.app.R;

public class BBMVoiceNoteView_ViewBinding<T extends BBMVoiceNoteView> implements Unbinder {
    protected T target;

    /**
     * The message_date and message_status ids are also used by the sticker cell. Lookups are
     * scoped to the given root, so each cell finds only its own children.
     */
    public BBMVoiceNoteView_ViewBinding(T target, View view) {
        this.target = target;
        target.playPause = Utils.findRequiredViewAsType(view, R.id.play_pause_icon, "field 'playPause'", ImageView.class);
        target.duration = Utils.findRequiredViewAsType(view, R.id.voice_duration, "field 'duration'", TextView.class);
        target.progressBar = Utils.findRequiredViewAsType(view, R.id.progress_bar, "field 'progressBar'", ProgressBar.class);
        target.messageDate = Utils.findRequiredViewAsType(view, R.id.message_date, "field 'messageDate'", TextView.class);
        target.messageStatus = Utils.findRequiredViewAsType(view, R.id.message_status, "field 'messageStatus'", ImageView.class);
    }

    @Override // butterknife.Unbinder
    public final void unbind() {
        T target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        // Unbind leaves the views in the hierarchy; it only drops this binding's references to
        // them.
        target.playPause = null;
        target.duration = null;
        target.progressBar = null;
        target.messageDate = null;
        target.messageStatus = null;
        this.target = null;
    }
}
