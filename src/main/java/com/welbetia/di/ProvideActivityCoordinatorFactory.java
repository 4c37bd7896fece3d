/*
 * Produces an ActivityCoordinator on each get by calling the module's instance provider, and
 * rejects a null result.
 */
package com.welbetia.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ProvideActivityCoordinatorFactory implements Factory<ActivityCoordinator> {

    private final AppModule module;

    @Override
    public final ActivityCoordinator get() {
        // If the module returns null, checkNotNull throws NullPointerException with the message
        // shown; otherwise the coordinator passes through.
        return (ActivityCoordinator) Preconditions.checkNotNull(this.module.provideActivityCoordinator(),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    private ProvideActivityCoordinatorFactory(AppModule module) {
        assert module != null;
        this.module = module;
    }

    public static Factory<ActivityCoordinator> create(AppModule module) {
        return new ProvideActivityCoordinatorFactory(module);
    }
}
