/*
 * Shows an existing group calendar event in the inherited add-event form so it can be edited and
 * saved. The event URI comes from the launching intent. onCreate rejects a missing URI and asks
 * for a details sync, and dataLoader fills the form from the stored event each time the screen
 * resumes. The toolbar save button validates the form and sends an edit request. Back and the
 * toolbar cancel button both run discardCheck, which finishes at once when nothing differs from
 * the stored event and otherwise asks whether to discard. All-day dates are shifted by
 * convertToUtc on load, and the save handler adds one day back to the end.
 */
package com.welbetia.ui.activities;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.zennonix.app.AppLogger;
import com.zennonix.app.R;
import com.welbetia.async.BackgroundTask;
import com.welbetia.async.TaskRunner;
import com.welbetia.calendar.CalendarEvent;
import com.welbetia.calendar.ContactStore;
import com.welbetia.calendar.SyncScheduler;
import com.welbetia.ui.dialogs.InfoDialog;
import com.welbetia.util.TimeFormatter2;
import com.welbetia.util.TriState;
import com.welbetia.util.UiUtils;

import java.text.DateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Displays details for an event, extended with editing and save capabilities.
 *
 */
public class GroupEventDetailsActivity extends GroupEventsAddActivity {

    /**
     * The event URI to display
     */
    private String eventUri;

    /**
     * Started in onResume and stopped in onPause, so the form is refilled from the stored event
     * whenever the screen returns to the foreground. When the event is not found yet, the fields
     * are left as they are.
     */
    private final BackgroundTask dataLoader = new BackgroundTask((byte) 0) {
        @Override
        protected void run() {
            CalendarEvent event = dataService.getEvent(eventUri, groupUri);
            if (event != null) {
                subjectField.setText(event.subject);
                locationField.setText(event.location);
                // The notes field is filled with the name of the group looked up by the event's
                // owner URI and groupUri, and discardCheck compares against the same lookup.
                notesField.setText(dataService.getGroup(event.ownerUri, groupUri).name);
                allDaySwitch.setChecked(event.allDay);
                // The L suffix keeps the seconds-to-milliseconds product in long arithmetic.
                Date start = new Date(event.startSeconds * 1000L);
                Date end = new Date(event.endSeconds * 1000L);

                // All-day start and end get the same shift as in discardCheck so the two stay
                // comparable; the end loses one day, which the save handler adds back.
                if (event.allDay) {
                    convertToUtc(start, true);
                    convertToUtc(end, false);
                }

                startCalendar.setTime(start);
                endCalendar.setTime(end);

                // The date and time buttons use different TimeFormatter2 flag values, both applied
                // to the calendars just set.
                startDateButton.setText(TimeFormatter2.format(getApplicationContext(), startCalendar.getTimeInMillis(), 65540));
                startTimeButton.setText(TimeFormatter2.format(getApplicationContext(), startCalendar
                        .getTimeInMillis(), 1));
                endDateButton.setText(TimeFormatter2.format(getApplicationContext(), endCalendar.getTimeInMillis(), 65540));
                endTimeButton.setText(TimeFormatter2.format(getApplicationContext(), endCalendar.getTimeInMillis(), 1));
            }
        }
    };

