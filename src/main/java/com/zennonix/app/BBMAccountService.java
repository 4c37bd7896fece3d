/*
 * Keeps one ContactsSyncAccountAuthenticator in a static field that every instance of this service
 * shares. onCreate builds it once, under a lock, from the application context, and onBind returns
 * that authenticator's binder.
 */
package com.zennonix.app;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.welbetia.contacts.ContactsSyncAccountAuthenticator;

public final class BBMAccountService extends Service {

	//Lazily instantiated singleton.
	private static ContactsSyncAccountAuthenticator core = null;
	private static final Object lock = new Object();

	@Override
	public final void onCreate() {
		super.onCreate();
		synchronized (lock) {
			if (core == null) {
				core = new ContactsSyncAccountAuthenticator(getApplicationContext());
			}
		}
	}
	
	@Override
	public final IBinder onBind(final Intent intent) {
		return core.getIBinder();
	}

}
