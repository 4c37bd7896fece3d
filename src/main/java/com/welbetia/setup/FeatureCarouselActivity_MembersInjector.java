/*
 * Supplies the four injectable fields of a FeatureCarouselActivity from providers fixed when the
 * injector is built. Callers obtain the injector through create, then call injectMembers on each
 * activity instance. Every injectMembers call asks each provider again, so whether two activities
 * share an object depends on the providers themselves.
 */
package com.welbetia.setup;

import com.zennonix.app.AppSettings;
import com.welbetia.util.DeviceLocale;
import com.welbetia.util.MainThreadScheduler;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Fills four fields of FeatureCarouselActivity. Field and provider types differ by name: helper
 * gets AppSettings, tracker gets SetupController, settings gets MainThreadScheduler, and analytics
 * gets DeviceLocale.
 */
public final class FeatureCarouselActivity_MembersInjector implements MembersInjector<FeatureCarouselActivity> {
    private final Provider<AppSettings> helperProvider;
    private final Provider<SetupController> trackerProvider;
    private final Provider<MainThreadScheduler> settingsProvider;
    private final Provider<DeviceLocale> analyticsProvider;

    /**
     * create is the only way to build the injector, because the constructor is private.
     */
    public static MembersInjector<FeatureCarouselActivity> create(
            Provider<AppSettings> helperProvider,
            Provider<SetupController> trackerProvider,
            Provider<MainThreadScheduler> settingsProvider,
            Provider<DeviceLocale> analyticsProvider) {
        return new FeatureCarouselActivity_MembersInjector(
                helperProvider, trackerProvider, settingsProvider, analyticsProvider);
    }

    @Override
    public final void injectMembers(FeatureCarouselActivity instance) {
        // A null instance is rejected before any provider is asked for a value.
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        // Fields are filled in this fixed order; if one provider throws, the fields after it stay
        // unset.
        instance.helper = helperProvider.get();
        instance.tracker = trackerProvider.get();
        instance.settings = settingsProvider.get();
        instance.analytics = analyticsProvider.get();
    }

    private FeatureCarouselActivity_MembersInjector(Provider<AppSettings> helperProvider,
                                                    Provider<SetupController> trackerProvider,
                                                    Provider<MainThreadScheduler> settingsProvider,
                                                    Provider<DeviceLocale> analyticsProvider) {
        // These asserts only run when assertions are enabled; otherwise a null provider is
        // accepted here and fails later, at the first injectMembers call.
        assert helperProvider != null;
        this.helperProvider = helperProvider;
        assert trackerProvider != null;
        this.trackerProvider = trackerProvider;
        assert settingsProvider != null;
        this.settingsProvider = settingsProvider;
        assert analyticsProvider != null;
        this.analyticsProvider = analyticsProvider;
    }
}
