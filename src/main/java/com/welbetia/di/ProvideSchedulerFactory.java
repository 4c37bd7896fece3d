/*
 * Supplies RxJava's io() scheduler through ServiceModule.provideScheduler. The module method takes
 * no inputs, so the factory holds only the module.
 */
package com.welbetia.di;

import io.reactivex.Scheduler;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * The scheduler the featured stickers are fetched on; scoped by the component.
 */
public final class ProvideSchedulerFactory implements Factory<Scheduler> {
    private final ServiceModule module;

    private ProvideSchedulerFactory(ServiceModule module) {
        assert module != null;
        this.module = module;
    }

    @Override
    public Scheduler get() {
        // Schedulers.io() returns RxJava's shared IO scheduler, so repeated calls hand out the
        // same pool.
        return Preconditions.checkNotNull(module.provideScheduler(), "Cannot return null from a non-@Nullable @Provides method");
    }

    public static Factory<Scheduler> create(ServiceModule module) {
        return new ProvideSchedulerFactory(module);
    }
}
