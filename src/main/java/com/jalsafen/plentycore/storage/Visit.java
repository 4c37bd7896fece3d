/*
 * Immutable visit read from a cursor. Equality and hashing use only the id and the sent flag.
 */
package com.jalsafen.plentycore.storage;

import android.database.Cursor;

public final class Visit {

	private Visit(String id, String visitor, boolean sent, boolean active) {
		this.id = id;
		this.visitorId = visitor;
		this.alreadySent = sent;
		this.active = active;
	}

	public final String id;
	public final String visitorId;
	public final boolean alreadySent;
	public final boolean active;

	public static final VisitModel.VisitModelCreator<VisitModel> CREATOR = new VisitModel.VisitModelCreator<>(new VisitModel.VisitModelFactory<VisitModel>() {
	});

	@Override
	public final int hashCode() {
		// Hashes the id joined with the flag, so an unsent visit "v1" hashes the string "v1false".
		// Like equals, this ignores visitorId and active.
		return (id + alreadySent).hashCode();
	}

	@Override
	public final boolean equals(Object obj) {
		return obj instanceof Visit && this.alreadySent == ((Visit) obj).alreadySent && this.id.equals(((Visit) obj).id);
	}

	@Override
	public final String toString() {
		return String.format("Visit(%s, %s, %s, %s)", id, visitorId, alreadySent, active);
	}

	/**
	 * Expects id, visitorId, a sent flag and an active flag in columns 0 to 3. Any non-zero
	 * integer counts as true.
	 */
	public static Visit fromCursor(Cursor cursor) {
		final String id = cursor.getString(0);
		final String visitor = cursor.getString(1);
		final boolean sent = cursor.getInt(2) != 0;
		final boolean active = cursor.getInt(3) != 0;
		return new Visit(id, visitor, sent, active);
	}
}
