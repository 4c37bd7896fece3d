package com.welbetia.wallet;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.support.v4.b.j;

import c.c.b.i;

/**
 * Provides lifecycle API for wallet to react on external interaction.
 */
public final class WalletLifecycleHandler implements WalletLifecycleCallbacks {
    private final Application context;
    private final WalletConfig walletConfig;

    /**
     * Both dependencies are checked before being stored.
     */
    public WalletLifecycleHandler(Application context, WalletConfig walletConfig) {
        i.b(context, "context");
        i.b(walletConfig, "walletConfig");

        this.context = context;
        this.walletConfig = walletConfig;
    }

    /**
     * Both callbacks only pass each argument with its name to i.b; nothing else happens yet.
     */
    public final void onActivityCreated(Activity activity, Bundle params) {
        i.b(activity, "activity");
        i.b(params, "params");
    }

    public final void onFragmentCreated(j fragment, Bundle params) {
        i.b(fragment, "fragment");
        i.b(params, "params");
    }
}
