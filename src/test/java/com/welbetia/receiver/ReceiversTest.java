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
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.RemoteInput;
import android.util.Log;

import com.welbetia.model.DataStore;
import com.zennonix.ap.ShadowPlatform;
import com.zennonix.app.Alaska;
import com.zennonix.app.AppStart;
import com.zennonix.app.BbmService;
import com.zennonix.app.GlympseManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Collections;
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

    /** A reply typed into the notification of another user's message is sent into the message's chat. */
    @Test
    public void replyTypedIntoAMessageNotificationIsSentIntoItsChat() throws Exception {
        AppStart.mainScreen();
        Alaska app = AppStart.application();
        final String uri = "bbmpim://conversation/quick";
        // what the server delivers: the sender, then the sender's message into a chat that is not open
        Alaska.getMainModel().send(DataStore.Requests.listChange(Collections.singletonList(
                new JSONObject().put("uri", "bbmpim://user/id/61").put("displayName", "Ann")), "user"));
        Alaska.getMainModel().send(DataStore.Requests.listAdd(Collections.singletonList(new JSONObject().put("conversationUri", uri)
                .put("senderUri", "bbmpim://user/id/61").put("incoming", true).put("content", "lunch?")), "message"));
        ShadowNotificationManager tray = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        await(() -> tray.getNotification(2) != null);
        // the user types the reply into the notification's reply action
        NotificationCompat.Action reply = new NotificationCompat.WearableExtender(tray.getNotification(2)).getActions().get(0);
        Bundle typed = new Bundle();
        typed.putCharSequence(reply.getRemoteInputs()[0].getResultKey(), "on my way");
        Intent answer = new Intent();
        RemoteInput.addResultsToIntent(reply.getRemoteInputs(), answer, typed);
        reply.getActionIntent().send(app, 0, answer);

        await(() -> "on my way".equals(Alaska.getMainModel().getMessage(uri, "2").text));
        assertEquals(1, Alaska.getEventTracker().quickReplyCount);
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
