/*
 * On each broadcast, logs receipt and asks the app component's environment object to send and
 * record its event.
 */
package com.welbetia.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppLogger;

public class PlentyUpdates extends BroadcastReceiver {
	@Override
	public void onReceive(final Context context, final Intent intent) {
		AppLogger.logInfo("onReceive", PlentyUpdates.class);
		Alaska.getInstance().getAppComponent().getAlaskaEnvironment().sendAndRecordEvent();
	}
}
