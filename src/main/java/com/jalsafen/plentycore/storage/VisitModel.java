/*
 * VisitValues is a chained builder for the id and visitorId columns of a Visits row. The file also
 * holds an empty factory interface and a creator that wraps one.
 */
package com.jalsafen.plentycore.storage;

import android.content.ContentValues;

public interface VisitModel {

	final class VisitValues {
		protected final ContentValues values = new ContentValues();

		public final ContentValues getValues() {
			return values;
		}

		/**
		 * Each setter returns the builder so calls can be chained before getValues.
		 */
		public final VisitValues setId(String id) {
			values.put("id", id);
			return this;
		}

		public final VisitValues setVisitorId(String visitorId) {
			values.put("visitorId", visitorId);
			return this;
		}
	}

	interface VisitModelFactory<T extends VisitModel> {
	}

	final class VisitModelCreator<T extends VisitModel> {
		public final VisitModelFactory<T> factory;

		public VisitModelCreator(VisitModelFactory<T> factory) {
			this.factory = factory;
		}
	}
}
