package com.welbetia.media.preview;

import com.welbetia.analytics.AnalyticsTracker;
import com.welbetia.coreconfig.RemoteConfig;

import dagger.MembersInjector;
import javax.inject.Provider;

/**
 * Fills a MediaPreviewActivity's conversationHelper and analytics fields from two providers,
 * asking each provider again on every injectMembers call.
 */
public final class MediaPreviewActivity_MembersInjector implements MembersInjector<MediaPreviewActivity> {

    private final Provider<RemoteConfig> conversationHelperProvider;
    private final Provider<AnalyticsTracker> analyticsProvider;

    private MediaPreviewActivity_MembersInjector(Provider<RemoteConfig> conversationHelperProvider,
            Provider<AnalyticsTracker> analyticsProvider) {
        // These asserts run only when Java assertions are enabled; otherwise a null provider is
        // stored and surfaces as a NullPointerException in injectMembers.
        assert conversationHelperProvider != null;
        this.conversationHelperProvider = conversationHelperProvider;
        assert analyticsProvider != null;
        this.analyticsProvider = analyticsProvider;
    }

    public static MembersInjector<MediaPreviewActivity> create(Provider<RemoteConfig> conversationHelperProvider,
            Provider<AnalyticsTracker> analyticsProvider) {
        return new MediaPreviewActivity_MembersInjector(conversationHelperProvider, analyticsProvider);
    }

    @Override
    public void injectMembers(MediaPreviewActivity instance) {
        // A null activity is rejected up front, before either provider is asked.
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        instance.conversationHelper = conversationHelperProvider.get();
        instance.analytics = analyticsProvider.get();
    }

}
