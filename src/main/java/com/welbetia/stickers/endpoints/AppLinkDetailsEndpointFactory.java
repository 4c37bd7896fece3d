/*
 * Dagger factory that builds an AppLinkDetailsEndpoint with a RemoteConfig from its provider and
 * then runs the members injector on the new instance.
 */
package com.welbetia.stickers.endpoints;

import com.welbetia.coreconfig.RemoteConfig;

import javax.inject.Provider;

import dagger.MembersInjector;
import dagger.internal.Factory;

public final class AppLinkDetailsEndpointFactory implements Factory<AppLinkDetailsEndpoint> {
    private final MembersInjector<AppLinkDetailsEndpoint> endpointMembersInjector;
    private final Provider<RemoteConfig> configProvider;

    @Override
    public final AppLinkDetailsEndpoint get() {
        // Constructor injection comes first, so the endpoint exists before injectMembers sets
        // whatever members the injector handles.
        AppLinkDetailsEndpoint endpoint = new AppLinkDetailsEndpoint(this.configProvider.get());
        this.endpointMembersInjector.injectMembers(endpoint);
        // Each call returns a newly built endpoint rather than a shared one.
        return endpoint;
    }

    private AppLinkDetailsEndpointFactory(MembersInjector<AppLinkDetailsEndpoint> membersInjector, Provider<RemoteConfig> provider) {
        // These checks run only when Java assertions are enabled.
        assert membersInjector != null;
        this.endpointMembersInjector = membersInjector;
        assert provider != null;
        this.configProvider = provider;
    }

    /**
     * The constructor is private, so callers can get the factory only through this method.
     */
    public static Factory<AppLinkDetailsEndpoint> create(MembersInjector<AppLinkDetailsEndpoint> membersInjector, Provider<RemoteConfig> provider) {
        return new AppLinkDetailsEndpointFactory(membersInjector, provider);
    }
}
