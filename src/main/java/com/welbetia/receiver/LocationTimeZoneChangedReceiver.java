/*
 * On its broadcast, writes the main model's current time zone setting back unchanged and then
 * refreshes the model's time zone with the given context.
 */
package com.welbetia.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppLogger;

public class LocationTimeZoneChangedReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		AppLogger.logInfo("onReceive", LocationTimeZoneChangedReceiver.class);
		String timezoneSetting = Alaska.getMainModel().getTimeZoneSetting();

		/* Re-apply the current time zone setting, then refresh the time zone. */

		Alaska.getMainModel().setTimeZoneSetting(timezoneSetting);
		Alaska.getMainModel().refreshTimeZone(context);
	}
}
