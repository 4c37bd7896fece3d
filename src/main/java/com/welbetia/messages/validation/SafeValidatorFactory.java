/*
 * Builds SafeValidator instances for Dagger. Each get() call takes a RemoteConfig from the
 * injected provider and wraps it in a new validator. The constructor is private, so create() is
 * the only way to obtain a factory.
 */
package com.welbetia.messages.validation;

import com.welbetia.coreconfig.RemoteConfig;

import dagger.internal.Factory;
import javax.inject.Provider;

public final class SafeValidatorFactory implements Factory<SafeValidator> {

    private final Provider<RemoteConfig> provider;

    @Override
    public final SafeValidator get() {
        return new SafeValidator(provider.get());
    }

    private SafeValidatorFactory(Provider<RemoteConfig> provider) {
        assert provider != null;
        this.provider = provider;
    }

    public static Factory<SafeValidator> create(
            Provider<RemoteConfig> provider) {
        return new SafeValidatorFactory(provider);
    }
}
