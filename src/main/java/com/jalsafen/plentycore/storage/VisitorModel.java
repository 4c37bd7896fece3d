/*
 * VisitorValues is a builder that holds only the id column of a Visitor row. The file also holds
 * an empty factory interface and a creator that wraps one.
 */
package com.jalsafen.plentycore.storage;

import android.content.ContentValues;

public interface VisitorModel {

	final class VisitorValues {
		protected final ContentValues values = new ContentValues();

		public final ContentValues getValues() {
			return values;
		}

		/**
		 * Returns the builder so calls can be chained.
		 */
		public final VisitorValues setId(String id) {
			values.put("id", id);
			return this;
		}
	}

	interface VisitorModelFactory<T extends VisitorModel> {
	}

	final class VisitorModelCreator<T extends VisitorModel> {
		public final VisitorModelFactory<T> factory;

		public VisitorModelCreator(VisitorModelFactory<T> factory) {
			this.factory = factory;
		}
	}
}
