/*
 * Marks the visit that core.currentVisit returns for the writable database as sent, by setting
 * already_sent to 1 on its Visits row; the Callable returns null once the update has run.
 */
package com.jalsafen.plentycore;

import android.database.sqlite.SQLiteDatabase;

import com.jalsafen.plentycore.storage.Visit;

import java.util.concurrent.Callable;

/**
 * Marks the current visit sent (already_sent = 1). Runs on the db executor.
 */
public final class VisitSentTask implements Callable<Void> {
    private final PlentyCore core;

    public VisitSentTask(PlentyCore core) {
        this.core = core;
    }

    @Override
    public Void call() {
        final SQLiteDatabase db = core.helper.getWritableDatabase();
        final Visit visit = core.currentVisit(db);
        // The visit id goes in as a bind argument, not as part of the SQL text.
        db.execSQL("UPDATE Visits SET already_sent = 1 WHERE id = ?", new Object[]{visit.id});
        return null;
    }
}
