/*
 * Runs after the upload-completed call returns the asset variants. It logs the variants, then
 * fetches the registration id, subscribing on the main thread. It then moves to the asset
 * schedulers and lets PutAvatarInfoMapper send the variants as avatar info. The returned
 * Completable ends when that update ends.
 */
package com.welbetia.assetssharing;

import io.reactivex.Single;

import com.zennonix.app.AppLogger;
import com.welbetia.assetssharing.model2.AssetVariantsResponse;
import com.welbetia.reactive.AssetSchedulers;

final class RetrieveDownloadUrlFunction extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function1 {
    final AssetSharingService2 service;
    final Single idsToken;

    @Override
    public final Object invoke(Object o) {
        AssetVariantsResponse response = (AssetVariantsResponse) o;
				kotlin.jvm.internal.Intrinsics.checkParameterIsNotNull(response, "response");
        AppLogger.logInfo("AssetSharingService Download url retrieved, update avatar info " + response);
        Single<Long> regId = BusApiFactory.fetchRegId(this.service.bbmds).subscribeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread());
        return regId.observeOn(AssetSchedulers.getAssetSchedulers())
						.flatMapCompletable(new PutAvatarInfoMapper(this, response));
    }

    RetrieveDownloadUrlFunction(AssetSharingService2 service, Single idsToken) {
        super(1);
        this.service = service;
        this.idsToken = idsToken;
    }
}
