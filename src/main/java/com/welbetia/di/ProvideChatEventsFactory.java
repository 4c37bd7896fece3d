/*
 * Returns a new ChatEvents from the module's static provider on each get, so no two callers share
 * one.
 */
package com.welbetia.di;

import com.welbetia.analytics.ChatEvents;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ProvideChatEventsFactory implements Factory<ChatEvents> {

    private final AppModule module;

    @Override
    public final ChatEvents get() {
        return (ChatEvents) Preconditions.checkNotNull(AppModule.provideChatEvents(),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    private ProvideChatEventsFactory(AppModule module) {
        assert module != null;
        this.module = module;
    }

    /**
     * The only way to build this factory, since the constructor is private. The assert on module
     * runs only when assertions are enabled.
     */
    public static Factory<ChatEvents> create(AppModule module) {
        return new ProvideChatEventsFactory(module);
    }
}
