/*
 * Renders a group calendar-event update inside a chat bubble: an optional title, one status or
 * date line, a tap action that opens the event, and a long press that opens the context menu.
 * bindMessage converts the stored message to a ChatMessage and looks up the appointment by event
 * id and group id. It fills the view only once both the message and the appointment have left the
 * MAYBE state. createContentView must run before recycle, bindMessage, getTextViews and
 * getDateView, because all of them dereference eventView.
 */
package com.welbetia.messages.viewholders.group;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.zennonix.app.Alaska;
import com.zennonix.app.R;
import com.welbetia.calendar.Appointment;
import com.welbetia.model.Message2;
import com.welbetia.messages.view.BBMEventView;
import com.welbetia.models.ChatMessage;
import com.welbetia.ui.messages.DecoratedMessage;
import com.welbetia.util.ChatLogUtils;
import com.welbetia.util.TimeFormatter;
import com.welbetia.util.TriState;
import com.welbetia.util.image.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class GroupEventViewHolder extends BaseMessageHolder {
    /**
     * Created in createContentView and null before that call.
     */
    BBMEventView eventView;
    /**
     * Kept in a field so the calendar click listener reads the group of the most recent bind.
     */
    String groupId;

    @Override
    public final View createContentView() {
        eventView = new BBMEventView(getActivity());
        return eventView;
    }

    public GroupEventViewHolder(Activity activity, boolean incoming, ImageLoader imageLoader) {
        super(activity, incoming, imageLoader);
    }

    @Override
    public final List<View> getViews() {
        return Collections.singletonList(bubble.container);
    }

    @Override
    public final void recycle() {
        // Only the two texts are cleared here; title visibility and the listeners are set again on
        // each full bind.
        eventView.getEventTitle().setText(null);
        eventView.getEventDate().setText(null);
    }

    @Override
    public final void bindMessage(DecoratedMessage item) {
        final Message2 message = item.message;
        final ChatMessage chatMessage = ChatLogUtils.toChatMessage(message);
        Resources resources = getActivity().getResources();
        // While the message is MAYBE nothing is written, so the view keeps whatever it showed
        // before.
        if (message.exists != TriState.MAYBE) {
            groupId = item.groupId;
            Appointment appointment = Alaska.getBbidModel().getAppointment(chatMessage.eventId, groupId);
            if (appointment.exists != TriState.MAYBE) {
                Date currentDate = new Date(System.currentTimeMillis());
                // endTime is in seconds; the L suffix keeps the multiplication in long arithmetic,
                // e.g. 1700000000 s becomes 1700000000000 ms.
                Date endDate = new Date(appointment.endTime * 1000L);
                final String title = chatMessage.title;
                if (TextUtils.isEmpty(title)) {
                    eventView.getEventTitle().setVisibility(View.GONE);
                } else {
                    eventView.getEventTitle().setVisibility(View.VISIBLE);
                    eventView.getEventTitle().setText(title);
                }
                // Deletion is checked first, so a deleted event reads as deleted even if it has
                // also ended.
                if (appointment.exists == TriState.NO) {
                    eventView.getEventDate().setText(R.string.group_update_event_deleted);
                } else if(endDate.before(currentDate)) {
                    eventView.getEventDate().setText(R.string.group_update_event_past);
                } else {
                    String eventDuration;
                    // All-day events use the all-day formatter inside their own template; timed
                    // events get a plain start-to-end range.
                    if (appointment.allDay) {
                        eventDuration = resources.getString(R.string.group_event_all_day_feeds_preview, TimeFormatter.formatAllDay(getActivity(), TimeUnit.SECONDS.toMillis(appointment.startTime), TimeUnit.SECONDS.toMillis(appointment.endTime)));
                    } else {
                        eventDuration = TimeFormatter.formatRange(getActivity(),
                                TimeUnit.SECONDS.toMillis(appointment.startTime),
                                TimeUnit.SECONDS.toMillis(appointment.endTime));
                    }
                    // Either duration string is then inserted into the same appointment template.
                    String dateText = getActivity().getString(R.string.new_group_update_message_appointment_add, eventDuration);
                    eventView.getEventDate().setText(dateText);
                }
                // Direction is applied after the text is set, on every full bind.
                applyTextDirection(eventView.getEventTitle());
                applyTextDirection(eventView.getEventDate());
                eventView.getEventViewCalendar().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (eventView.getContext() != null) {
                            ChatLogUtils.openEvent(getActivity(), groupId, chatMessage.eventId);
                        }
                    }
                });
                eventView.getEventDate().setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if (v.getContext() != null) {
                            getActivity().openContextMenu(eventView);
                        }
                        // Returning true consumes the long press even when no menu was opened.
                        return true;
                    }
                });
            }
        }
    }

    @Override
    public final List<TextView> getTextViews() {
        List<TextView> list = new ArrayList<>();
        list.add(eventView.getEventTitle());
        list.add(eventView.getEventDate());
        return list;
    }

    @Override
    public final boolean isStatusShown() {
        // The status row is shown for every event message, whatever its state.
        return true;
    }

    @Override
    public final TextView getDateView() {
        return eventView.getMessageDate();
    }


    @Override
    public final boolean hasMaxBubbleWidth() {
        return true;
    }

    /**
     * Sets the text direction from the is_right_to_left resource rather than from the text
     * content. setTextDirection exists only from API 17, so older devices keep their default
     * direction.
     */
    private void applyTextDirection(final TextView textView) {
        // Force the text direction to follow the layout direction of the app
        if (Build.VERSION.SDK_INT >= 17) {
            boolean isRTL = getActivity().getResources().getBoolean(R.bool.is_right_to_left);
            if (isRTL) {
                textView.setTextDirection(View.TEXT_DIRECTION_RTL);
            } else {
                textView.setTextDirection(View.TEXT_DIRECTION_LTR);
            }
        }
    }

}
