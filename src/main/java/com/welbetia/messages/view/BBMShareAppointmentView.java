/*
 * A card bubble for a shared appointment. Its constructor inflates new_share_appointment_bubble
 * into this FrameLayout and binds five fields through BBMShareAppointmentView_ViewBinding. The
 * getters expose the name, size, date, status and open-calendar views for callers to fill.
 */
package com.welbetia.messages.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.zennonix.app.R;

public class BBMShareAppointmentView extends FrameLayout {

    @BindView(R.id.appointment_name)
    TextView appointmentName;

    @BindView(R.id.appointment_size)
    TextView appointmentSize;

    @BindView(R.id.open_calendar)
    TextView openCalendarButton;

    @BindView(R.id.message_date)
    TextView messageDate;

    @BindView(R.id.message_status)
    ImageView messageStatus;


    public BBMShareAppointmentView(Context context) {
        super(context, null, 0);
        // Inflation must come first, since binding searches this view's children and throws for
        // any id not yet present.
        LayoutInflater.from(getContext()).inflate(R.layout.new_share_appointment_bubble, this);
        // Bind the field annotations with the related views
        ButterKnife.bind(this);
    }

    public TextView getMessageDate() {
        return messageDate;
    }

    public ImageView getMessageStatus() {
        return messageStatus;
    }

    public TextView getAppointmentName() {
        return appointmentName;
    }

    public TextView getAppointmentSize() {
        return appointmentSize;
    }

    public TextView getOpenCalendarButton() {
        return openCalendarButton;
    }
}
