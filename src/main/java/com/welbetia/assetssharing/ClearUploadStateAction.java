/*
 * Action that sends the service's data store a request built by AppRequestFactory from an empty
 * request id.
 */
package com.welbetia.assetssharing;

import com.welbetia.model.DataStore;

final class ClearUploadStateAction implements io.reactivex.functions.Action {
    AssetSharingService2 service;

    @Override
    public final void run() {
        this.service.bbmds.send(DataStore.AppRequestFactory.createRequest(""));
    }

    ClearUploadStateAction(AssetSharingService2 service) {
        this.service = service;
    }
}
