/*
 * Builds a new StickerPackLogger around an AnalyticsLogger fetched from its provider on each get.
 */
package com.welbetia.di;

import com.welbetia.analytics.StickerPackLogger;
import com.welbetia.analytics2.AnalyticsLogger;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class ProvideStickerPackLoggerFactory implements Factory<StickerPackLogger> {

    private final AppModule module;
    private final Provider<AnalyticsLogger> loggerProvider;

    @Override
    public final StickerPackLogger get() {
        // The logger is fetched once per get. If the provider is scoped, every StickerPackLogger
        // wraps the same logger. A null result throws NullPointerException.
        return (StickerPackLogger) Preconditions.checkNotNull(AppModule.provideStickerPackLogger(this.loggerProvider.get()),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    private ProvideStickerPackLoggerFactory(AppModule module,
                                            Provider<AnalyticsLogger> loggerProvider) {
        assert module != null;
        this.module = module;
        assert loggerProvider != null;
        this.loggerProvider = loggerProvider;
    }

    /**
     * Static entry point, since the constructor is private. The asserts catch a null argument only
     * when assertions are enabled.
     */
    public static Factory<StickerPackLogger> create(AppModule module,
                                                    Provider<AnalyticsLogger> loggerProvider) {
        return new ProvideStickerPackLoggerFactory(module, loggerProvider);
    }
}
