/*
 * Starts the service on connectivity broadcasts at most once per 15-second window, passing the
 * mock-service flag along.
 */
package com.welbetia.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppLogger;
import com.zennonix.app.BbmService;

public class ConnectivityChangeReceiver extends BroadcastReceiver {
	private static long lastStartTime = 0;

	@Override
	public void onReceive(Context context, Intent intent) {
		AppLogger.logInfo("onReceive", ConnectivityChangeReceiver.class);
		// lastStartTime starts at 0, so the first broadcast always starts the service; after a
		// start at t, a broadcast at t+15000 is skipped and one at t+15001 starts it.
		if (lastStartTime + 15000 < System.currentTimeMillis()) {
			Intent service = new Intent(context, BbmService.class);
			/* Pass on the mock service flag */
			service.putExtra("com.welbetia.BBMService.mock_service", Alaska.mockService);
			context.startService(service);
			lastStartTime = System.currentTimeMillis();
		}
	}
}
