package com.welbetia.receiver;

import static com.zennonix.app.AppStart.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.RemoteInput;
import android.util.Log;

import com.zennonix.ap.ShadowPlatform;
import com.zennonix.app.Alaska;
import com.zennonix.app.AppStart;
import com.zennonix.app.BbmService;
import com.zennonix.app.GlympseManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.TimeZone;
import java.util.concurrent.Callable;

/**
 * The app's receivers, each sent the broadcast the system or the app sends it, after the
 * program's start.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPlatform.class)
public class ReceiversTest {

    private static int enabledSetting(Context context, Class<?> receiver) {
        return context.getPackageManager().getComponentEnabledSetting(new ComponentName(context, receiver));
    }

    @Test
    public void bootCompletedKeepsTheReceiversOfAnAuthorizedAccount() throws Exception {
        AppStart.mainScreen();
        final Alaska app = AppStart.application();

        new BootCompletedReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, enabledSetting(app, NetworkChangeMonitor.class));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, enabledSetting(app, BootCompletedReceiver.class));
    }

    @Test
    public void bootCompletedWithoutAnAccountDisablesTheReceiversAndSchedulesTheSetupReminder() {
        // The service has not connected yet: no account is known.
        Alaska app = (Alaska) org.robolectric.RuntimeEnvironment.getApplication();
        new BootCompletedReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, enabledSetting(app, LocationTimeZoneChangedReceiver.class));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, enabledSetting(app, ConnectivityChangeReceiver.class));
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());
    }

    @Test
    public void connectivityChangeStartsTheServiceAtMostOnceIn15Seconds() {
        Alaska app = AppStart.application();
        ShadowLooper.idleMainLooper(16, TimeUnit.SECONDS);
        shadowOf(app).clearStartedServices();
        new ConnectivityChangeReceiver().onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(BbmService.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("com.welbetia.BBMService.mock_service", false));

        new ConnectivityChangeReceiver().onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void glympseStartedStartsTheGlympseManager() {
        Alaska app = AppStart.application();
        GlympseManager.getInstance().glympse = null;
        new GlympseReceiver().onReceive(app, new Intent("com.glympse.android.hal.service.STARTED"));
        assertNotNull(GlympseManager.getInstance().glympse);
    }

    @Test
    public void installReferrerStoresTheCampaignParameters() {
        Alaska app = AppStart.application();
        Intent intent = new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", "utm_source=store&utm_medium=cpc&other=x&utm_campaign=spring");
        new InstallReferrerReceiver().onReceive(app, intent);
        assertEquals("store", Alaska.getPreferences().getString("install_attribution_referrer_utm_source", null));
        assertEquals("cpc", Alaska.getPreferences().getString("install_attribution_referrer_utm_medium", null));
        assertEquals("spring", Alaska.getPreferences().getString("install_attribution_referrer_utm_campaign", null));
    }

    @Test
    public void timeZoneChangeTellsTheCoreTheDevicesZone() throws Exception {
        AppStart.application();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        new LocationTimeZoneChangedReceiver().onReceive(Alaska.getInstance(), new Intent(Intent.ACTION_TIMEZONE_CHANGED));
        await(() -> "Asia/Tokyo".equals(Alaska.getMainModel().getTimeZoneSetting()));
    }

    @Test
    public void mixPanelUpdateReportsTheCountsAndStartsThemAgain() {
        Alaska app = AppStart.application();
        Alaska.getEventTracker().quickReplyCount = 3;
        new MixPanelUpdates().onReceive(app, new Intent(app, MixPanelUpdates.class));
        assertEquals(0, Alaska.getEventTracker().quickReplyCount);
    }

    @Test
    public void networkChangeReadsTheConnectionAgain() {
        Alaska app = AppStart.application();
        ShadowLog.clear();
        new NetworkChangeMonitor().onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("NetworkUtils")) {
            logged |= item.type == Log.INFO && item.msg.startsWith("Connection: ");
        }
        assertTrue(logged);
    }

    @Test
    public void quickReplySendsTheMessageToTheConversation() throws Exception {
        Alaska app = AppStart.application();
        final String uri = "bbmpim://conversation/quick";
        Intent intent = new Intent(app, NotificationActionReceiver.class).putExtra("conversation_uri", uri);
        Bundle results = new Bundle();
        results.putCharSequence("remoteInput", "on my way");
        RemoteInput.addResultsToIntent(new RemoteInput[]{new RemoteInput.Builder("remoteInput").build()}, intent, results);

        new NotificationActionReceiver().onReceive(app, intent);

        assertEquals(1, Alaska.getEventTracker().quickReplyCount);
        await(() -> "1".equals(Alaska.getMainModel().getConversation(uri).lastMessageId));
    }

    @Test
    public void setupReminderAlarmShowsTheSetupNotification() {
        Alaska app = AppStart.application();
        new NotifyBbmSetupReceiver().onReceive(app, new Intent(app, NotifyBbmSetupReceiver.class));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(notifications).getNotification(9002));
    }

    @Test
    public void plentyUpdateRecordsTheSendTime() {
        Alaska app = AppStart.application();
        long before = PreferenceManager.getDefaultSharedPreferences(app).getLong("last_plenty_send_event", 0);
        assertEquals(0, before);
        new PlentyUpdates().onReceive(app, new Intent(app, PlentyUpdates.class));
        assertNotEquals(0, PreferenceManager.getDefaultSharedPreferences(app).getLong("last_plenty_send_event", 0));
    }
}
