/*
 * Returns a new ContactEvents from the module's static provider on each get, so every caller
 * receives its own instance.
 */
package com.welbetia.di;

import com.welbetia.analytics.ContactEvents;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ProvideContactEventsFactory implements Factory<ContactEvents> {

    private final AppModule module;

    @Override
    public final ContactEvents get() {
        return (ContactEvents) Preconditions.checkNotNull(AppModule.provideContactEvents(),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    private ProvideContactEventsFactory(AppModule module) {
        assert module != null;
        this.module = module;
    }

    /**
     * The sole entry point, since the constructor is private. The null check on module is an
     * assert and runs only with assertions enabled.
     */
    public static Factory<ContactEvents> create(AppModule module) {
        return new ProvideContactEventsFactory(module);
    }
}
