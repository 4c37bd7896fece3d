package com.welbetia.wallet;

import android.app.Application;

import kotlin.jvm.internal.Intrinsics;

/**
 * Utility initializer class to create wallet instance with given
 * wallet dependencies.
 */
public final class WalletFactory {
    public static final WalletFactoryDefaults defaults = new WalletFactoryDefaults((byte) 0);

    /**
     * Create wallet entry point.
     *
     * @param context      {@link Application}.
     * @param walletConfig {@link WalletConfig} instance with configuration for wallet.
     */
    public static final WalletLifecycleCallbacks createWallet(Application context, WalletConfig walletConfig) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        Intrinsics.checkParameterIsNotNull(walletConfig, "walletConfig");
        Intrinsics.checkParameterIsNotNull(context, "context");
        Intrinsics.checkParameterIsNotNull(walletConfig, "walletConfig");
        // Each call returns a new WalletLifecycleHandler; no instance is shared between calls.
        return new WalletLifecycleHandler(context, walletConfig);
    }

    public static final class WalletFactoryDefaults {
        private WalletFactoryDefaults() {
        }

        /**
         * The byte argument is ignored; this overload only exposes the private constructor.
         */
        public WalletFactoryDefaults(byte b) {
            this();
        }
    }
}
