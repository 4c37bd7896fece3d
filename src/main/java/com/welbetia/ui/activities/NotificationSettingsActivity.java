/*
 * Builds the notification settings screen, either for high-priority notifications or for all
 * notifications, depending on a boolean intent extra. The choice is read once in onCreate and
 * captured by every listener, so each setting reads and writes the matching pair of values. The
 * master switch, vibrate and heads-up switches, and LED colour dialog write to
 * Alaska.getPreferences() directly. The tone row hands its work to SoundPickerClickListener, which
 * reads the soundUris map built here by buildSoundList and calls back into findSelectedSoundIndex.
 * buildSoundList must run before the tone row is set up or the dialog opens, because both index
 * into soundUris.
 */
package com.welbetia.ui.activities;

import android.content.DialogInterface;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppLogger;
import com.zennonix.app.AppSettings;
import com.zennonix.app.R;
import com.welbetia.bali.ui.main.base.BaseActivity;
import com.welbetia.ui.views.SettingCompoundButton;
import com.welbetia.ui.views.SettingView;

import java.util.LinkedHashMap;
import java.util.Set;

/**
 * Notification settings activity
 */
public final class NotificationSettingsActivity extends BaseActivity {

    /**
     * Maps the display label of each tone to its URI, in insertion order. The sounds array and
     * every selected index rely on keys and values keeping the same order. SoundDialogListener
     * reads this map to turn a chosen label back into a URI.
     */
    LinkedHashMap<String, String> soundUris;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_notification_settings);

        // The intent tells us whether we're dealing with priority settings or global settings
        boolean highPriority = getIntent().getBooleanExtra("com.welbetia.ui.activities.EXTRA_HIGH_PRIORITY_SETTINGS",
                false);
        Toolbar toolbar = (Toolbar) findViewById(R.id.main_toolbar);
        int titleResId = highPriority ?
                R.string.settings_activity_priority_notification_label :
                R.string.settings_activity_notification_label;
        setToolbarTitle(toolbar, getResources().getString(titleResId));

        TextView description = (TextView) findViewById(R.id.notifications_description);
        if (description != null) {
            description.setVisibility(highPriority ? View.VISIBLE : View.GONE);
        }

        // Switch to turn notifications on/off
        SettingCompoundButton switchBtn = (SettingCompoundButton) findViewById(R.id.switch_notifications);
        // The flag picks one of two parallel sets of settings. Every read below, and every
        // preference key the listeners write, follows the same choice.
        boolean enabled = highPriority ? Alaska.getSettings().isPriorityNotificationsEnabled() :
                Alaska.getSettings().areNotificationsEnabled();

        // Container (containing everything but the toggle)
        final View container = findViewById(R.id.notification_settings_container);
        if (container != null) {
            // Everything except the master switch is hidden while notifications are off. The
            // switch listener toggles this again.
            container.setVisibility(enabled ? View.VISIBLE : View.GONE);
        }

        if (switchBtn != null) {
            // The check state is set before the listener is attached, so the starting value
            // neither logs a gesture nor writes a preference.
            switchBtn.setChecked(enabled);
            switchBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    AppLogger.logGestureEvent("notifications enabled onCheckedChanged",
                            SettingsCategoriesActivity.class);
                    if (container != null) {
                        container.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                    }
                    String prefKey = highPriority ? "priority_notifications_enabled" :
                            "notifications_enabled";
                    // apply() saves in the background and doesn't wait. The new value is stored
                    // under the priority key or the global key, matching the flag.
                    Alaska.getPreferences().edit().putBoolean(prefKey, isChecked).apply();
                }
            });
        }

        // Tone settings
        int selectedIndex = buildSoundList(highPriority);

        // The key set iterates in insertion order, so position i in sounds is the label whose URI
        // is the i-th value. For example, if the stored URI matches the fourth value,
        // selectedIndex is 3 and the summary shows sounds[3].
        Set<String> keySet = soundUris.keySet();
        final String[] sounds = keySet.toArray(new String[keySet.size()]);
        SettingView soundView = (SettingView) findViewById(R.id.settings_tone_notifications);
        if (soundView != null) {
            // When no stored URI matches, findSelectedSoundIndex returns 0, so the summary shows
            // the first fixed entry.
            soundView.setSummary(sounds[selectedIndex]);
            soundView.setOnClickListener(new SoundPickerClickListener(this, sounds, highPriority, soundView));
        }

        // LED settings
        final String[] ledColours = getResources().getStringArray(R.array.pref_led_notifications_colours);
        int ledSelectedIndex = getLedColourIndex(highPriority);

        final SettingView ledView = (SettingView) findViewById(R.id.settings_led_notifications);
        if (ledView != null) {
            // A stored colour index past the end of the array leaves the summary as laid out
            // instead of indexing out of range.
            if (ledSelectedIndex < ledColours.length) {
                ledView.setSummary(ledColours[ledSelectedIndex]);
            }
            ledView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The dialog has no buttons, so only list taps arrive here. A tap on a
                            // valid row closes the dialog at once and stores the row index, not
                            // the colour name.
                            if (which >= 0 && which < ledColours.length) {
                                dialog.dismiss();
                                ledView.setSummary(ledColours[which]);
                                String prefKey = highPriority ? "priority_notification_led_colour" :
                                        "notification_led_colour";
                                Alaska.getPreferences().edit().putInt(prefKey, which).apply();
                            }
                        }
                    };

                    // The preselected row is read again each time the dialog opens, so it shows
                    // the last saved choice rather than the value read in onCreate.
                    new AlertDialog.Builder(NotificationSettingsActivity.this, R.style.BBMAppTheme_dialog)
                            .setTitle(R.string.pref_led_notifications)
                                    .setSingleChoiceItems(ledColours, getLedColourIndex(highPriority), dialogListener).create().show();
                }
            });
        }

        // Vibrate switch
        SettingCompoundButton.setup(this, R.id.view_vibrate_notifications,
                (highPriority ? Alaska.getSettings().isPriorityVibrateEnabled() : Alaska.getSettings().isVibrateEnabled()),
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        AppLogger.logGestureEvent("vibrate enabled onCheckedChanged",
                                SettingsCategoriesActivity.class);
                        String prefKey = highPriority ? "priority_notification_vibrate_enabled" :
                                "notification_vibrate_enabled";
                        Alaska.getPreferences().edit().putBoolean(prefKey, isChecked).apply();
                    }
                });

        // Show Heads Up switch
        SettingCompoundButton.setup(this, R.id.show_heads_up_notifications,
                (highPriority ? Alaska.getSettings().isPriorityHeadsUpEnabled() :
                        Alaska.getSettings().isHeadsUpEnabled()),
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        AppLogger.logGestureEvent("heads up notification onCheckedChanged",
                                SettingsCategoriesActivity.class);
                        String prefKey = highPriority ? "priority_notification_heads_up_enabled" :
                                "notification_heads_up_enabled";
                        Alaska.getPreferences().edit().putBoolean(prefKey, isChecked).apply();
                    }
                });
    }

    /**
     * Rebuilds soundUris from scratch: three fixed entries first, then each notification tone
     * RingtoneManager reports. It returns the index of the currently stored sound within that
     * order.
     */
    private int buildSoundList(boolean highPriority) {
        soundUris = new LinkedHashMap<>();
        soundUris.put(getResources().getString(R.string.pref_sound_notification_silent), "");
        soundUris.put(getResources().getString(R.string.pref_sound_notification_bbm), AppSettings.BBM_SOUND_URI);
        soundUris.put(getResources().getString(R.string.pref_sound_notification_bbm_priority), AppSettings.BBM_PRIORITY_SOUND_URI);

        RingtoneManager manager = new RingtoneManager(getApplicationContext());
        manager.setType(RingtoneManager.TYPE_NOTIFICATION);

        Cursor ringtonesCursor = null;

        try {
            ringtonesCursor = manager.getCursor();
            if (ringtonesCursor != null && !ringtonesCursor.isClosed()) {
                // Cursor columns: 0 => id, 1 => title, 2 => base uri

                while (ringtonesCursor.moveToNext()) {
                    String title = ringtonesCursor.getString(1);
                    String path = ringtonesCursor.getString(2) + "/" + ringtonesCursor.getString(0);
                    // The first entry with a given title wins. Later duplicates are dropped, and a
                    // tone can't replace a fixed entry that has the same label.
                    if (!soundUris.containsKey(title)) { // in case there are duplicate results
                        soundUris.put(title, path);
                    }
                }
            }
        } catch (NullPointerException ex) {
            // If getCursor throws a NullPointerException, the error is only logged. The map keeps
            // the fixed entries and any tones read before the failure, so the screen still works.
            AppLogger.logError(ex + " caused by getCursor(). It's an android internal bug.", new Object[0]);
        } finally {
            // The cursor is closed however the loop ends. A failure while closing is logged rather
            // than thrown, so the index lookup still runs.
            if (ringtonesCursor != null) {
                try {
                    ringtonesCursor.close();
                } catch (Exception e) {
                    AppLogger.logWarning(e, "buildSoundList: failed to close cursor", new Object[0]);
                }
            }
        }

        return findSelectedSoundIndex(highPriority);
    }

    /**
     * Walks the URI values in insertion order and returns the position of the first one equal to
     * the stored URI, or 0 when none matches. For example, if the stored URI equals the third
     * value, the result is 2. It reads soundUris, so buildSoundList must have run first.
     */
    final int findSelectedSoundIndex(boolean highPriority) {
        int selected = 0;
        String soundUri = highPriority ? Alaska.getSettings().getPrioritySoundUri() :
                Alaska.getSettings().getNotificationSound();

        // Search for the index of the selected sound
        int i = 0;
        for (String element : soundUris.values()) {
            if (soundUri.equals(element)) {
                selected = i;
                break;
            }
            i++;
        }

        return selected;
    }

    /**
     * Returns the stored LED colour index for the chosen set. It is used both as the preselected
     * dialog row and as the index into the colour names.
     */
    private static int getLedColourIndex(boolean highPriority) {
        return highPriority ? Alaska.getSettings().getPriorityLedColour() :
                Alaska.getSettings().getLedColor();
    }

}
