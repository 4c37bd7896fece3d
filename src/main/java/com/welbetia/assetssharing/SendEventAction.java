/*
 * Action that, when run, sends the data store a request built by AppRequestFactory from the
 * request id given at construction.
 */
package com.welbetia.assetssharing;

import com.welbetia.model.DataStore;

final class SendEventAction implements io.reactivex.functions.Action {
    AssetSharingService2 service;
    String requestId;

    @Override
    public final void run() {
        this.service.bbmds.send(DataStore.AppRequestFactory.createRequest(this.requestId));
    }

    SendEventAction(AssetSharingService2 service, String requestId) {
        this.service = service;
        this.requestId = requestId;
    }
}
