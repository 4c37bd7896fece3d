/*
 * Opens the SQLite file com.jalsafen.plentydb at schema version 2 and creates the Visitor, Visits
 * and Events tables on first open. An upgrade discards every stored row by dropping the tables and
 * recreating them.
 */
package com.jalsafen.plentycore.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class DatabaseHelper extends SQLiteOpenHelper {

	private DatabaseHelper(Context context, String name) {
		super(context, name, null, 2);
	}

	public DatabaseHelper(Context context) {
		this(context, "com.jalsafen.plentydb");
	}

	@Override
	public final void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE Visitor (\n  id TEXT PRIMARY KEY NOT NULL,\n  created_at TEXT default CURRENT_TIMESTAMP\n)");
		// Each visit references a visitor through a cascading foreign key. already_sent is an
		// integer flag that starts at 0.
		db.execSQL("CREATE TABLE Visits (\n  id TEXT PRIMARY KEY,\n  visitorId TEXT NOT NULL,\n  created_at TEXT default CURRENT_TIMESTAMP,\n  updated_at TEXT default CURRENT_TIMESTAMP,\n  already_sent INTEGER default 0,\n  FOREIGN KEY(visitorId) REFERENCES Visitor(id) ON DELETE CASCADE\n)");
		db.execSQL("CREATE TABLE Events(\n  uuid TEXT NOT NULL,\n  visitorId TEXT NOT NULL,\n  visitId TEXT NOT NULL,\n  eventName TEXT NOT NULL,\n  time TEXT NOT NULL DEFAULT CURRENT_TIMESTAMP,\n  json TEXT,\n  userId INTEGER DEFAULT NULL\n)");
	}

	@Override
	public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Events and Visits are dropped first, and Visitor last, because Visits references it.
		db.execSQL("DROP TABLE IF EXISTS Events");
		db.execSQL("DROP TABLE IF EXISTS Visits");
		db.execSQL("DROP TABLE IF EXISTS Visitor");
		onCreate(db);
	}

}
