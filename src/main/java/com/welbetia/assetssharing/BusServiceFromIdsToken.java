package com.welbetia.assetssharing;

import com.welbetia.assetssharing.model.IdsToken;

/**
 * Builds a new API from the service's current prefix and the incoming token on every call.
 */
final class BusServiceFromIdsToken<T, R> implements b.b.d.g_2 {
    final AvatarService service;

    @Override
    public final Object a(Object it) {
        IdsToken it2 = (IdsToken)it;
        return BusApiFactory.createBusServiceApi(this.service.getFqdnPrefix(), it2);
    }

    BusServiceFromIdsToken(AvatarService service) {
        this.service = service;
    }
}
