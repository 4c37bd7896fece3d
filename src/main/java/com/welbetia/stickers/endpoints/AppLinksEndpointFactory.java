/*
 * Dagger factory that builds an AppLinksEndpoint with a RemoteConfig from its provider and then
 * runs the members injector on the new instance.
 */
package com.welbetia.stickers.endpoints;

import com.welbetia.coreconfig.RemoteConfig;

import javax.inject.Provider;

import dagger.MembersInjector;
import dagger.internal.Factory;

public final class AppLinksEndpointFactory implements Factory<AppLinksEndpoint> {
    private final MembersInjector<AppLinksEndpoint> endpointMembersInjector;
    private final Provider<RemoteConfig> configProvider;

    @Override
    public final AppLinksEndpoint get() {
        // Constructor injection comes first, so the endpoint exists before injectMembers sets
        // whatever members the injector handles.
        AppLinksEndpoint endpoint = new AppLinksEndpoint(this.configProvider.get());
        this.endpointMembersInjector.injectMembers(endpoint);
        // Each call returns a newly built endpoint rather than a shared one.
        return endpoint;
    }

    private AppLinksEndpointFactory(MembersInjector<AppLinksEndpoint> membersInjector, Provider<RemoteConfig> provider) {
        // These checks run only when Java assertions are enabled.
        assert membersInjector != null;
        this.endpointMembersInjector = membersInjector;
        assert provider != null;
        this.configProvider = provider;
    }

    /**
     * The constructor is private, so callers can get the factory only through this method.
     */
    public static Factory<AppLinksEndpoint> create(MembersInjector<AppLinksEndpoint> membersInjector, Provider<RemoteConfig> provider) {
        return new AppLinksEndpointFactory(membersInjector, provider);
    }
}
