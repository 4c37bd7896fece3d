/*
 * On any broadcast it checks the account state. When the account is not authorized, it disables
 * the receivers handled by ReceiverDisabler, which also schedules or posts the setup notification,
 * and then kills its own process. For boot-completed it only writes a warning log.
 */
package com.welbetia.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Process;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppLogger;
import com.welbetia.nativeservice.AccountState;

public class BootCompletedReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		AppLogger.logInfo("onReceive", BootCompletedReceiver.class);

		if (Alaska.getInstance().getConnectionState() != AccountState.AccountStatus.AUTHORIZED) {
		    AppLogger.logInfo("No credential, self death.");
		    ReceiverDisabler.disableReceivers(context);
		    Process.killProcess(Process.myPid());
		}

		String action = intent.getAction();
		if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
			AppLogger.logWarning("Auto start the BBM service");
		}
	}
}
