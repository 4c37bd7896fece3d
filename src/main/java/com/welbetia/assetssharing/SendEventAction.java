package com.welbetia.assetssharing;

import com.welbetia.model.DataStore;

final class SendEventAction implements b.b.d.a_2 {
    AssetSharingService2 service;
    String requestId;

    @Override
    public final void a() {
        // Sends an app request built from requestId to the data store when the action runs.
        this.service.bbmds.send(DataStore.AppRequestFactory.createRequest(this.requestId));
    }

    SendEventAction(AssetSharingService2 service, String requestId) {
        this.service = service;
        this.requestId = requestId;
    }
}
