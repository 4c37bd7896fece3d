package com.welbetia.wallet;

import android.app.Application;

import c.c.b.i;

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
        i.b(context, "context");
        i.b(walletConfig, "walletConfig");
        i.b(context, "context");
        i.b(walletConfig, "walletConfig");
        // Each call returns a new WalletLifecycleHandler; no instance is shared between calls.
        final WalletLifecycleCallbacks callback = (WalletLifecycleCallbacks) new WalletLifecycleHandler(context, walletConfig);
        return callback;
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
