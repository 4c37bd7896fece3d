/*
 * Keeps the application and wallet configuration it is created with; both lifecycle callbacks only
 * check that their arguments are non-null and do nothing else.
 */
package com.welbetia.wallet;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import kotlin.jvm.internal.Intrinsics;

/**
 * Provides lifecycle API for wallet to react on external interaction.
 */
public final class WalletLifecycleHandler implements WalletLifecycleCallbacks {
    private final Application context;
    private final WalletConfig walletConfig;

    /**
     * Both arguments are checked before being stored, so a handler never holds null.
     */
    public WalletLifecycleHandler(Application context, WalletConfig walletConfig) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        Intrinsics.checkParameterIsNotNull(walletConfig, "walletConfig");

        this.context = context;
        this.walletConfig = walletConfig;
    }

    public final void onActivityCreated(Activity activity, Bundle params) {
        Intrinsics.checkParameterIsNotNull(activity, "activity");
        // The Bundle is checked like the activity, so callers must pass a non-null one; null
        // throws here.
        Intrinsics.checkParameterIsNotNull(params, "params");
    }

    public final void onFragmentCreated(Fragment fragment, Bundle params) {
        Intrinsics.checkParameterIsNotNull(fragment, "fragment");
        Intrinsics.checkParameterIsNotNull(params, "params");
    }
}
