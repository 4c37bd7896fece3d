/*
 * flatMap step of deleteAvatar2 that builds a bus service API from each IdsToken. It returns that
 * API's deleteAvatar call for the regId fixed at construction, so the delete waits for the token.
 */
package com.welbetia.assetssharing;

import com.welbetia.assetssharing.model.IdsToken;

final class DeleteAvatarStep<T, R> implements io.reactivex.functions.Function {
    final AvatarService service;
    final long regId;

    @Override
    public final Object apply(Object avatarUploadResponse) {
        IdsToken idsToken = (IdsToken)avatarUploadResponse;
        return BusApiFactory.createBusServiceApi(this.service.getFqdnPrefix(), idsToken).deleteAvatar(this.regId);
    }

    DeleteAvatarStep(AvatarService avatarService, long regId) {
        this.service = avatarService;
        this.regId = regId;
    }
}
