package com.jalsafen.plentycore;

import com.jalsafen.plentycore.storage.Event;

import java.util.concurrent.Callable;

/**
 * Marks an uploaded event sent: the Events table keeps only what is still to be sent, so its rows
 * (every row with its uuid) are removed. Runs on the db executor.
 */
public final class EventSentTask implements Callable<Void> {
    private final PlentyCore core;
    private final Event event;

    public EventSentTask(PlentyCore core, Event event) {
        this.core = core;
        this.event = event;
    }

    @Override
    public Void call() {
        core.helper.getWritableDatabase().delete("Events", "uuid = ?", new String[]{event.uuid});
        return null;
    }
}
