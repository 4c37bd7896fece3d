/*
 * Sets and clears the five view fields of a BBMShareAppointmentView, reaching its package-private
 * fields from the same package.
 */
package com.welbetia.messages.view;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zennonix.app.R;

public class BBMShareAppointmentView_ViewBinding<T extends BBMShareAppointmentView> implements Unbinder {
  protected T target;

  /**
   * Every id is required. A missing one, or one that is not the TextView or ImageView expected,
   * throws IllegalStateException with the quoted field name, and the fields before it keep their
   * values.
   */
  public BBMShareAppointmentView_ViewBinding(T target, View source) {
    this.target = target;

    target.appointmentName = Utils.findRequiredViewAsType(source, R.id.appointment_name, "field 'appointmentName'", TextView.class);
    target.appointmentSize = Utils.findRequiredViewAsType(source, R.id.appointment_size, "field 'appointmentSize'", TextView.class);
    target.openCalendarButton = Utils.findRequiredViewAsType(source, R.id.open_calendar, "field 'openCalendarButton'", TextView.class);
    target.messageDate = Utils.findRequiredViewAsType(source, R.id.message_date, "field 'messageDate'", TextView.class);
    target.messageStatus = Utils.findRequiredViewAsType(source, R.id.message_status, "field 'messageStatus'", ImageView.class);
  }

  @Override
  public final void unbind() {
    T target = this.target;
    // A null target means unbind() already ran, so a second call throws.
    if (target == null) {
      throw new IllegalStateException("Bindings already cleared.");
    }

    target.appointmentName = null;
    target.appointmentSize = null;
    target.openCalendarButton = null;
    target.messageDate = null;
    target.messageStatus = null;

    this.target = null;
  }
}
