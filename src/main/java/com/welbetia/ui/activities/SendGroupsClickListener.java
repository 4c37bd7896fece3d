/*
 * Handles SelectGroupActivity's send button in multi-select mode: it logs the tap and returns
 * RESULT_OK with the selected group uris, plus the caller's uris and pins when they are non-empty.
 * It then finishes the activity.
 */
package com.welbetia.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.zennonix.app.AppLogger;

final class SendGroupsClickListener implements View.OnClickListener {
	final SelectGroupActivity activity;

	SendGroupsClickListener(SelectGroupActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View v) {
		AppLogger.logGestureEvent("mButtonToolbar PositiveButton Clicked", SelectGroupActivity.class);
		Intent result = new Intent();
		// Hands over the activity's own list instance; the button is enabled only while that list
		// is non-empty.
		result.putStringArrayListExtra("com.welbetia.selectedgroupuri", activity.selectedGroupUris);
		if (activity.selectedUris != null && activity.selectedUris.size() > 0) {
			result.putStringArrayListExtra("com.welbetia.selecteduris", activity.selectedUris);
		}
		if (activity.selectedPins != null && activity.selectedPins.size() > 0) {
			result.putStringArrayListExtra("com.welbetia.selectedpins", activity.selectedPins);
		}
		activity.setResult(Activity.RESULT_OK, result);
		activity.finish();
	}
}
