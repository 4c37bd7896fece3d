/*
 * Handles two Glympse service broadcasts. A start signal is passed on to GlympseManager with the
 * application context. For a notification signal, it picks one ticket from the manager's store and
 * sends the pending intent that CallIntentFactory builds for that ticket.
 */
package com.welbetia.receiver;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zennonix.app.AppLogger;
import com.zennonix.app.GlympseManager;
import com.welbetia.ui.notification.CallIntentFactory;
import com.welbetia.util.glympse.GlympseKeys;
import com.welbetia.util.glympse.GlympseTicketStore;
import com.glympse.android.a.af;

import java.util.ArrayList;
import java.util.Collections;

public final class GlympseReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context ctx, Intent intent) {
        if ((intent == null) || (ctx == null)) {
            // Invalid state
            return;
        }

        final String action = intent.getAction();
        if ("com.glympse.android.hal.service.STARTED".equals(action)) {

            // Glympse has started; let the manager know
            GlympseManager.getInstance().start(ctx.getApplicationContext());

        } else if ("com.glympse.android.hal.service.NOTIFICATION".equals(action)) {

            try {
                GlympseTicketStore store = GlympseManager.getInstance().ticketStore;
                if (store == null) {
                    return;
                }

                // Find the ticket with the largest l() value
                ArrayList<af> tickets = new ArrayList<>();
                // keys, ids and tickets are filled in the same order, so index i in tickets lines
                // up with key i in keys.
                ArrayList<String> keys = Collections.list(store.keyTable.keys());
                ArrayList<String> ids = new ArrayList<>();
                for (String key : keys) {
                    ids.add(store.idFor(key));
                }
                for (String id : ids) {
                    tickets.add(store.ticketFor(id));
                }
                // Because it starts at 0 and uses a strict comparison, a ticket whose l() is 0 or
                // less is never chosen, and on a tie the first one wins; for l() values 3, 7, 7
                // the second key is kept.
                int largestId = 0;
                String uid = null;
                for (af t : tickets) {
                    if ((t != null) && (t.l() > largestId)) {
                        largestId = t.l();
                        uid = keys.get(tickets.indexOf(t));
                    }
                }

                // Send the pending intent for the chosen ticket
                if (uid != null) {
                    CallIntentFactory.create(ctx, GlympseKeys.fromId(uid)).send();
                }
            } catch (NullPointerException | PendingIntent.CanceledException e) {
                // A null anywhere along the chain, or a cancelled pending intent, is logged and
                // the broadcast is otherwise dropped.
                AppLogger.logError(e);
            }
        }
    }
}
