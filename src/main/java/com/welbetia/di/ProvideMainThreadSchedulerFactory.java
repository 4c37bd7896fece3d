/*
 * Returns, on each get, what HandlerExecutor.getInstance() gives, typed as MainThreadScheduler,
 * through the module's static provider.
 */
package com.welbetia.di;

import com.welbetia.util.MainThreadScheduler;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ProvideMainThreadSchedulerFactory implements Factory<MainThreadScheduler> {

    private final AppModule module;

    @Override
    public final MainThreadScheduler get() {
        // Unlike most factories here, this builds no new object. It fails with
        // NullPointerException only if getInstance returns null.
        return (MainThreadScheduler) Preconditions.checkNotNull(AppModule.provideMainThreadScheduler(),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    private ProvideMainThreadSchedulerFactory(AppModule module) {
        assert module != null;
        this.module = module;
    }

    public static Factory<MainThreadScheduler> create(AppModule module) {
        return new ProvideMainThreadSchedulerFactory(module);
    }
}
