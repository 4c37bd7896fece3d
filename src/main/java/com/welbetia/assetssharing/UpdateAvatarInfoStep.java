/*
 * flatMapCompletable step of uploadAvatarInfo that builds a new bus service API for each IdsToken.
 * It calls updateAvatarInfo with the stored regId and the variants wrapped in an
 * AssetServerConfig, and the returned chain completes when that call completes.
 */
package com.welbetia.assetssharing;

import com.welbetia.assetssharing.model.IdsToken;
import com.welbetia.assetssharing.model2.AssetServerConfig;
import com.welbetia.assetssharing.model2.AssetVariantsResponse;

final class UpdateAvatarInfoStep<T, R> implements io.reactivex.functions.Function {
    final AvatarService service;
    final long regId;
    final AssetVariantsResponse avatars;

    @Override
    public final Object apply(Object avatarUploadResponse) {
        IdsToken idsToken = (IdsToken)avatarUploadResponse;
        return BusApiFactory.createBusServiceApi(this.service.getFqdnPrefix(), idsToken).updateAvatarInfo(this.regId, new AssetServerConfig(this.avatars));
    }

    UpdateAvatarInfoStep(AvatarService service, long regId, AssetVariantsResponse avatars) {
        this.service = service;
        this.regId = regId;
        this.avatars = avatars;
    }
}
