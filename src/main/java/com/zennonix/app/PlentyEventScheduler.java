/*
 * Pairs each send of a plenty event with a timestamp. sendAndRecordEvent submits a send task to
 * the tracker's executor when tracking is enabled, then stores the current time under one key in
 * default shared preferences. getLastSendTime reads that key back. The class also builds a
 * broadcast PendingIntent aimed at the PlentyUpdates receiver.
 */
package com.zennonix.app;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.welbetia.analytics2.PlentyTracker;
import com.welbetia.receiver.PlentyUpdates;

import java.util.concurrent.TimeUnit;

public final class PlentyEventScheduler {

    private static final String LAST_PLENTY_SEND_EVENT = "last_plenty_send_event";

    final long intervalMillis = TimeUnit.MINUTES.toMillis(30);
    final Context context;

    public PlentyEventScheduler(Context context) {
        this.context = context;
    }

    /**
     * Queues the plenty event if the tracker is enabled and records the current time as the
     * last send time.
     */
    public final void sendAndRecordEvent() {
        PlentyTracker tracker = Alaska.getInstance().getAppComponent().getMessageQueue();
        if (PlentyTracker.isTrackingEnabled()) {
            tracker.executor.submit(new PlentyTracker.SendEventTask(tracker));
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The time is stored even when tracking is disabled; apply writes to disk asynchronously,
        // but the in-memory value changes at once, so a following getLastSendTime sees it.
        prefs.edit().putLong(LAST_PLENTY_SEND_EVENT, System.currentTimeMillis()).apply();
    }

    public final PendingIntent createUpdatePendingIntent() {
        final Intent intent = new Intent(context, PlentyUpdates.class);
        // Request code 0 and the same explicit intent on every call give a matching PendingIntent,
        // which FLAG_UPDATE_CURRENT reuses rather than creating a new one.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    final long getLastSendTime() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns 0 when no send has ever been recorded.
        return prefs.getLong(LAST_PLENTY_SEND_EVENT, 0);
    }
}
