/*
 * Connects the seven view fields of a BBMTimedPictureView to children found by id under a root
 * view and releases them on unbind. Each lookup checks type as well as presence, against
 * ImageView, TextView or ProgressBar as the field declares. The binding keeps its target until
 * unbind, which clears every field and then the target, so any further unbind throws.
 */
package com.welbetia.messages.view;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zennonix.app.R;

public class BBMTimedPictureView_ViewBinding<T extends BBMTimedPictureView> implements Unbinder {
    protected T target;

    /**
     * The order of lookups differs from the field declaration order, but this only affects which
     * missing id is reported first.
     */
    public BBMTimedPictureView_ViewBinding(T target, View view) {
        this.target = target;
        target.timedPictureIcon = Utils.findRequiredViewAsType(view, R.id.timed_picture_icon, "field 'timedPictureIcon'", ImageView.class);
        target.timedPictureMessage = Utils.findRequiredViewAsType(view, R.id.timed_picture_message, "field 'timedPictureMessage'", TextView.class);
        target.timedPictureDuration = Utils.findRequiredViewAsType(view, R.id.timed_picture_duration, "field 'timedPictureDuration'", TextView.class);
        target.timedPictureTimeView = Utils.findRequiredViewAsType(view, R.id.timed_picture_time_view, "field 'timedPictureTimeView'", TextView.class);
        target.timedPictureStatusView = Utils.findRequiredViewAsType(view, R.id.timed_picture_status_view, "field 'timedPictureStatusView'", ImageView.class);
        target.timedPictureScreenshootAlert = Utils.findRequiredViewAsType(view, R.id.timed_picture_screenshot_alert, "field 'timedPictureScreenshootAlert'", TextView.class);
        target.timedPictureProgress = Utils.findRequiredViewAsType(view, R.id.timed_picture_progress, "field 'timedPictureProgress'", ProgressBar.class);
    }

    @Override // butterknife.Unbinder
    public final void unbind() {
        T target = this.target;
        if (target == null) {
            // Reached on a second unbind, because the first one set target to null at its end.
            throw new IllegalStateException("Bindings already cleared.");
        }
        target.timedPictureIcon = null;
        target.timedPictureMessage = null;
        target.timedPictureDuration = null;
        target.timedPictureTimeView = null;
        target.timedPictureStatusView = null;
        target.timedPictureScreenshootAlert = null;
        target.timedPictureProgress = null;
        this.target = null;
    }
}
