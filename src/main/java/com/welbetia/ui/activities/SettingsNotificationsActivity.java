/*
 * Notification settings screen. The sticky switch writes sticky_notification to the default
 * SharedPreferences. The two sound entries share one click listener that opens
 * NotificationSettingsActivity with a flag saying which entry was tapped. Each onResume rereads
 * AppSettings to set both entries' enabled or disabled summaries and highlights, and decides
 * whether the OS notification link is shown. When shown, the link opens the system's app
 * notification settings or, failing that, the app details page; mOSNotificationSetting is filled
 * by ButterKnife through SettingsNotificationsActivity_ViewBinding.
 */
package com.welbetia.ui.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppLogger;
import com.zennonix.app.AppSettings;
import com.zennonix.app.R;
import com.welbetia.bali.ui.main.base.BaseActivity;
import com.welbetia.ui.views.SettingCompoundButton;
import com.welbetia.ui.views.SettingView;
import com.welbetia.util.UiUtils;

/**
 * This is the activity where notification settings are displayed.
 */
public final class SettingsNotificationsActivity extends BaseActivity {

    private SharedPreferences prefs;
    private SettingView notificationSoundsSetting;

    private SettingView prioritySoundsSetting;

    /**
     * Set by ButterKnife.bind in onCreate; onResume uses it without a null check.
     */
    @BindView(R.id.os_notification)
    SettingView mOSNotificationSetting;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_notifications);
        // Must follow setContentView so the binding can find R.id.os_notification in the inflated
        // layout.
        ButterKnife.bind(this);
        getComponent3().inject(this);

        final Toolbar main_toolbar = findViewById(R.id.main_toolbar);
        this.setToolbarTitle(main_toolbar, this.getResources().getString(R.string.pref_notifications));

        prefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());

        // Starts checked when sticky_notification has never been written (default true).
        SettingCompoundButton.setup(this, R.id.view_sticky_notification,
                prefs.getBoolean("sticky_notification", true),
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        AppLogger.logGestureEvent(
                                "sticky notification onCheckedChanged", SettingsNotificationsActivity.class);
                        // The key literal is never empty, so only the prefs check decides whether
                        // the value is saved with apply().
                        if ((prefs != null) && (!TextUtils.isEmpty("sticky_notification"))) {
                            SharedPreferences.Editor prefsEditor = prefs.edit();
                            prefsEditor.putBoolean("sticky_notification", isChecked);
                            prefsEditor.apply();
                        }
                    }
                });

        View.OnClickListener soundNotificationClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SettingsNotificationsActivity.this, NotificationSettingsActivity.class);
                // Tells the entries apart by reference: a tap on notification_sounds sends false,
                // and a tap on priority_notification_sounds sends true.
                boolean isPriority = v == prioritySoundsSetting;
                intent.putExtra("com.welbetia.ui.activities.EXTRA_HIGH_PRIORITY_SETTINGS", isPriority);
                startActivity(intent);
            }
        };

        // onResume calls both entries without checks, so the layout is expected to contain both.
        notificationSoundsSetting = (SettingView) findViewById(R.id.notification_sounds);
        if (notificationSoundsSetting != null) {
            notificationSoundsSetting.setOnClickListener(soundNotificationClickListener);
        }

        prioritySoundsSetting = (SettingView) findViewById(R.id.priority_notification_sounds);
        if (prioritySoundsSetting != null) {
            prioritySoundsSetting.setOnClickListener(soundNotificationClickListener);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();

        // This global flag from AppSettings drives both the summary text and the highlight below.
        final boolean isGlobalEnabled = Alaska.getSettings().areNotificationsEnabled();
        notificationSoundsSetting.setSummary(getString(
                isGlobalEnabled ? R.string.notification_enabled : R.string.notification_disabled));

        // Where OS settings are supported, the OS link is always highlighted and the sounds entry
        // only when notifications are off: off gives both highlighted, on gives only the link.
        // Otherwise neither is highlighted.
        if (UiUtils.supportsOsNotificationSettings()) {
            notificationSoundsSetting.setHighlighted(!isGlobalEnabled);
            mOSNotificationSetting.setHighlighted(true);
        } else {
            mOSNotificationSetting.setHighlighted(false);
            notificationSoundsSetting.setHighlighted(false);
        }
        // The priority summary follows isPriorityNotificationsEnabled on its own, apart from the
        // global flag.
        prioritySoundsSetting.setSummary(getResources().getString(
                Alaska.getSettings().isPriorityNotificationsEnabled() ? R.string.notification_enabled : R.string.notification_disabled));

        if (UiUtils.supportsOsNotificationSettings()) {
            Alaska.getSettings();
            // isOsNotificationLinkHidden is a static AppSettings check; when it is true, the link
            // is hidden even where OS settings are supported.
            if (AppSettings.isOsNotificationLinkHidden()) {
                mOSNotificationSetting.setVisibility(View.GONE);
            } else {
                mOSNotificationSetting.setVisibility(View.VISIBLE);
                // A fresh listener replaces the previous one on each resume.
                mOSNotificationSetting.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Prefers APP_NOTIFICATION_SETTINGS with the package name and uid as
                        // extras and falls back to the details page addressed by a package: URI;
                        // when neither is supported, the tap does nothing.
                        if (UiUtils.supportsAppNotificationSettings()) {
                            Intent intent = new Intent();
                            intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
                            intent.putExtra("app_package", Alaska.getInstance().getPackageName());
                            intent.putExtra("app_uid", Alaska.getInstance().getApplicationInfo().uid);
                            startActivity(intent);
                        } else if (UiUtils.supportsAppDetailsSettings()) {
                            Intent intent = new Intent();
                            intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.setData(Uri.parse("package:" + Alaska.getInstance().getPackageName()));
                            startActivity(intent);
                        }
                    }
                });
            }
        } else {
            // Without OS settings support, the link is always hidden.
            mOSNotificationSetting.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
