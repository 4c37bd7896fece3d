package com.welbetia.providers;

import com.welbetia.calendar.Appointment;

/**
 * Group calendar events as GroupCalendarManager writes them to the device calendar.
 */
public final class GroupCalendarProvider {

    /**
     * An appointment together with the uri of its group.
     */
    public static final class GroupAppointment {
        public final String groupUri;
        public final Appointment appointment;

        public GroupAppointment(String groupUri, Appointment appointment) {
            this.groupUri = groupUri;
            this.appointment = appointment;
        }
    }
}
