/*
 * Android service that hands out the binder of a shared sync adapter, which is created once per
 * process under a static lock.
 */
package com.welbetia.contacts;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.zennonix.app.AppLogger;

public class ContactsSyncService extends Service {
    private static final Object lock = new Object();
    private static ContactsSyncAccountAuthenticator syncAdapter = null;

    @Override
    public void onCreate() {
        super.onCreate();
        synchronized (lock) {
            if (syncAdapter == null) {
                syncAdapter = new ContactsSyncAccountAuthenticator(getApplicationContext());
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        AppLogger.logDebug("ContactsSyncService.onBind: " + intent);
        // Android runs onCreate before onBind, so syncAdapter is already set here.
        return syncAdapter.getIBinder();
    }
}
