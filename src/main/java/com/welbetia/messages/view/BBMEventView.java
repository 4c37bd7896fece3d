/*
 * Inflates the group event layout into itself and binds four text views: the title, the event
 * date, the message date and the calendar text. Callers read and fill them through the getters.
 */
package com.welbetia.messages.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.zennonix.app.R;

public class BBMEventView extends FrameLayout {
    @BindView(R.id.event_title) TextView eventTitle;
    @BindView(R.id.event_date) TextView eventDate;
    @BindView(R.id.message_date) TextView messageDate;
    @BindView(R.id.event_view_calendar) TextView eventViewCalendar;

    public BBMEventView(final Context context) {
        super(context);
        LayoutInflater.from(getContext()).inflate(R.layout.new_group_event_layout, this);
        // Binding needs the inflated children, so it must come after the inflate call.
        ButterKnife.bind(this);
    }

    public TextView getEventTitle() { return eventTitle; }

    public TextView getEventDate() { return eventDate; }

    public TextView getMessageDate() { return messageDate; }

    public TextView getEventViewCalendar() { return eventViewCalendar; }
}