    private final TaskRunner discardCheck = new TaskRunner() {
        @Override
        protected boolean runUntilTrue() {
            // Stays true unless the event's date status is MAYBE, in which case no dialog is shown
            // and the activity is not finished.
            boolean handled = true;
            boolean dataChanged = false;
            CalendarEvent event = dataService.getEvent(eventUri, groupUri);
            DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(GroupEventDetailsActivity.this);

            // check for status = maybe, cancel detected change check
            if (event.dateStatus == TriState.MAYBE) {
                handled = false;
            } else {
                Date start = new Date(event.startSeconds * 1000L);
                Date end = new Date(event.endSeconds * 1000L);

                if (event.allDay) {
                    // All-day dates get the same offset adjustment as when the event was loaded
                    convertToUtc(end, false);
                    convertToUtc(start, true);
                }

                // The else-if chain stops at the first difference found. Text fields are trimmed
                // first, so added leading or trailing spaces alone do not count as a change.
                if (!subjectField.getText().toString().trim().equals(event.subject)) {
                    dataChanged = true;
                } else if (!locationField.getText().toString().trim().equals(event.location)) {
                    dataChanged = true;
                } else if (!notesField.getText().toString().trim().equals(dataService.getGroup(event.ownerUri, groupUri).name)) {
                    dataChanged = true;
                } else if (allDaySwitch.isChecked() != event.allDay) {
                    dataChanged = true;
                } else if (event.allDay && !(dateFormat.format(startCalendar.getTime())).equals(dateFormat.format(start))) {
                    dataChanged = true;
                } else if (event.allDay && !(dateFormat.format(endCalendar.getTime())).equals(dateFormat.format(end))) {
                    dataChanged = true;
                } else if (!event.allDay && !startCalendar.getTime().equals(start)) {
                    dataChanged = true;
                } else if (!event.allDay && !endCalendar.getTime().equals(end)) {
                    dataChanged = true;
                }

                if (dataChanged) {
                    // Show a dialog
                    // User hits discard:discard user input and go to groupEvent screen
                    // User hits edit listener: no-op, dismiss dialog
                    InfoDialog dialog = InfoDialog.newInstance(true);
                    InfoDialog configuredDialog = dialog.setTitleRes(R.string.group_event_discard_dialog_title)
                            .setFirstInfoTextRes(R.string.group_event_discard_dialog_message)
                            .setNegativeTextRes(R.string.group_event_discard_dialog_discard_button)
                            .setPositiveTextRes(R.string.group_event_discard_dialog_edit_button);
                    // The negative button is the discard choice: it dismisses the dialog and
                    // finishes without saving.
                    configuredDialog.negativeListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            AppLogger.logGestureEvent("Discard Changes dialog negative Button Clicked", GroupEventDetailsActivity.class);
                            dialog.dismiss();
                            GroupEventDetailsActivity.this.finish();
                        }
                    };
                    // The positive button is the edit choice: it only dismisses the dialog,
                    // keeping the user's input on screen.
                    configuredDialog.positiveListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            AppLogger.logGestureEvent("Discard Changes dialog positive Button Clicked", GroupEventDetailsActivity.class);
                            dialog.dismiss();
                        }
                    };
                    dialog.showDialog(GroupEventDetailsActivity.this);
                } else {
                    GroupEventDetailsActivity.this.finish();
                }

            }

            return handled;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Read before super.onCreate so the check below can stop creation when the extra is absent
        // or empty.
        eventUri = getIntent().getStringExtra("eventUri");

        // super.onCreate and the details sync request run only when UiUtils.checkFailed returns
        // false.
        if (!UiUtils.checkFailed(this, eventUri != null && !eventUri.isEmpty(), "No Event ID specified in Intent")) {
            super.onCreate(savedInstanceState);
            // Requests fresh details for this event; dataLoader reads them from dataService when
            // it runs.
            dataService.send(new SyncScheduler.SyncRequests.EventDetails(eventUri, groupUri));
        }
    }

    @Override
    protected final void setUpToolbar() {
        super.setUpToolbar();

        toolbar.setNegativeButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLogger.logGestureEvent("headerActionBar Negative Button Clicked", GroupEventDetailsActivity.class);
                discardCheck.start();
            }
        });

        toolbar.setPositiveButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLogger.logGestureEvent("headerActionBar Positive Button Clicked", GroupEventDetailsActivity.class);

                // Nothing is saved when the stored event is missing.
                CalendarEvent event = dataService.getEvent(eventUri, groupUri);
                if (event != null) {
                    String subject = subjectField.getText().toString().trim();
                    String location = locationField.getText().toString().trim();
                    String notes = notesField.getText().toString().trim();
                    boolean allDay = allDaySwitch.isChecked();
                    Date start = startCalendar.getTime();
                    Date end = endCalendar.getTime();


                    JSONObject editedEvent = new JSONObject();
                    List<JSONObject> eventArray = new LinkedList<>();
                    // The subject is checked after trimming, so a blank one shows an error and the
                    // screen stays open. An end equal to the start passes the time check.
                    if (TextUtils.isEmpty(subject)) {
                        showInfoDialog(R.string.group_event_no_subject_error_title, R.string.group_event_no_subject_error_info);
                    } else if (end.before(start)) {
                        showInfoDialog(R.string.group_events_invalid_time, R.string.group_events_time_notice);
                    } else {
                        try {
                            // All-day events are sent with the end moved one day later
                            Date serviceEndDate = (allDaySwitch.isChecked()) ? new Date(end.getTime() + 24 * 60 * 60 * 1000) : end;
                            editedEvent.put("uri", eventUri);
                            editedEvent.put("subject", subject);
                            editedEvent.put("location", location);
                            editedEvent.put("notes", notes);
                            editedEvent.put("allDayEvent", allDay);
                            // Times are sent in whole seconds; integer division drops the
                            // milliseconds.
                            editedEvent.put("start", (start.getTime() / 1000));
                            editedEvent.put("end", (serviceEndDate.getTime() / 1000));
                            eventArray.add(editedEvent);
                            // The edit goes out as a one-element list of appointment objects for
                            // this group.
                            dataService.send(ContactStore.GroupRequestBuilder.create(eventArray, "groupCalendarAppointment").withGroupUri(groupUri));
                        } catch (JSONException ex) {
                            AppLogger.logInfo(ex);
                        }

                        // Runs after the send and also after a JSONException, which is only
                        // logged.
                        finish();
                    }
                }

            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        dataLoader.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        dataLoader.stop();
    }

    @Override
    public void onBackPressed() {
        // Replaces the default back behaviour, so leaving requires either no changes or the
        // discard choice.
        discardCheck.start();
    }

    /**
     * Moves a date by the difference between GMT and the device's default zone, using the offsets
     * in effect at the current moment rather than at the date itself. Example: in a zone at UTC+2
     * the offset is 0 - 7200000, so a start moves two hours earlier, and an end moves back a
     * further 24 hours.
     */
    private static void convertToUtc(Date date, boolean isStartDate) {

        long timeOffset = TimeZone.getDefault().getOffset(System.currentTimeMillis());
        long utcOffset = TimeZone.getTimeZone("GMT").getOffset(System.currentTimeMillis());
        long offsetInMillis = utcOffset - timeOffset;

        if (isStartDate) {
            date.setTime(date.getTime() + offsetInMillis);
        } else {
            date.setTime(date.getTime() + offsetInMillis - 24 * 60 * 60 * 1000);
        }
    }

}
