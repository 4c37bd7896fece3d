package com.welbetia.ui.activities;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppLogger;
import com.zennonix.app.R;
import com.welbetia.bali.ui.main.base.GroupUriActivity;
import com.welbetia.bali.ui.toolbar.ButtonToolbar;
import com.welbetia.calendar.ContactStore;
import com.welbetia.calendar.SyncScheduler.SyncRequests;
import com.welbetia.ui.ActivityPlugin;
import com.welbetia.ui.MaxLengthWatcher;
import com.welbetia.ui.dialogs.InfoDialog;
import com.welbetia.util.PermissionUtils;
import com.welbetia.util.TimeFormatter2;
import com.welbetia.util.UiUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity for adding an event to a group calendar.
 */
public class GroupEventsAddActivity extends GroupUriActivity {

    /** An Android calendar instance set to the starting date and time of the event. */
    protected Calendar startCalendar;

    /** An Android calendar instance set to the ending date and time of the event. */
    protected Calendar endCalendar;

    /** Save start hour when all day switch is on */
    protected int savedStartHour;

    /** Save end hour when all day switch is on */
    protected int savedEndHour;

    /** TimePickerDialog listener for start time selection */
    protected TimePickerDialog.OnTimeSetListener startTimeListener;

    /** TimePickerDialog listener for end time selection */
    protected TimePickerDialog.OnTimeSetListener endTimeListener;

    /** DatePickerDialog listener for start date selection */
    protected DatePickerDialog.OnDateSetListener startDateListener;

    /** DatePickerDialog listener for end date selection */
    protected DatePickerDialog.OnDateSetListener endDateListener;

    protected Button startDateButton;
    protected Button startTimeButton;
    protected Button endDateButton;
    protected Button endTimeButton;

    /** True while the all-day switch is on **/
    protected boolean allDay;

    /** The subject field */
    protected EditText subjectField;

    /** The location field */
    protected EditText locationField;

    /** The notes field */
    protected EditText notesField;

    /** Indicates there is a time error */
    protected TextView invalidEndTimeNotice;

    /** The root layout of the screen **/
    protected LinearLayout rootLayout;

    /** The calendar data service. */
    protected ContactStore dataService;

    /** The button toolbar. */
    protected ButtonToolbar toolbar;

    /** Indicates whether the event is all day or not */
    protected SwitchCompat allDaySwitch;

    public GroupEventsAddActivity() {
        addLifecycleListener(new ActivityPlugin());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_events_add);

        startCalendar = Calendar.getInstance();
        endCalendar = Calendar.getInstance();

        dataService = Alaska.getBbidModel();
        rootLayout = (LinearLayout) findViewById(R.id.viewRoot);

        setUpToolbar();

        subjectField = (EditText) findViewById(R.id.subjectField);
        MaxLengthWatcher.attachTo(subjectField, 1024);
        subjectField.requestFocus();
        locationField = (EditText) findViewById(R.id.locationField);
        MaxLengthWatcher.attachTo(locationField, 1024);
        notesField = (EditText) findViewById(R.id.notesField);
        MaxLengthWatcher.attachTo(notesField, 8500);
        allDaySwitch = (SwitchCompat) findViewById(R.id.allday_switch);

        // The default end is derived from a second defaultStartTime() call rather than from
        // startCalendar. Both calls fall in the same hour except right at an hour boundary.
        startCalendar.setTime(defaultStartTime());
        // Setting the zone after setTime keeps the same instant and only changes how the fields
        // are read. The later HOUR_OF_DAY and MINUTE edits therefore act in the device zone.
        startCalendar.setTimeZone(TimeZone.getDefault());
        endCalendar.setTime(computeEndTime(defaultStartTime()));
        endCalendar.setTimeZone(TimeZone.getDefault());

        // DatePickerDialog listener for start date selection
        startDateListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // Moving the start date shifts the end by the same number of milliseconds, so the
                // event keeps its length. For example, moving the start from the 3rd to the 5th
                // moves the end from the 3rd to the 5th too. set(year, month, day) keeps the hour
                // and minute already in startCalendar.
                long startTimeDiff = startCalendar.getTimeInMillis();
                startCalendar.set(year, monthOfYear, dayOfMonth);
                startTimeDiff = startCalendar.getTimeInMillis() - startTimeDiff;
                long endCalendarEndTimeDiff = endCalendar.getTimeInMillis() + startTimeDiff;
                endCalendar.setTimeInMillis(endCalendarEndTimeDiff);

