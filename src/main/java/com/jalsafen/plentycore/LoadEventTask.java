package com.jalsafen.plentycore;

import android.database.Cursor;

import com.jalsafen.plentycore.storage.Event;

import java.util.concurrent.Callable;

/**
 * Loads the most recently stored event, or null when there is none. Runs on the db executor.
 */
public final class LoadEventTask implements Callable<Event> {
    private final PlentyCore core;

    public LoadEventTask(PlentyCore core) {
        this.core = core;
    }

    @Override
    public Event call() {
        final Cursor cursor = core.helper.getReadableDatabase().query("Events", LoadEventsTask.COLUMNS, null, null, null,
                null, "rowid DESC", "1");
        try {
            return cursor.moveToFirst() ? Event.MAPPER.map(cursor) : null;
        } finally {
            cursor.close();
        }
    }
}
