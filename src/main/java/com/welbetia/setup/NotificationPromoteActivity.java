package com.welbetia.setup;

import android.os.Bundle;
import android.view.View;

import com.zennonix.app.Alaska;
import com.zennonix.app.R;

/**
 * Promotion screen for the app's notifications while they are turned off. Turn on enables them and
 * advances; Not now advances.
 */
public class NotificationPromoteActivity extends SetupBaseActivity {
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_setup_notification_promote);

        findViewById(R.id.notification_promote_turn_on).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The same preference the notification settings' switch writes.
                Alaska.getPreferences().edit().putBoolean("notifications_enabled", true).apply();
                NotificationPromoteActivity.this.startNextActivity();
            }
        });
        findViewById(R.id.notification_promote_not_now).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                NotificationPromoteActivity.this.startNextActivity();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Remember when this screen was last shown: setup promotes again only after the period.
        Alaska.getPreferences().edit().putLong("notify_notification_setting_timestamp", System.currentTimeMillis()).apply();
    }
}
