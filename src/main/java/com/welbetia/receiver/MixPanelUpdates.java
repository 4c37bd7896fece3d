/*
 * Sends the event tracker's update on each broadcast. When the remote config flag
 * enable_network_checking_in_mixpanel_update is set, it first checks connectivity through the
 * application context and drops the update if there is no connection.
 */
package com.welbetia.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppLogger;
import com.welbetia.coreconfig.RemoteConfig;
import com.welbetia.network.ConfigEntries;
import com.welbetia.util.NetworkUtils;

public class MixPanelUpdates extends BroadcastReceiver {
	@Override
	public void onReceive(final Context context, final Intent intent) {
		AppLogger.logInfo("onReceive", MixPanelUpdates.class);


		ConfigEntries configEntries = Alaska.getEventTracker();
		boolean enableNetWorkTest = RemoteConfig.getInstance()
				.getBoolean("enable_network_checking_in_mixpanel_update");
		if (enableNetWorkTest) {
			AppLogger.logInfo("Mixpanel:start network testing before sending mixpanel update");
			boolean isNetworkOnline = NetworkUtils.isConnected(Alaska
					.getInstance().getApplicationContext());
			if (isNetworkOnline) {
				configEntries.sendUpdate(context);
			} else {
				AppLogger.logInfo("Mixpanel:Phone has no network connection. drop the mixpanel update");
			}
		} else {
			// With the flag off, the update is sent without any connectivity check.
			configEntries.sendUpdate(context);
		}
	}

}
