/*
 * Forces a network status refresh for connectivity broadcasts.
 */
package com.welbetia.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.text.TextUtils;

import com.zennonix.app.AppLogger;
import com.welbetia.util.NetworkUtils;

public class NetworkChangeMonitor extends BroadcastReceiver {
	@Override
	public void onReceive(final Context context, final Intent intent) {
		AppLogger.logInfo("onReceive", NetworkChangeMonitor.class);
		// A null intent or an empty action also triggers a refresh; the null check comes first so
		// getAction is never called on null, and any other action is ignored.
		if (intent == null || TextUtils.isEmpty(intent.getAction()) || intent.getAction().compareTo(ConnectivityManager.CONNECTIVITY_ACTION) == 0) {
			NetworkUtils.refresh(context, true);
		}
	}

}
