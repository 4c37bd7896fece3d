/*
 * Setup screen suggesting a change to notification settings. Continue goes straight to the next
 * activity. Ignore first stores a flag so the screen is not shown again, then goes to the next
 * activity. The subtitle takes a help URL from remote config, inserts it into a string resource
 * and renders the result as HTML with tappable links.
 */
package com.welbetia.setup;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zennonix.app.Alaska;
import com.zennonix.app.R;
import com.welbetia.coreconfig.RemoteConfig;
import com.welbetia.util.UiUtils;

public class XiaomiNotificationPromoteActivity extends SetupBaseActivity {
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_setup_notification_promote_xiaomi);

        final Button button = (Button) findViewById(R.id.xiaomi_notificaion_continue_botton);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                XiaomiNotificationPromoteActivity.this.startNextActivity();
            }
        });
        // All-caps is turned off only when UiUtils asks for it; otherwise the button keeps its
        // styled caps.
        if(UiUtils.shouldDisableAllCaps()) {
            button.setAllCaps(false);
        }

        TextView notificationPromoteSubtitle = (TextView) findViewById(R.id.notification_promote_subtitle);
        // The remote-config URL fills the string's format argument before the HTML is parsed, so
        // the link points at whatever URL is currently configured.
        notificationPromoteSubtitle.setText(Html.fromHtml(getString(R.string.notification_xiaomi_subtitle, RemoteConfig.getInstance().getString("xiaomi_notification_help_url"))));
        notificationPromoteSubtitle.setLinksClickable(true);
        // Without LinkMovementMethod, the parsed links would not respond to taps.
        notificationPromoteSubtitle.setMovementMethod(LinkMovementMethod.getInstance());

        final TextView ignoreButton = (TextView) findViewById(R.id.xiaomi_notificaion_ignore_text);
        ignoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The flag is saved with apply, which writes in the background, before navigation
                // starts.
                Alaska.getPreferences().edit().putBoolean("don't_show_xiaomi_splash_screen", true).apply();
                XiaomiNotificationPromoteActivity.this.startNextActivity();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Remember when this screen was last shown
        Alaska.getPreferences().edit().putLong("notify_notification_setting_timestamp_xiaomi", System.currentTimeMillis()).apply();

    }
}
