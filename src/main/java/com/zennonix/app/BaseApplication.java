package com.zennonix.app;

import android.content.Context;

import com.welbetia.nativeservice.AccountState;
import com.welbetia.setup.SetupManager;

/**
 * What the application offers the screens about the program's start: the setup flow, whether setup
 * still stands in front of the main screen, and the state of the link to the service.
 */
public interface BaseApplication extends ServiceStateProvider {
    Context getApplicationContext();

    SetupManager getSetupManager();

    boolean isSetupBlocking();

    AccountState.AccountStatus getConnectionState();
}
