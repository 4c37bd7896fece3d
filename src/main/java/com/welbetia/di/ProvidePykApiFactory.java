/*
 * Supplies InviteSuggestions by resolving a PykConfig on each get() and passing it to the static
 * AppModule.provideInviteSuggestions.
 */
package com.welbetia.di;

import com.welbetia.contacts2.InviteSuggestions;
import com.zennonix.app.PYK.PykConfig;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * The PYK suggestions from the PYK config; scoped by the component.
 */
public final class ProvidePykApiFactory implements Factory<InviteSuggestions> {
    private final AppModule module;
    private final Provider<PykConfig> configProvider;

    /**
     * The asserts reject null arguments only when assertions are enabled.
     */
    private ProvidePykApiFactory(AppModule module, Provider<PykConfig> configProvider) {
        assert module != null;
        this.module = module;
        assert configProvider != null;
        this.configProvider = configProvider;
    }

    @Override
    public InviteSuggestions get() {
        // A null result throws a NullPointerException with this message rather than handing null
        // to the caller.
        return Preconditions.checkNotNull(AppModule.provideInviteSuggestions(configProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
    }

    public static Factory<InviteSuggestions> create(AppModule module, Provider<PykConfig> configProvider) {
        return new ProvidePykApiFactory(module, configProvider);
    }
}
