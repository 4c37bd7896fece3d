package com.jalsafen.plentycore;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jalsafen.plentycore.executor.PlentyExecutors;
import com.jalsafen.plentycore.storage.DatabaseHelper;
import com.jalsafen.plentycore.storage.Model;
import com.jalsafen.plentycore.storage.Visit;
import com.jalsafen.plentycore.storage.VisitModel;
import com.jalsafen.plentycore.storage.Visitor;
import com.jalsafen.plentycore.storage.VisitorModel;

import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

/**
 * The store of visitors, visits and events. Every read and write runs on
 * PlentyExecutors.dbExecutor; the methods here return its futures.
 *
 * A visitor stays active for two years from its creation, a visit for four hours from its last
 * event. An event is stored under the active visit of the active visitor; when there is none, a
 * new one is started.
 */
public final class PlentyCore {
    private static final String VISITOR_DURATION = "-730 days";
    private static final String VISIT_DURATION = "-4 hours";

    private static PlentyCore instance;

    final DatabaseHelper helper;

    private PlentyCore(Context context) {
        this.helper = new DatabaseHelper(context);
    }

    /**
     * Made once, on the first call, for the application context.
     */
    public static synchronized PlentyCore getInstance(Context context) {
        if (instance == null) {
            instance = new PlentyCore(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Stores an event under the current visit and gives its new uuid.
     */
    public Future<String> insertEvent(final String eventName, final String json) {
        return PlentyExecutors.dbExecutor.submit(new Callable<String>() {
            @Override
            public String call() {
                final SQLiteDatabase db = helper.getWritableDatabase();
                Visit visit = currentVisit(db);
                if (!visit.active) {
                    visit = newVisit(db, visit.visitorId);
                }
                final String uuid = UUID.randomUUID().toString();
                db.insert("Events", null, new Model.EventBuilder().setUuid(uuid).setVisitorId(visit.visitorId)
                        .setVisitId(visit.id).setEventName(eventName).setJson(json).getValues());
                // Each event keeps its visit alive for another VISIT_DURATION.
                db.execSQL("UPDATE Visits SET updated_at = CURRENT_TIMESTAMP WHERE id = ?", new Object[]{visit.id});
                return uuid;
            }
        });
    }

    /**
     * The latest stored visit of the current visitor, which may have expired (active false). A
     * first visitor and visit are made when there are none.
     */
    public Future<Visit> getVisit() {
        return PlentyExecutors.dbExecutor.submit(new Callable<Visit>() {
            @Override
            public Visit call() {
                return currentVisit(helper.getWritableDatabase());
            }
        });
    }

    /**
     * Runs on the db executor only.
     */
    Visit currentVisit(SQLiteDatabase db) {
        final Visitor visitor = currentVisitor(db);
        final Cursor cursor = db.rawQuery("SELECT id, visitorId, already_sent, updated_at > datetime('now', ?) FROM Visits"
                + " WHERE visitorId = ? ORDER BY created_at DESC, rowid DESC LIMIT 1", new String[]{VISIT_DURATION, visitor.id});
        try {
            if (cursor.moveToFirst()) {
                return Visit.fromCursor(cursor);
            }
        } finally {
            cursor.close();
        }
        return newVisit(db, visitor.id);
    }

    private Visitor currentVisitor(SQLiteDatabase db) {
        final Cursor cursor = db.rawQuery("SELECT id, created_at > datetime('now', ?) FROM Visitor"
                + " ORDER BY created_at DESC, rowid DESC LIMIT 1", new String[]{VISITOR_DURATION});
        try {
            if (cursor.moveToFirst()) {
                final Visitor visitor = Visitor.fromCursor(cursor);
                if (visitor.active) {
                    return visitor;
                }
            }
        } finally {
            cursor.close();
        }
        final String id = UUID.randomUUID().toString();
        db.insert("Visitor", null, new VisitorModel.VisitorValues().setId(id).getValues());
        return findVisitor(db, id);
    }

    private Visitor findVisitor(SQLiteDatabase db, String id) {
        final Cursor cursor = db.rawQuery("SELECT id, 1 FROM Visitor WHERE id = ?", new String[]{id});
        try {
            cursor.moveToFirst();
            return Visitor.fromCursor(cursor);
        } finally {
            cursor.close();
        }
    }

    private Visit newVisit(SQLiteDatabase db, String visitorId) {
        final String id = UUID.randomUUID().toString();
        db.insert("Visits", null, new VisitModel.VisitValues().setId(id).setVisitorId(visitorId).getValues());
        final Cursor cursor = db.rawQuery("SELECT id, visitorId, already_sent, 1 FROM Visits WHERE id = ?", new String[]{id});
        try {
            cursor.moveToFirst();
            return Visit.fromCursor(cursor);
        } finally {
            cursor.close();
        }
    }
}
