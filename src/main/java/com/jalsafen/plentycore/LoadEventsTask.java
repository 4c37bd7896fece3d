/*
 * Reads stored events from the Events table on the db executor, oldest first and at most limit of
 * them, mapping each row with Event.MAPPER into a list; an empty table gives an empty list.
 */
package com.jalsafen.plentycore;

import android.database.Cursor;

import com.jalsafen.plentycore.storage.Event;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Loads up to limit stored events, oldest first. Runs on the db executor.
 */
public final class LoadEventsTask implements Callable<List<Event>> {
    /**
     * LoadEventTask reuses this array, so a change here alters the columns both tasks read.
     */
    static final String[] COLUMNS = {"uuid", "visitorId", "visitId", "eventName", "time", "json", "userId"};

    private final PlentyCore core;
    private final int limit;

    public LoadEventsTask(PlentyCore core, int limit) {
        this.core = core;
        this.limit = limit;
    }

    @Override
    public List<Event> call() {
        final List<Event> events = new ArrayList<>();
        // Ordering by rowid keeps insertion order; a limit of 50 yields at most 50 rows.
        final Cursor cursor = core.helper.getReadableDatabase().query("Events", COLUMNS, null, null, null, null,
                "rowid", String.valueOf(limit));
        try {
            while (cursor.moveToNext()) {
                events.add(Event.MAPPER.map(cursor));
            }
        } finally {
            // Closing in finally releases the cursor even when mapping a row throws.
            cursor.close();
        }
        return events;
    }
}
