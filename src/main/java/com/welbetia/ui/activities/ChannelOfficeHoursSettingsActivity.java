/*
 * Lets the user edit a channel's weekly chat hours and hands the result back when the user presses
 * back. The office-hours JSON from the starting intent is loaded into seven per-day entries, and
 * each entry gets one inflated row with an availability switch and start and end time pickers.
 * Listeners on those rows rewrite the matching entry in place. Each picker's limit is kept one
 * minute away from its partner's time. A global "always available" switch hides the whole day
 * list. The entries and the switch state are returned as intent extras.
 */
package com.welbetia.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.zennonix.app.AppLogger;
import com.zennonix.app.R;
import com.welbetia.bali.ui.main.base.BaliWatchedActivity;
import com.welbetia.ui.DateTimePickerView;
import com.welbetia.util.ChannelUtils;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChannelOfficeHoursSettingsActivity<ViewHolder> extends BaliWatchedActivity {

    private final String defaultStartTime = "09:00";
    private final String defaultEndTime = "17:00";
    /**
     * Every parsed time is given this year, so the start and end values compare only by time of
     * day.
     */
    private final int baseYear = Calendar.getInstance().get(Calendar.YEAR) - 2;
    private final DateFormatSymbols dateSymbols = new DateFormatSymbols();
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.US);
    private final View.OnClickListener tagClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Remembers which row and field was last clicked. The picker change listener reads
            // this to know which day and which field to update.
            selectedTag = (PickerTag) view.getTag();
        }
    };

    /**
     * Writes a picked time into the selected day's entry as "HH:mm" and tightens the partner
     * picker. For example, picking 09:00 as a start time sets the end picker's minimum to 09:01.
     * Any exception is logged and the change is dropped, including one raised when no tag has been
     * selected yet.
     */
    private final DateTimePickerView.OnDateTimeChangeListener pickerChangeListener = new DateTimePickerView.OnDateTimeChangeListener() {
        @Override
        public void onDateTimeChanged(Date dateTime) {
            try {
                int dayIndex = selectedTag.dayIndex;
                int field = selectedTag.kind;
                // The entry is copied through its JSON text and the copy is edited. The copy then
                // replaces the list element.
                JSONObject officeHours = new JSONObject(ChannelOfficeHoursSettingsActivity.this.officeHours.get(dayIndex).toString());
                String time = timeFormat.format(dateTime);
                DayRow row = dayRows.get(dayIndex);
                if (field == PickerKind.startField) {
                    officeHours.put("startTime", time);
                    ChannelOfficeHoursSettingsActivity.this.officeHours.set(dayIndex, officeHours);
                    // The end must stay at least one minute after the new start.
                    row.endPicker.setMinDateTime(plusOneMinute(dateTime));
                }
                else if (field == PickerKind.endField) {
                    officeHours.put("endTime", time);
                    ChannelOfficeHoursSettingsActivity.this.officeHours.set(dayIndex, officeHours);
                    // The start must stay at least one minute before the new end.
                    row.startPicker.setMaxDateTime(minusOneMinute(dateTime));
                }
            }
            catch (Exception e) {
                AppLogger.logError(e);
            }
        }
    };
    private SwitchCompat allAvailableSwitch;
    private ViewGroup dayHoursContainer;
    private PickerTag selectedTag;
    /**
     * Seven entries, where the list index is the day of the week, 0 to 6. The listeners and
     * onBackPressed all use this indexing.
     */
    private ArrayList<JSONObject> officeHours;
    /**
     * Handles a day's availability switch. It shows or hides that day's time pickers and stores
     * the new "available" flag in the day's entry.
     */
    private final CompoundButton.OnCheckedChangeListener availabilityListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean available) {
            try {
                selectedTag = (PickerTag) compoundButton.getTag();
                int dayIndex = selectedTag.dayIndex;
                View dayHours = dayRows.get(dayIndex).dayHours;
                JSONObject officeHours = new JSONObject(ChannelOfficeHoursSettingsActivity.this.officeHours.get(dayIndex).toString());
                dayHours.setVisibility(available ? View.VISIBLE : View.GONE);
                officeHours.put("available", available);
                ChannelOfficeHoursSettingsActivity.this.officeHours.set(dayIndex, officeHours);
            }
            catch (Exception e) {
                AppLogger.logError(e);
            }
        }
    };

    public ChannelOfficeHoursSettingsActivity() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_channel_office_hours_settings);

        // The intent may not carry these extras. In that case parsing fails below, the defaults
        // are loaded, and "always available" starts unchecked.
        String officeHours = getIntent().getStringExtra("officeHours");
        boolean alwaysAvailable = getIntent().getBooleanExtra("alwaysAvailable", false);

        // A parse failure is logged and the default hours are loaded.
        try {
            this.loadOfficeHours(new JSONArray(officeHours));
        }
        catch (Exception e) {
            AppLogger.logError(e);
            this.loadOfficeHours(new JSONArray());
        }

        this.allAvailableSwitch = (SwitchCompat) this.findViewById(R.id.allways_available);
        this.dayHoursContainer = (ViewGroup) this.findViewById(R.id.day_hours_view);

        this.buildDayRows();
        // The state is set before the listener is attached, so this initial setChecked triggers
        // nothing. The visibility is therefore applied explicitly on the next lines.
        this.allAvailableSwitch.setChecked(alwaysAvailable);
        this.allAvailableSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                setDayHoursVisible(b);
            }
        });

        setDayHoursVisible(alwaysAvailable);

        this.setToolbarTitle((Toolbar) this.findViewById(R.id.main_toolbar), getResources().getString(R.string.channel_settings_chat_hours));
    }

    /**
     * Returns the edited office hours to the caller
     */
    @Override
    public void onBackPressed() {
        // The seven entries are wrapped into one JSONArray and returned as a string extra,
        // together with the switch state, using result code 1.
        JSONArray officeHours = new JSONArray(this.officeHours);
        Intent nextScreenIntent = new Intent(this, ChannelSettingsActivity.class);
        nextScreenIntent.putExtra("officeHours", officeHours.toString());
        nextScreenIntent.putExtra("alwaysAvailable", allAvailableSwitch.isChecked());
        setResult(1, nextScreenIntent);

        super.onBackPressed();
    }

    @Override protected void onResume() { super.onResume(); }

    @Override protected void onPause() { super.onPause(); }

    /**
     * Click handler that takes the always-available switch itself. The view must be a SwitchCompat
     * or the cast throws. It has the same effect as the switch's change listener.
     */
    public void onAlwaysAvailableClicked(View alwaysAvailable) {
        SwitchCompat sw = (SwitchCompat) alwaysAvailable;
        boolean available = sw.isChecked();
        this.setDayHoursVisible(available);
    }

    /**
     * Show or hide the 7 days of the week and start and end times
     * @param alwaysAvailable Is office hours set to always available?
     */
    private void setDayHoursVisible(boolean alwaysAvailable) {
        // When the channel is always available, the per-day rows are hidden, not removed. Their
        // edited values are still returned.
        dayHoursContainer.setVisibility(alwaysAvailable ? View.GONE : View.VISIBLE);

    }

    /**
     * Load existing office hours, and populate missing days
     * @param existingOfficeHours Already established office hours
     */
    private void loadOfficeHours(JSONArray existingOfficeHours) {
        // First fills all seven days with 09:00 to 17:00, with days 0 and 6 unavailable. Then each
        // supplied entry replaces the default at its own "dayOfWeek" index. For duplicate days the
        // later entry wins. An entry that has no "dayOfWeek" is logged and skipped. An index
        // outside 0 to 6 makes set throw outside this catch, and onCreate then loads the defaults
        // instead.
        this.officeHours = new ArrayList<>();
        for (int day = 0; day < 7; day++) {
            try {
                // Preload default business hours (Sat and Sun are unavailable by default)
                JSONObject defaultHours = new JSONObject();
                defaultHours
                        .put("dayOfWeek", day)
                        .put("available", day != 6 && day != 0)
                        .put("startTime", this.defaultStartTime)
                        .put("endTime", this.defaultEndTime);

                this.officeHours.add(day, defaultHours);
            }
            catch (JSONException e) {
                AppLogger.logError(e);
            }
        }

        // Add already established business hours
        for (int i = 0; i < existingOfficeHours.length(); i++) {
            try {
                int index = existingOfficeHours.getJSONObject(i).getInt("dayOfWeek");
                this.officeHours.set(index, existingOfficeHours.getJSONObject(i));
            }
            catch (JSONException e) {
                AppLogger.logError(e);
            }
        }

        ChannelUtils.normalizeOfficeHours(this.officeHours);
    }

    /**
     * Convert a time String into a Date object
     * @param time Time String in the form "HH:MM"
     * @return Date object, with hour and minutes matching the requested time String
     */
    private Date parseTime(String time) {
        // Expects "H:M" digits separated by a colon. Anything else throws NumberFormatException or
        // ArrayIndexOutOfBoundsException. For example, "09:30" gives hour 9 and minute 30, with
        // seconds and milliseconds cleared.
        String[] arr = time.split(":");

        int hour = Integer.parseInt(arr[0]);
        int minute = Integer.parseInt(arr[1]);

        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        cal.set(Calendar.YEAR, this.baseYear);

        return cal.getTime();
    }

    private void buildDayRows() {
        // Builds one row per day, in day order, so dayRows and officeHours share indices. Each
        // view gets a PickerTag so the shared listeners can find its day and field.
        this.dayRows = new ArrayList<>();
        LayoutInflater inflater = LayoutInflater.from(this);
        for (int day = 0; day < 7; day++) {
            View itemView = inflater.inflate(R.layout.list_item_office_hours, this.dayHoursContainer, false);

            DayRow rowHolder = new DayRow();
            rowHolder.allowSwitch = (SwitchCompat) itemView.findViewById(R.id.allow_bbm_chats);
            rowHolder.dayHours = itemView.findViewById(R.id.day_hours);
            rowHolder.startPicker = (DateTimePickerView) itemView.findViewById(R.id.start_time);
            rowHolder.endPicker = (DateTimePickerView) itemView.findViewById(R.id.end_time);

            // Update UI controls to match the day of week
            SwitchCompat allowSwitch = rowHolder.allowSwitch;
            View dayHours = rowHolder.dayHours;
            DateTimePickerView startPicker = rowHolder.startPicker;
            DateTimePickerView endPicker = rowHolder.endPicker;

            startPicker.setMode(2);
            endPicker.setMode(2);

            allowSwitch.setOnClickListener(this.tagClickListener);
            startPicker.setOnDateTimePickerViewChangeListener(this.pickerChangeListener);
            endPicker.setOnDateTimePickerViewChangeListener(this.pickerChangeListener);

            allowSwitch.setTag(new PickerTag(day, PickerKind.availableField));
            startPicker.setTag(new PickerTag(day, PickerKind.startField));
            endPicker.setTag(new PickerTag(day, PickerKind.endField));

            JSONObject dayHoursJSON = this.officeHours.get(day);
            // getShortWeekdays is indexed from Calendar.SUNDAY = 1, so dayOfWeek 0 shows Sunday's
            // short name and 6 shows Saturday's.
            allowSwitch.setText(this.dateSymbols.getShortWeekdays()[dayHoursJSON.optInt("dayOfWeek", 0) + 1]);
            allowSwitch.setChecked(dayHoursJSON.optBoolean("available", false));
            dayHours.setVisibility(allowSwitch.isChecked() ? View.VISIBLE : View.GONE);
            startPicker.setDate(this.parseTime(dayHoursJSON.optString("startTime", this.defaultStartTime)));
            endPicker.setDate(this.parseTime(dayHoursJSON.optString("endTime", this.defaultEndTime)));

            // Prevent errors by ensuring that start/end times respect eachother's time slots
            startPicker.setMaxDateTime(minusOneMinute(endPicker.getDate()));
            endPicker.setMinDateTime(plusOneMinute(startPicker.getDate()));

            // Attach listeners on start/end pickers after value correction
            allowSwitch.setOnCheckedChangeListener(availabilityListener);
            startPicker.setOnDateTimePickerViewClickListener(this.tagClickListener);
            endPicker.setOnDateTimePickerViewClickListener(this.tagClickListener);

            // Inserting at index day keeps each row at the same position as its entry in
            // officeHours.
            this.dayRows.add(day, rowHolder);
            this.dayHoursContainer.addView(itemView);
        }
    }

    /**
     * Returns a copy one minute earlier, except at exactly 00:00 local time, which is returned
     * unchanged.
     */
    private static Date minusOneMinute(Date date) {
        long time = date.getTime();
        if (date.getHours() != 0 || date.getMinutes() != 0)
            time -= 1000 * 60;

        return new Date(time);
    }

    /**
     * Returns a copy one minute later. Date.getHours returns 0 to 23, so the hour test compares
     * against 24.
     */
    private static Date plusOneMinute(Date date) {
        long time = date.getTime();
        if (date.getHours() != 24 || date.getMinutes() != 0)
            time += 1000 * 60;

        return new Date(time);
    }

    /**
     * The views of one day row, looked up once in buildDayRows and reached by day index from the
     * listeners.
     */
    final class DayRow {
        SwitchCompat allowSwitch;
        View dayHours;
        DateTimePickerView startPicker;
        DateTimePickerView endPicker;
    }


    /**
     * Set as a view tag. It holds the day index, 0 to 6, and one of the PickerKind constants.
     */
    final class PickerTag {
        int dayIndex;
        int kind;

        PickerTag(int index, int kind) {
            this.dayIndex = index;
            this.kind = kind;
        }
    }

    /**
     * Field codes stored in PickerTag.kind. The change listener tells the start picker from the
     * end picker by these codes.
     */
    private static final class PickerKind {
        public static final int startField = 1;
        public static final int endField = 2;
        public static final int availableField = 3;
        private static final int[] valuesField = new int[] {
            startField,
            endField,
            availableField,
        };

        protected PickerKind() {
        }
    }

    /**
     * Filled by buildDayRows and indexed by day, the same way as officeHours.
     */
    private ArrayList<ChannelOfficeHoursSettingsActivity<ViewHolder>.DayRow> dayRows;
}
