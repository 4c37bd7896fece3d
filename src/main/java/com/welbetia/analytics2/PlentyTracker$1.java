package com.welbetia.analytics2;

import com.zennonix.app.AppLogger;
import com.jalsafen.plentycore.PlentyEvent;
import com.jalsafen.plentycore.storage.Visit;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Waits on the insert first, then the visit, and only then checks the event, so the steps always
 * run in this order.
 */
public final class PlentyTracker$1 implements Runnable {
    final Future insertFuture;
    final Future visitFuture;
    final PlentyEvent event;
    final PlentyTracker tracker;

    public PlentyTracker$1(PlentyTracker this$0, Future insertFuture, Future visitFuture, PlentyEvent event) {
        tracker = this$0;
        this.insertFuture = insertFuture;
        this.visitFuture = visitFuture;
        this.event = event;
    }

    @Override
    public final void run() {
        try {
            // Blocks until the insert finishes; a failure is only logged, so the visit step below
            // still runs.
            insertFuture.get();
        } catch (ExecutionException | InterruptedException e1) {
            AppLogger.logError(e1, "Inserting Events");
        }
        try {
            // Any failure here, including a failed cast or a null result, is logged at debug level
            // and the event step still runs.
            final Visit visit = (Visit) visitFuture.get();
            if (!visit.alreadySent) {
                com.jalsafen.plentycore.sync.Uploader.sendVisit(tracker.context, tracker.plentyConfig, tracker.plentyApi);
            }
        } catch (Exception e2) {
            AppLogger.logDebug(e2, "Send Plenty Visit");

        }
        if (!event.sendToPlenty) {
            com.jalsafen.plentycore.sync.Uploader.sendEvents(tracker.plentyConfig, tracker.plentyApi, 1000);
        }
    }
}
