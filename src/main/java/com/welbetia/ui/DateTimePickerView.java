/*
 * Shows the value as text and, on a tap, runs the caller's click listener and then the platform
 * pickers. MODE_TIME opens only the time dialog, MODE_DATE only the date dialog, and
 * MODE_DATE_TIME the date dialog followed by the time dialog, both working on one Calendar. Each
 * picked value goes through clamp, is shown, and is then reported to the change listener.
 */
package com.welbetia.ui;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Date;

/**
 * Shows a date, a time of day, or both, and lets the user change it with the platform's pickers
 * (a tap opens them); the value stays between a minimum and a maximum when they are set.
 */
public class DateTimePickerView extends TextView {

    /** Hears the value the user picked. */
    public interface OnDateTimeChangeListener {
        void onDateTimeChanged(Date dateTime);
    }

    public static final int MODE_DATE = 1;
    public static final int MODE_TIME = 2;
    public static final int MODE_DATE_TIME = 3;

    /**
     * show() treats any value other than MODE_TIME or MODE_DATE like MODE_DATE_TIME.
     */
    private int mode = MODE_DATE_TIME;
    private Date date = new Date();
    private Date minDateTime;
    private Date maxDateTime;
    private OnDateTimeChangeListener changeListener;
    private View.OnClickListener clickListener;

    public DateTimePickerView(Context context) {
        this(context, null);
    }

    public DateTimePickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // This goes to the super call because the tap must always open the pickers. Calling
        // setOnClickListener on this view would replace this listener, so outside code hooks in
        // through setOnDateTimePickerViewClickListener.
        super.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (clickListener != null) {
                    clickListener.onClick(view);
                }
                pick();
            }
        });
        // Fills the text at once, so the view shows the current time before any setDate.
        show();
    }

    /** MODE_DATE, MODE_TIME or MODE_DATE_TIME. */
    public void setMode(int mode) {
        this.mode = mode;
        show();
    }

    public void setDate(Date date) {
        // A null date keeps the current value, because clamp returns the field.
        this.date = clamp(date);
        show();
    }

    public Date getDate() {
        return date;
    }

    public void setMinDateTime(Date minDateTime) {
        // The bound is not applied to the value already held; it takes effect at the next setDate
        // or pick.
        this.minDateTime = minDateTime;
    }

    public void setMaxDateTime(Date maxDateTime) {
        this.maxDateTime = maxDateTime;
    }

    public void setOnDateTimePickerViewChangeListener(OnDateTimeChangeListener listener) {
        this.changeListener = listener;
    }

    /** Hears a tap before the pickers open. */
    public void setOnDateTimePickerViewClickListener(View.OnClickListener listener) {
        this.clickListener = listener;
    }

    private void pick() {
        final Calendar calendar = Calendar.getInstance();
        // The same Calendar is handed on to pickTime, so the time dialog edits the day just
        // picked.
        calendar.setTime(date);
        if (mode == MODE_TIME) {
            pickTime(calendar);
            return;
        }
        new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // Only year, month (zero-based) and day change here; hour, minute and seconds stay
                // from the old value until the time dialog sets them.
                calendar.set(year, month, dayOfMonth);
                if (mode == MODE_DATE_TIME) {
                    pickTime(calendar);
                } else {
                    changed(calendar.getTime());
                }
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    private void pickTime(final Calendar calendar) {
        new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                // Seconds and milliseconds are left as they were in the old value.
                calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                calendar.set(Calendar.MINUTE, minute);
                changed(calendar.getTime());
            }
        }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), DateFormat.is24HourFormat(getContext())).show();
    }

    private void changed(Date picked) {
        date = clamp(picked);
        show();
        if (changeListener != null) {
            changeListener.onDateTimeChanged(date);
        }
    }

    /**
     * Example: with a minimum of 10:00, a pick of 09:30 returns the minimum Date object itself. A
     * value equal to a bound passes unchanged, because before and after are strict.
     */
    private Date clamp(Date value) {
        if (value == null) {
            return date;
        }
        if (minDateTime != null && value.before(minDateTime)) {
            return minDateTime;
        }
        if (maxDateTime != null && value.after(maxDateTime)) {
            return maxDateTime;
        }
        return value;
    }

    private void show() {
        Context context = getContext();
        String text;
        if (mode == MODE_TIME) {
            text = DateFormat.getTimeFormat(context).format(date);
        } else if (mode == MODE_DATE) {
            text = DateFormat.getDateFormat(context).format(date);
        } else {
            // Uses the device's short date and time formats, joined by a space.
            text = DateFormat.getDateFormat(context).format(date) + " " + DateFormat.getTimeFormat(context).format(date);
        }
        setText(text);
    }
}
