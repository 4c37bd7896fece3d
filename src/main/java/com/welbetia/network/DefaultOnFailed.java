/*
 * No-op action, the default gap error callback of TimeInAppTracker.
 */
package com.welbetia.network;

final class DefaultOnFailed implements io.reactivex.functions.Action {
    public static final DefaultOnFailed INSTANCE = new DefaultOnFailed();

    @Override
    public final void run() {
    }
}
