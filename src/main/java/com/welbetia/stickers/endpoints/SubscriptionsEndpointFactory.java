/*
 * Dagger factory that builds a SubscriptionsEndpoint with a RemoteConfig from its provider and
 * then runs the members injector on the new instance.
 */
package com.welbetia.stickers.endpoints;

import com.welbetia.coreconfig.RemoteConfig;

import javax.inject.Provider;

import dagger.MembersInjector;
import dagger.internal.Factory;

public final class SubscriptionsEndpointFactory implements Factory<SubscriptionsEndpoint> {
    private final MembersInjector<SubscriptionsEndpoint> endpointMembersInjector;
    private final Provider<RemoteConfig> configProvider;

    @Override
    public final SubscriptionsEndpoint get() {
        // Constructor injection comes first, so the endpoint exists before injectMembers sets
        // whatever members the injector handles.
        SubscriptionsEndpoint endpoint = new SubscriptionsEndpoint(this.configProvider.get());
        this.endpointMembersInjector.injectMembers(endpoint);
        // Each call returns a newly built endpoint rather than a shared one.
        return endpoint;
    }

    private SubscriptionsEndpointFactory(MembersInjector<SubscriptionsEndpoint> membersInjector, Provider<RemoteConfig> provider) {
        // These checks run only when Java assertions are enabled.
        assert membersInjector != null;
        this.endpointMembersInjector = membersInjector;
        assert provider != null;
        this.configProvider = provider;
    }

    /**
     * The constructor is private, so callers can get the factory only through this method.
     */
    public static Factory<SubscriptionsEndpoint> create(MembersInjector<SubscriptionsEndpoint> membersInjector, Provider<RemoteConfig> provider) {
        return new SubscriptionsEndpointFactory(membersInjector, provider);
    }
}
