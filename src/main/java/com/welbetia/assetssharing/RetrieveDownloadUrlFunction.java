package com.welbetia.assetssharing;

import b.b.x;

import com.zennonix.app.AppLogger;
import com.welbetia.assetssharing.model2.AssetVariantsResponse;
import com.welbetia.reactive.AssetSchedulers;

/**
 * Takes the asset variants response returned after an upload and stores it as avatar info. The
 * registration id is read from the data store.
 */
final class RetrieveDownloadUrlFunction extends c.c.b.j implements c.c.a.b_2 {
    final AssetSharingService2 service;
    final x idsToken;

    @Override
    public final Object a(Object o) {
        AssetVariantsResponse response = (AssetVariantsResponse) o;
				c.c.b.i.b(response, "response");
        AppLogger.logInfo("AssetSharingService Download url retrieved, update avatar info " + response);
        x<Long> regId = BusApiFactory.fetchRegIdFromDataStore(this.service.bbmds).b(b.b.a.b.a_2.a());
        return regId.a(AssetSchedulers.getAssetSchedulers())
						.b((b.b.d.g_2) new PutAvatarInfoMapper(this, response));
    }

    RetrieveDownloadUrlFunction(AssetSharingService2 service, x idsToken) {
        super(1);
        this.service = service;
        this.idsToken = idsToken;
    }
}
