/*
 * Fills the two injectable fields of a VideoCompressorView from the providers given to create.
 * Each injectMembers call pulls a fresh value from each provider: the RemoteConfig goes into
 * assetSource and the AnalyticsTracker into eventBus.
 */
package com.welbetia.ui.widget;

import com.welbetia.analytics.AnalyticsTracker;
import com.welbetia.coreconfig.RemoteConfig;

import dagger.MembersInjector;
import javax.inject.Provider;

public final class VideoCompressorViewMembersInjector implements MembersInjector<VideoCompressorView> {
    private final Provider<RemoteConfig> remoteConfigProvider;
    private final Provider<AnalyticsTracker> analyticsTrackerProvider;

    @Override
    public final void injectMembers(VideoCompressorView videoCompressorView) {
        // A null target fails at once with a NullPointerException, before any provider is touched.
        if (videoCompressorView == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        videoCompressorView.assetSource = this.remoteConfigProvider.get();
        videoCompressorView.eventBus = this.analyticsTrackerProvider.get();
    }

    private VideoCompressorViewMembersInjector(Provider<RemoteConfig> remoteConfigProvider, Provider<AnalyticsTracker> analyticsTrackerProvider) {
        // These checks run only when the JVM has assertions enabled; otherwise a null provider
        // fails later, at injection time.
        assert remoteConfigProvider != null;
        this.remoteConfigProvider = remoteConfigProvider;
        assert analyticsTrackerProvider != null;
        this.analyticsTrackerProvider = analyticsTrackerProvider;
    }

    public static MembersInjector<VideoCompressorView> create(Provider<RemoteConfig> remoteConfigProvider, Provider<AnalyticsTracker> analyticsTrackerProvider) {
        return new VideoCompressorViewMembersInjector(remoteConfigProvider, analyticsTrackerProvider);
    }
}
