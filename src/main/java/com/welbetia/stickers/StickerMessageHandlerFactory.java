/*
 * Dagger factory that builds a StickerMessageHandler from a DataStore provider and an
 * AnalyticsTracker provider, asking both providers again on every get.
 */
package com.welbetia.stickers;

import com.welbetia.analytics.AnalyticsTracker;
import com.welbetia.model.DataStore;

import javax.inject.Provider;

import dagger.internal.Factory;

public final class StickerMessageHandlerFactory implements Factory<StickerMessageHandler> {
    private final Provider<DataStore> storeProvider;
    private final Provider<AnalyticsTracker> busProvider;

    @Override
    public final StickerMessageHandler get() {
        // Each call constructs a new handler; whether the two dependencies are shared instances is
        // up to the providers.
        return new StickerMessageHandler(this.storeProvider.get(), this.busProvider.get());
    }

    private StickerMessageHandlerFactory(Provider<DataStore> storeProvider, Provider<AnalyticsTracker> busProvider) {
        // These checks run only when Java assertions are enabled.
        assert storeProvider != null;
        this.storeProvider = storeProvider;
        assert busProvider != null;
        this.busProvider = busProvider;
    }

    /**
     * The constructor is private, so callers can get the factory only through this method.
     */
    public static Factory<StickerMessageHandler> create(Provider<DataStore> storeProvider, Provider<AnalyticsTracker> busProvider) {
        return new StickerMessageHandlerFactory(storeProvider, busProvider);
    }
}
