package com.welbetia.assetssharing;

import com.welbetia.assetssharing.model.IdsToken;

/**
 * Same as BusServiceFromIdsToken: one new API per token, with the prefix read at call time.
 */
final class BusServiceFromTokenAvatar<T, R> implements b.b.d.g_2 {
    final AvatarService service;

    @Override
    public final Object a(Object idsToken) {
        IdsToken it = (IdsToken)idsToken;
        return BusApiFactory.createBusServiceApi(this.service.getFqdnPrefix(), it);
    }

    BusServiceFromTokenAvatar(AvatarService service) {
        super();
        this.service = service;
    }
}
