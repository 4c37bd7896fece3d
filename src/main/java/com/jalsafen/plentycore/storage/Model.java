/*
 * Helpers for Events rows. EventBuilder collects column values for a write, and EventMapper reads
 * a cursor row back into a model through the EventFactory held by a Creator. The builder has no
 * time setter, so an insert built with it gets the column's CURRENT_TIMESTAMP default.
 */
package com.jalsafen.plentycore.storage;

import android.content.ContentValues;
import android.database.Cursor;

public interface Model {

	final class EventBuilder {
		protected final ContentValues values = new ContentValues();

		public final ContentValues getValues() {
			return values;
		}

		public final EventBuilder setUuid(String uuid) {
			values.put("uuid", uuid);
			return this;
		}

		public final EventBuilder setVisitorId(String visitorId) {
			values.put("visitorId", visitorId);
			return this;
		}

		public final EventBuilder setVisitId(String visitId) {
			values.put("visitId", visitId);
			return this;
		}

		public final EventBuilder setEventName(String eventName) {
			values.put("eventName", eventName);
			return this;
		}

		public final EventBuilder setJson(String json) {
			values.put("json", json);
			return this;
		}

		/**
		 * A null userId is stored as SQL NULL.
		 */
		public final EventBuilder setUserId(Long userId) {
			values.put("userId", userId);
			return this;
		}
	}

	final class EventMapper<T extends Model> {
		private final Creator<T> factory;

		public EventMapper(Creator<T> factory) {
			this.factory = factory;
		}

		/**
		 * The cursor must select uuid, visitorId, visitId, eventName, time, json and userId in
		 * exactly that order. json and userId come back as null when their column is NULL, rather
		 * than as a default string or 0.
		 */
		public final T map(Cursor cursor) {
			return factory.factory.create(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3),
					cursor.getString(4), cursor.isNull(5) ? null : cursor.getString(5), cursor.isNull(6) ? null : cursor.getLong(6));
		}
	}

	interface EventFactory<T extends Model> {

		T create(String uuid, String visitorId, String visitId, String eventName, String time, String json, Long userId);
	}

	final class Creator<T extends Model> {
		public final EventFactory<T> factory;

		public Creator(EventFactory<T> factory) {
			this.factory = factory;
		}
	}

}
