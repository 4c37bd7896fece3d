/*
 * Map step used by uploadAvatarWithType, doing the same conversion as BusServiceFromIdsToken: each
 * IdsToken yields a newly built bus service API at the service's URL prefix.
 */
package com.welbetia.assetssharing;

import com.welbetia.assetssharing.model.IdsToken;

final class BusServiceFromTokenAvatar<T, R> implements io.reactivex.functions.Function {
    final AvatarService service;

    @Override
    public final Object apply(Object idsToken) {
        IdsToken it = (IdsToken)idsToken;
        return BusApiFactory.createBusServiceApi(this.service.getFqdnPrefix(), it);
    }

    BusServiceFromTokenAvatar(AvatarService service) {
        super();
        this.service = service;
    }
}
