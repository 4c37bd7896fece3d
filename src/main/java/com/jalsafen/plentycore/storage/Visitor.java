/*
 * Immutable visitor read from a cursor. The id and the active flag together decide equality and
 * hashing.
 */
package com.jalsafen.plentycore.storage;

import android.database.Cursor;

public final class Visitor {

	private Visitor(String id, boolean active) {
		this.id = id;
		this.active = active;
	}

	public final String id;
	public final boolean active;

	public static final VisitorModel.VisitorModelCreator<VisitorModel> CREATOR = new VisitorModel.VisitorModelCreator<>(new VisitorModel.VisitorModelFactory<VisitorModel>() {
	});

	/**
	 * For an id whose hash is 7, an active visitor hashes to -7 and an inactive one to 7.
	 */
	@Override
	public final int hashCode() {
		// Hashes the active/inactive visitor as differents
		return (active ? -1 : 1) * id.hashCode();
	}

	@Override
	public final boolean equals(Object obj) {
		return obj instanceof Visitor && this.active == ((Visitor) obj).active && this.id.equals(((Visitor) obj).id);
	}

	@Override
	public final String toString() {
		return String.format("Visitor(%s, %s)", id, active);
	}

	/**
	 * Reads the id from column 0 and treats any non-zero integer in column 1 as active.
	 */
	public static Visitor fromCursor(Cursor cursor) {
		final String id = cursor.getString(0);
		final boolean active = cursor.getInt(1) != 0;
		return new Visitor(id, active);
	}
}
