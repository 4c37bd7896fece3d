/*
 * Checks that checkSetupNotification stores a target time ten days ahead, sets an RTC alarm at
 * exactly that time and shows no notification yet, and that it shows notification 9002 once the
 * stored time has passed. Also checks that NotificationActionReceiver counts a group quick reply
 * only in the group counter and counts nothing for empty text.
 */
package com.welbetia.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.RemoteInput;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The rules the setup reminder and the quick reply rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiverRulesTest {

    /**
     * Builds the intent a notification's reply action would deliver: the conversation uri and
     * group flag as extras, and the typed text attached as a RemoteInput result under the key
     * remoteInput.
     */
    private static Intent reply(Alaska app, CharSequence text, boolean group) {
        Intent intent = new Intent(app, NotificationActionReceiver.class)
                .putExtra("conversation_uri", "bbmpim://conversation/r1").putExtra("is_group_chat", group);
        Bundle results = new Bundle();
        results.putCharSequence("remoteInput", text);
        RemoteInput.addResultsToIntent(new RemoteInput[]{new RemoteInput.Builder("remoteInput").build()}, intent, results);
        return intent;
    }

    @Test
    public void theSetupReminderIsSetTenDaysAheadOnceAndShownWhenItsTimeHasPassed() {
        Alaska app = AppStart.application();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        long now = System.currentTimeMillis();

        NotifyBbmSetupReceiver.checkSetupNotification(app);
        long target = PreferenceManager.getDefaultSharedPreferences(app).getLong("notify_setup_bbm_timestamp", 0);
        // 864000000 ms is 10 days × 86,400,000 ms; the 1 s tolerance covers the time between
        // reading now and the call.
        assertEquals(now + 864000000L, target, 1000L);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, alarm.getType());
        assertEquals(target, alarm.getTriggerAtMs());
        // The target is still in the future, so nothing is shown yet.
        assertNull(shadowOf(notifications).getNotification(9002));

        // commit writes synchronously, so the next check reads a target one millisecond in the
        // past and shows the notification.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("notify_setup_bbm_timestamp", now - 1).commit();
        NotifyBbmSetupReceiver.checkSetupNotification(app);
        assertNotNull(shadowOf(notifications).getNotification(9002));
    }

    @Test
    public void aGroupReplyIsCountedAsAGroupReply() {
        Alaska app = AppStart.application();
        new NotificationActionReceiver().onReceive(app, reply(app, "ok", true));
        // With is_group_chat true, the reply is counted only in the group counter.
        assertEquals(1, Alaska.getEventTracker().quickReplyInGroupCount);
        assertEquals(0, Alaska.getEventTracker().quickReplyCount);
    }

    @Test
    public void anEmptyReplySendsNothing() {
        Alaska app = AppStart.application();
        new NotificationActionReceiver().onReceive(app, reply(app, "", false));
        // Empty text is counted in neither counter.
        assertEquals(0, Alaska.getEventTracker().quickReplyCount);
        assertEquals(0, Alaska.getEventTracker().quickReplyInGroupCount);
    }
}
