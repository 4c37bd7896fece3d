/*
 * Map step of uploadAvatar that turns each emitted IdsToken into a new bus service API, built from
 * the service's URL prefix and that token.
 */
package com.welbetia.assetssharing;

import com.welbetia.assetssharing.model.IdsToken;

final class BusServiceFromIdsToken<T, R> implements io.reactivex.functions.Function {
    final AvatarService service;

    @Override
    public final Object apply(Object it) {
        IdsToken idsToken = (IdsToken)it;
        return BusApiFactory.createBusServiceApi(this.service.getFqdnPrefix(), idsToken);
    }

    BusServiceFromIdsToken(AvatarService service) {
        this.service = service;
    }
}
