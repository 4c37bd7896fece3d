/*
 * Dagger factory that builds a StickerPacksEndpoint with a RemoteConfig from its provider and then
 * runs the members injector on the new instance.
 */
package com.welbetia.stickers.endpoints;

import com.welbetia.coreconfig.RemoteConfig;

import javax.inject.Provider;

import dagger.MembersInjector;
import dagger.internal.Factory;

public final class StickerPacksEndpointFactory implements Factory<StickerPacksEndpoint> {
    private final MembersInjector<StickerPacksEndpoint> endpointMembersInjector;
    private final Provider<RemoteConfig> configProvider;

    @Override
    public final StickerPacksEndpoint get() {
        // Constructor injection comes first, so the endpoint exists before injectMembers sets
        // whatever members the injector handles.
        StickerPacksEndpoint endpoint = new StickerPacksEndpoint(this.configProvider.get());
        this.endpointMembersInjector.injectMembers(endpoint);
        // Each call returns a newly built endpoint rather than a shared one.
        return endpoint;
    }

    private StickerPacksEndpointFactory(MembersInjector<StickerPacksEndpoint> membersInjector, Provider<RemoteConfig> provider) {
        // These checks run only when Java assertions are enabled.
        assert membersInjector != null;
        this.endpointMembersInjector = membersInjector;
        assert provider != null;
        this.configProvider = provider;
    }

    /**
     * The constructor is private, so callers can get the factory only through this method.
     */
    public static Factory<StickerPacksEndpoint> create(MembersInjector<StickerPacksEndpoint> membersInjector, Provider<RemoteConfig> provider) {
        return new StickerPacksEndpointFactory(membersInjector, provider);
    }
}
