/*
 * Supplies the device locale to a Dagger component from AppModule's static provider, and rejects a
 * null result before it reaches the component.
 */
package com.welbetia.di;

import com.welbetia.util.DeviceLocale;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Each get() reads the device locale anew; the component keeps the first one (DoubleCheck).
 */
public final class ProvideDeviceLocaleFactory implements Factory<DeviceLocale> {

    private final AppModule module;

    @Override
    public final DeviceLocale get() {
        // A null from provideDeviceLocale throws NullPointerException with this message.
        return (DeviceLocale) Preconditions.checkNotNull(AppModule.provideDeviceLocale(),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    private ProvideDeviceLocaleFactory(AppModule module) {
        assert module != null;
        this.module = module;
    }

    /**
     * The constructor is private, so create is the only way to get this factory.
     */
    public static Factory<DeviceLocale> create(AppModule module) {
        return new ProvideDeviceLocaleFactory(module);
    }
}
