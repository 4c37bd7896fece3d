/*
 * No-op action, the default callback run after the gap timer elapses.
 */
package com.welbetia.network;

final class DefaultOnSuccess implements io.reactivex.functions.Action {
    public static final DefaultOnSuccess INSTANCE = new DefaultOnSuccess();

    @Override
    public final void run() {
    }
}
