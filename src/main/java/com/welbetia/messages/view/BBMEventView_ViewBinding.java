/*
 * Looks up the four text views of a BBMEventView under a source view and assigns them to its
 * fields, and nulls them again on unbind. It keeps the target only while bindings are active.
 */
package com.welbetia.messages.view;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zennonix.app.R;

public class BBMEventView_ViewBinding<T extends BBMEventView> implements Unbinder {
    protected T target;

    public BBMEventView_ViewBinding(T target, View source) {
        this.target = target;

        target.eventTitle = Utils.findRequiredViewAsType(source, R.id.event_title, "field 'eventTitle'", TextView.class);
        target.eventDate = Utils.findRequiredViewAsType(source, R.id.event_date, "field 'eventDate'", TextView.class);
        target.messageDate = Utils.findRequiredViewAsType(source, R.id.message_date, "field 'messageDate'", TextView.class);
        target.eventViewCalendar = Utils.findRequiredViewAsType(source, R.id.event_view_calendar, "field 'eventViewCalendar'", TextView.class);
    }

    @Override
    public final void unbind() {
        T target = this.target;
        // Fails on a second unbind, since the first one left target null.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        // Dropping these references lets the child views be released along with the target.
        target.eventTitle = null;
        target.eventDate = null;
        target.messageDate = null;
        target.eventViewCalendar = null;

        this.target = null;
    }
}
