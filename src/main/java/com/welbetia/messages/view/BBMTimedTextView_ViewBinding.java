/*
 * Assigns the seven timed text view fields of a BBMTimedTextView from a root view and clears them
 * on unbind. Each id lookup verifies both presence and type and throws IllegalStateException on
 * failure, naming the field in the message. Unbind may run once: it nulls the fields, then the
 * target, and a later call finds the null and throws.
 */
package com.welbetia.messages.view;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zennonix.app.R;

public class BBMTimedTextView_ViewBinding<T extends BBMTimedTextView> implements Unbinder {
    protected T target;

    /**
     * view is the root searched for ids; when a view is bound to itself, this is the target
     * itself.
     */
    public BBMTimedTextView_ViewBinding(T target, View view) {
        this.target = target;
        target.timedTextIcon = Utils.findRequiredViewAsType(view, R.id.timed_text_icon, "field 'timedTextIcon'", ImageView.class);
        target.timedTextMessage = Utils.findRequiredViewAsType(view, R.id.timed_text_message, "field 'timedTextMessage'", TextView.class);
        target.timedTextDuration = Utils.findRequiredViewAsType(view, R.id.timed_text_duration, "field 'timedTextDuration'", TextView.class);
        target.timedTextTimeView = Utils.findRequiredViewAsType(view, R.id.timed_text_time_view, "field 'timedTextTimeView'", TextView.class);
        target.timedTextStatusView = Utils.findRequiredViewAsType(view, R.id.timed_text_status_view, "field 'timedTextStatusView'", ImageView.class);
        target.timedTextScreenshootAlert = Utils.findRequiredViewAsType(view, R.id.timed_text_screenshot_alert, "field 'timedTextScreenshootAlert'", TextView.class);
        target.timedTextProgress = Utils.findRequiredViewAsType(view, R.id.timed_text_progress, "field 'timedTextProgress'", ProgressBar.class);
    }

    @Override // butterknife.Unbinder
    public final void unbind() {
        T target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        // Fields are cleared in the same order they were assigned.
        target.timedTextIcon = null;
        target.timedTextMessage = null;
        target.timedTextDuration = null;
        target.timedTextTimeView = null;
        target.timedTextStatusView = null;
        target.timedTextScreenshootAlert = null;
        target.timedTextProgress = null;
        this.target = null;
    }
}
