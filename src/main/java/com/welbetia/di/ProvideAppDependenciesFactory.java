/*
 * Hands the injector an AppDependencies by calling AppModule.provideAppDependencies on each get()
 * and rejecting a null result. Callers obtain the factory only through create(), because the
 * constructor is private.
 */
package com.welbetia.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Each get() wraps the module's application in a new AppDependencies.
 */
public final class ProvideAppDependenciesFactory implements Factory<AppDependencies> {

    private final AppModule module;

    @Override
    public final AppDependencies get() {
        // A null from the module becomes a NullPointerException carrying this message, so the
        // injector never receives null from here.
        return (AppDependencies) Preconditions.checkNotNull(module.provideAppDependencies(),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    private ProvideAppDependenciesFactory(AppModule module) {
        assert module != null;
        this.module = module;
    }

    public static Factory<AppDependencies> create(AppModule module) {
        return new ProvideAppDependenciesFactory(module);
    }
}