                // The end date label is refreshed here as well because the shift above may have
                // moved the end onto another day.
                endDateButton.setText(TimeFormatter2.format(getApplicationContext(), endCalendar.getTimeInMillis(), 65540));
                startDateButton.setText(TimeFormatter2.format(getApplicationContext(), startCalendar.getTimeInMillis(), 65540));
                validateTime();
            }
        };

        // TimePickerDialog listener for start time selection
        startTimeListener = new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                // The same shift applies to the time. Changing the start from 10:00 to 11:30 is a
                // +90 min delta, so an 11:00 end becomes 12:30, which may cross midnight onto the
                // next day.
                long startTimeDiff = startCalendar.getTimeInMillis();
                startCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                startCalendar.set(Calendar.MINUTE, minute);
                startTimeDiff = startCalendar.getTimeInMillis() - startTimeDiff;
                long endCalendarEndTimeDiff = endCalendar.getTimeInMillis() + startTimeDiff;
                endCalendar.setTimeInMillis(endCalendarEndTimeDiff);

                endTimeButton.setText(TimeFormatter2.format(getApplicationContext(), endCalendar.getTimeInMillis(), 1));
                startTimeButton.setText(TimeFormatter2.format(getApplicationContext(), startCalendar.getTimeInMillis(), 1));
                validateTime();
            }
        };

        // DatePickerDialog listener for end date selection
        endDateListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // Editing the end never moves the start. An end set before the start is only
                // flagged by validateTime(), which disables saving.
                endCalendar.set(Calendar.YEAR, year);
                endCalendar.set(Calendar.MONTH, monthOfYear);
                endCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                endDateButton.setText(TimeFormatter2.format(getApplicationContext(), endCalendar.getTimeInMillis(), 65540));
                validateTime();
            }
        };

        // TimePickerDialog listener for end time selection
        endTimeListener = new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                endCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                endCalendar.set(Calendar.MINUTE, minute);

                endTimeButton.setText(TimeFormatter2.format(getApplicationContext(), endCalendar.getTimeInMillis(), 1));
                validateTime();
            }
        };

        // The listeners above read these buttons only when a dialog reports a value, so it is
        // enough that the buttons are assigned before any click can happen.
        startDateButton = (Button) findViewById(R.id.startDatePicker);
        startDateButton.setText(TimeFormatter2.format(getApplicationContext(), defaultStartTime().getTime(), 65540));
        startDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                DatePickerDialog startDateDialog = new DatePickerDialog(GroupEventsAddActivity.this, startDateListener,
                        startCalendar.get(Calendar.YEAR), startCalendar.get(Calendar.MONTH), startCalendar.get(Calendar.DAY_OF_MONTH));

                startDateDialog.show();
            }
        });
        startTimeButton = (Button) findViewById(R.id.startTimePicker);
        startTimeButton.setText(TimeFormatter2.format(getApplicationContext(), defaultStartTime().getTime(), 1));
        startTimeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                TimePickerDialog startTimePickerDialog = new TimePickerDialog(GroupEventsAddActivity.this, startTimeListener, startCalendar.get(Calendar.HOUR_OF_DAY),
                        startCalendar.get(Calendar.MINUTE), DateFormat.is24HourFormat(GroupEventsAddActivity.this));
                startTimePickerDialog.show();
            }
        });
        endDateButton = (Button) findViewById(R.id.endDatePicker);
        endDateButton.setText(TimeFormatter2.format(getApplicationContext(), computeEndTime(defaultStartTime()).getTime(), 65540));
        endDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                DatePickerDialog endDateDialog = new DatePickerDialog(GroupEventsAddActivity.this, endDateListener, endCalendar.get(Calendar.YEAR),
                        endCalendar.get(Calendar.MONTH), endCalendar.get(Calendar.DAY_OF_MONTH));
                endDateDialog.show();
            }
        });
        endTimeButton = (Button) findViewById(R.id.endTimePicker);
        endTimeButton.setText(TimeFormatter2.format(getApplicationContext(), computeEndTime(defaultStartTime()).getTime(), 1));
        endTimeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                TimePickerDialog endTimePickerDialog = new TimePickerDialog(GroupEventsAddActivity.this, endTimeListener, endCalendar.get(Calendar.HOUR_OF_DAY),
                        endCalendar.get(Calendar.MINUTE), DateFormat.is24HourFormat(GroupEventsAddActivity.this));
                endTimePickerDialog.show();
            }
        });

        invalidEndTimeNotice = (TextView) findViewById(R.id.invalid_end_time_notice);

        rootLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AppLogger.logGestureEvent("mLayoutRoot Clicked", GroupEventsAddActivity.class);
                UiUtils.hideKeyboard(GroupEventsAddActivity.this);
            }
        });

        allDaySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                UiUtils.hideKeyboard(GroupEventsAddActivity.this);
                if (isChecked) {
                    // Hide the start time picker and end time picker if the all-day button is checked.
                    startTimeButton.setVisibility(View.INVISIBLE);
                    endTimeButton.setVisibility(View.INVISIBLE);
                    // Only the hours are saved. On switching back, the hours are restored but the
                    // minutes stay at the 0 set here, so 10:30 returns as 10:00.
                    savedStartHour = startCalendar.get(Calendar.HOUR_OF_DAY);
                    savedEndHour = endCalendar.get(Calendar.HOUR_OF_DAY);
                    // Both ends are set to midnight of their dates. Saving then adds one day to
                    // the end, so a single-day event is sent as midnight to the next midnight.
                    startCalendar.set(Calendar.HOUR_OF_DAY, 0);
                    startCalendar.set(Calendar.MINUTE, 0);
                    endCalendar.set(Calendar.HOUR_OF_DAY, 0);
                    endCalendar.set(Calendar.MINUTE, 0);
                    allDay = true;
                    validateTime();
                } else {
                    // Show the start time picker and end time picker again if the all-day button is unchecked.
                    startTimeButton.setVisibility(View.VISIBLE);
                    endTimeButton.setVisibility(View.VISIBLE);
                    // The time labels are rewritten because the minutes are now 0 and may differ
                    // from what the buttons showed before all-day was turned on.
                    startCalendar.set(Calendar.HOUR_OF_DAY, savedStartHour);
                    endCalendar.set(Calendar.HOUR_OF_DAY, savedEndHour);
                    startTimeButton.setText(TimeFormatter2.format(getApplicationContext(), startCalendar.getTimeInMillis(), 1));
                    endTimeButton.setText(TimeFormatter2.format(getApplicationContext(), endCalendar.getTimeInMillis(), 1));
                    allDay = false;
                    validateTime();
                }
            }
        });

        // Check calendar permission
        if (!PermissionUtils.hasCalendarPermission(this, true)) {
            AppLogger.logDebug("GroupEventsAddActivity: Calendar permission denied");
        } else {
            AppLogger.logDebug("GroupEventsAddActivity: Calendar permission granted");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        AppLogger.logDebug("GroupEventsAddActivity.onRequestPermissionsResult: requestCode=" + requestCode + " " + PermissionUtils.describe(permissions, grantResults));
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Empty arrays mean the request was cancelled, so nothing is refreshed.
        if ((permissions.length == 0) && (grantResults.length == 0)) {
            // cancellation; do not update
            AppLogger.logWarning("empty permissions and/or grantResults");
        } else {
            switch (requestCode) {
                // Both request codes are handled alike. The service state is refreshed only when
                // every requested permission was granted.
                case 17: // fall-through
                case 18: {
                    if (PermissionUtils.allGranted(grantResults)) {
                        Alaska.getInstance().refreshKeepAlive();
                    }
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        confirmDiscardAndExit();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    protected void setUpToolbar() {
        toolbar = (ButtonToolbar) findViewById(R.id.button_toolbar);
        toolbar.setTitle(getResources().getString(R.string.group_events_edit));
        toolbar.setPositiveButtonLabel(getResources().getString(R.string.save));
        // Saving starts enabled. validateTime() is not run in onCreate and first changes this
        // state after a picker or switch change.
        toolbar.setPositiveButtonEnabled(true);
        toolbar.setNegativeButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLogger.logGestureEvent("headerActionBar Negative Button Clicked", GroupEventsAddActivity.class);
                confirmDiscardAndExit();
            }
        });
        toolbar.setPositiveButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLogger.logGestureEvent("headerActionBar Positive Button Clicked", GroupEventsAddActivity.class);
                JSONObject postData = new JSONObject();
                List<JSONObject> entries = new LinkedList<>();
                Date start = startCalendar.getTime();
                Date end = endCalendar.getTime();

                // The subject check runs first, so an empty subject is reported even when the
                // times are also invalid.
                if (UiUtils.isEmpty(subjectField)) {
                    showInfoDialog(R.string.group_event_no_subject_error_title, R.string.group_event_no_subject_error_info);
                } else {
                    // Equal start and end pass this check. With all-day on, that is the normal
                    // single-day case.
                    if (end.before(start)) {
                        showInfoDialog(R.string.group_events_invalid_time, R.string.group_events_time_notice);
                    } else {
                        try {
                            if (allDaySwitch.isChecked()) {
                                // An all-day event ends one day after the selected end date
                                end = new Date(end.getTime() + DateUtils.DAY_IN_MILLIS);
                                start = new Date(start.getTime());
                            }
                            // Times are sent as whole seconds since the epoch, for example
                            // 1,700,000,000,000 ms becomes 1,700,000,000.
                            postData = postData.put("allDayEvent", allDaySwitch.isChecked()).put("subject", subjectField.getText().toString().trim())
                                    .put("location", locationField.getText().toString().trim()).put("notes", notesField.getText().toString().trim())
                                    .put("start", start.getTime() / DateUtils.SECOND_IN_MILLIS).put("end", end.getTime() / DateUtils.SECOND_IN_MILLIS);
                            entries.add(postData);
                        } catch (JSONException e) {
                            // If a put throws, entries stays empty; the request below is still
                            // submitted and the screen is closed.
                            AppLogger.logInfo(e);
                        }
                        // The activity finishes right after submitting, without waiting for the
                        // result.
                        dataService.send(new SyncRequests.AddElements(entries, "groupCalendarAppointment").withGroupUri(groupUri));
                        finish();
                    }
                }
            }
        });

        setButtonToolbar(toolbar);
    }

    /**
     * Returns the default start time of an appointment: the next full hour, moved to 9 AM when that falls outside 9 AM to 5 PM.
     *
     * @return Date A Date object containing the default start time.
     */
    private static Date defaultStartTime() {
        // The result is the start of the hour after the current one: 10:40 gives 11:00, 16:10
        // gives 17:00 and then moves to 9:00 the next day, and 7:30 gives 8:00 and then 9:00 the
        // same day.
        Calendar calendarBegin = Calendar.getInstance();

        // Start an hour from now.
        calendarBegin.add(Calendar.HOUR_OF_DAY, 1);
        calendarBegin.set(Calendar.MINUTE, 0);
        calendarBegin.set(Calendar.SECOND, 0);
        calendarBegin.set(Calendar.MILLISECOND, 0);

        // At 23:xx the added hour rolls over to 0:00 the next day, so the branch below yields 9:00
        // on that next day, not the day after.
        if (calendarBegin.get(Calendar.HOUR_OF_DAY) >= 17) {
            // Too late in the day; set it to 9 AM the next day.
            calendarBegin.set(Calendar.HOUR_OF_DAY, 9);
            calendarBegin.add(Calendar.DAY_OF_MONTH, 1);
        } else if (calendarBegin.get(Calendar.HOUR_OF_DAY) < 9) {
            // Too early; set it to 9 AM the same day.
            calendarBegin.set(Calendar.HOUR_OF_DAY, 9);
        }

        return calendarBegin.getTime();
    }

    /**
     * Returns the default end time (1 hour after the start time) of an appointment.
     *
     * @param fromDate The starting date-time of the appointment.
     * @return Date A Date object containing the default end time.
     */
    private static Date computeEndTime(Date fromDate) {
        // Seconds and milliseconds are cleared again, so an input such as 11:00:00.000 gives
        // exactly 12:00:00.000.
        Calendar calendarEnd = Calendar.getInstance();
        calendarEnd.setTime(fromDate);

        // Set the end date for an hour later than the beginning date.
        calendarEnd.add(Calendar.HOUR, 1);
        calendarEnd.set(Calendar.SECOND, 0);
        calendarEnd.set(Calendar.MILLISECOND, 0);

        return calendarEnd.getTime();
    }

    /**
     * Validates the start date and end date for an event.
     */
    private void validateTime() {
        // The end-before-start message wins over the end-in-the-past message when both apply.
        boolean validTimes = true;

        Date today = new Date(System.currentTimeMillis());
        if (allDay) {
            // For an all-day event, the time is invalid if the end lies a full day or more in the past
            // or before the start
            validTimes = today.getTime() - endCalendar.getTimeInMillis() >= DateUtils.DAY_IN_MILLIS ? false : endCalendar.before(startCalendar) ? false : true;
        } else {
            // A timed event is invalid as soon as its end is before the current instant.
            validTimes = endCalendar.getTime().before(today) ? false : endCalendar.before(startCalendar) ? false : true;
        }
        if (toolbar != null) {
            toolbar.setPositiveButtonEnabled(validTimes);
        }
        if (invalidEndTimeNotice != null) {
            invalidEndTimeNotice.setVisibility(validTimes ? View.GONE : View.VISIBLE);
            if (!validTimes) {
                if (endCalendar.before(startCalendar)) {
                    invalidEndTimeNotice.setText(R.string.group_events_time_notice);
                } else if (endCalendar.getTime().before(today)) {
                    invalidEndTimeNotice.setText(R.string.group_events_end_time_notice);
                }
            }
        }
    }

    /**
     * Requests that the user confirm that they want to discard changes before exiting, if changes have been made; otherwise, exits immediately.
     *
     * @return true if the user was prompted for confirmation; false if the activity exited immediately.
     */
    protected final boolean confirmDiscardAndExit() {
        // Values are compared at whole-second resolution against defaults computed now. After the
        // clock passes into the next hour, an untouched form no longer matches and the dialog is
        // shown.
        boolean showDialog = !subjectField.getText().toString().trim().isEmpty() || !locationField.getText().toString().trim().isEmpty()
                || !notesField.getText().toString().trim().isEmpty() || allDaySwitch.isChecked()
                || startCalendar.getTimeInMillis() / 1000 != (defaultStartTime().getTime()) / 1000
                || endCalendar.getTimeInMillis() / 1000 != (computeEndTime(defaultStartTime()).getTime()) / 1000;

        if (showDialog) {
            InfoDialog infoDialog = InfoDialog.newInstance(true);
            InfoDialog configuredDialog = infoDialog.setTitleRes(R.string.group_event_discard_dialog_title).setFirstInfoTextRes(R.string.group_event_discard_dialog_message)
                    .setNegativeTextRes(R.string.group_event_discard_dialog_discard_button).setPositiveTextRes(R.string.group_event_discard_dialog_edit_button);
            // Here the negative button discards and closes the screen, while the positive button
            // only dismisses the dialog and keeps editing.
            configuredDialog.negativeListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int id) {
                    AppLogger.logGestureEvent("Discard confirmation dialog negative Button Clicked", GroupEventsAddActivity.class);
                    dialogInterface.dismiss();
                    finish();
                }
            };
            configuredDialog.positiveListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    AppLogger.logGestureEvent("Discard confirmation dialog positive Button Clicked", GroupEventsAddActivity.class);
                    dialog.dismiss();
                }
            };
            infoDialog.showDialog(GroupEventsAddActivity.this);
        } else {
            finish();
        }
        return showDialog;
    }

    /**
     * Shows an information dialog with an OK button and message and title given by the corresponding string resources.
     *
     * @param titleId Resource ID of the dialog title
     * @param infoId Resource ID of the dialog message
     */
    protected final void showInfoDialog(final int titleId, final int infoId) {
        InfoDialog infoDialog = InfoDialog.newInstance(false);
        InfoDialog configuredDialog = infoDialog.setTitleRes(titleId).setFirstInfoTextRes(infoId);
        // The dialog cannot be cancelled, and its only button is the negative one labelled OK.
        configuredDialog.cancelable = false;
        configuredDialog.setNegativeTextRes(R.string.ok);
        infoDialog.showDialog(GroupEventsAddActivity.this);
    }
}
