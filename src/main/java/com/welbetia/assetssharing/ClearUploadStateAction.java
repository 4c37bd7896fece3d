package com.welbetia.assetssharing;

import com.welbetia.model.DataStore;

final class ClearUploadStateAction implements b.b.d.a_2 {
    AssetSharingService2 service;

    @Override
    public final void a() {
        // Works like SendEventAction, but the request is always built from an empty id.
        this.service.bbmds.send(DataStore.AppRequestFactory.createRequest(""));
    }

    ClearUploadStateAction(AssetSharingService2 service) {
        this.service = service;
    }
}
