/*
 * Returns a new ThreadHelper from the module's static provider on each get, so callers never share
 * one through this factory.
 */
package com.welbetia.di;

import com.welbetia.util.ThreadHelper;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ProvideThreadHelperFactory implements Factory<ThreadHelper> {

    private final AppModule module;

    @Override
    public final ThreadHelper get() {
        // checkNotNull throws NullPointerException with the message shown if the provider returns
        // null.
        return (ThreadHelper) Preconditions.checkNotNull(AppModule.provideThreadHelper(),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    private ProvideThreadHelperFactory(AppModule module) {
        assert module != null;
        this.module = module;
    }

    public static Factory<ThreadHelper> create(AppModule module) {
        return new ProvideThreadHelperFactory(module);
    }
}
