/*
 * Returns a new SetupController from the module's static provider on each get, so two injections
 * through it receive two controllers.
 */
package com.welbetia.di;

import com.welbetia.setup.SetupController;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ProvideSetupControllerFactory implements Factory<SetupController> {

    private final AppModule module;

    @Override
    public final SetupController get() {
        return (SetupController) Preconditions.checkNotNull(AppModule.provideSetupController(),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    private ProvideSetupControllerFactory(AppModule module) {
        assert module != null;
        this.module = module;
    }

    public static Factory<SetupController> create(AppModule module) {
        return new ProvideSetupControllerFactory(module);
    }
}
