package com.welbetia.ui.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.zennonix.ap.ShadowPlatform;
import com.zennonix.app.Alaska;
import com.zennonix.app.AppStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPlatform.class)
public class ScreensProbeTest {
    private void tryStart(Class<? extends Activity> type, Intent intent) {
        try {
            Activity a = AppStart.screen(type, intent).get();
            System.out.println("PROBE OK " + type.getSimpleName() + " finishing=" + a.isFinishing());
        } catch (Throwable e) {
            System.out.println("PROBE FAIL " + type.getSimpleName() + " " + e);
            StackTraceElement[] st = e.getStackTrace();
            for (int i = 0; i < Math.min(8, st.length); i++) System.out.println("PROBE    at " + st[i]);
            Throwable c = e.getCause();
            if (c != null) { System.out.println("PROBE  cause " + c); st = c.getStackTrace(); for (int i = 0; i < Math.min(8, st.length); i++) System.out.println("PROBE    at " + st[i]); }
        }
    }

    @Test
    public void probe() {
        Context app = AppStart.application();
        tryStart(AppWebViewActivity.class, new Intent(app, AppWebViewActivity.class).putExtra("url", "https://www.example.com/"));
        tryStart(BrowserActivity.class, new Intent(app, BrowserActivity.class).putExtra("browser_url", "https://www.example.com/"));
        tryStart(FirstLaunchOverlayActivity.class, new Intent(app, FirstLaunchOverlayActivity.class));
        tryStart(GenericTextActivity.class, new Intent(app, GenericTextActivity.class));
        tryStart(LegalActivity.class, new Intent(app, LegalActivity.class));
        tryStart(NotificationSettingsActivity.class, new Intent(app, NotificationSettingsActivity.class).putExtra("com.welbetia.ui.activities.EXTRA_HIGH_PRIORITY_SETTINGS", false));
        tryStart(OpenInBbmActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.example.com/")).setClass(app, OpenInBbmActivity.class));
        tryStart(PartnerWebViewActivity.class, new Intent(app, PartnerWebViewActivity.class).putExtra("initialUrl", "https://www.example.com/"));
        tryStart(PolicyChangeActivity.class, new Intent(app, PolicyChangeActivity.class).putExtra("shop_disabled", true));
        tryStart(ProtectedPolicyActivity.class, new Intent(app, ProtectedPolicyActivity.class));
        tryStart(ProtectedStateActivity.class, new Intent(app, ProtectedStateActivity.class).putExtra("initializeProtectedState", "Locked"));
        tryStart(ReportProblemActivity.class, new Intent(app, ReportProblemActivity.class));
        tryStart(ServiceAdvanceWebViewActivity.class, ServiceAdvanceWebViewActivity.createIntent(app, "https://www.example.com/", "T", false, false, false, false, null, null));
        tryStart(SettingsAccountActivity.class, new Intent(app, SettingsAccountActivity.class));
        tryStart(SettingsCategoriesActivity.class, new Intent(app, SettingsCategoriesActivity.class));
        tryStart(SettingsChatsActivity.class, new Intent(app, SettingsChatsActivity.class));
        tryStart(SettingsContactsActivity.class, new Intent(app, SettingsContactsActivity.class));
        tryStart(SettingsGeneralActivity.class, new Intent(app, SettingsGeneralActivity.class));
        tryStart(SettingsNotificationsActivity.class, new Intent(app, SettingsNotificationsActivity.class));
        tryStart(id.delta.activities.ProblemActivity.class, new Intent(app, id.delta.activities.ProblemActivity.class).putExtra("delta_problem_key", "trace"));
        tryStart(id.delta.activities.SettingsActivity.class, new Intent(app, id.delta.activities.SettingsActivity.class));
    }
}
