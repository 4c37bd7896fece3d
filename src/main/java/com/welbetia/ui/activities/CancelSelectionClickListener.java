/*
 * Handles the toolbar's negative button for SelectGroupActivity: it logs the tap, then ends the
 * activity with RESULT_CANCELED and no result data, so no selected uris or pins go back.
 */
package com.welbetia.ui.activities;

import android.app.Activity;
import android.view.View;

import com.zennonix.app.AppLogger;

final class CancelSelectionClickListener implements View.OnClickListener {
	final SelectGroupActivity activity;

	CancelSelectionClickListener(SelectGroupActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View v) {
		AppLogger.logGestureEvent("mButtonToolbar NegativeButton Clicked", SelectGroupActivity.class);
		activity.setResult(Activity.RESULT_CANCELED);
		activity.finish();
	}
}
