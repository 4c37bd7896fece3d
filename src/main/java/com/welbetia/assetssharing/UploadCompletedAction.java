/*
 * Action run last in the upload chain, after UploadTokenFlowMapper moves to the main thread. It
 * sends an UploadStarted event carrying the file path to the data store. The event goes out only
 * after the avatar info update has completed.
 */
package com.welbetia.assetssharing;

import io.reactivex.Single;

import com.welbetia.assetssharing.model.BusToken;
import com.welbetia.model.ChannelConstants;

final class UploadCompletedAction implements io.reactivex.functions.Action {
    AssetSharingService2 service;
    BusToken token;
    String path;
    byte[] crc32;
    String mimeType;
    Single idsToken;

    @Override
    public final void run() {
        this.service.bbmds.send(new ChannelConstants.ChannelKind.UploadStarted(this.path));
    }

    UploadCompletedAction(AssetSharingService2 service, 
    		BusToken token, 
    		String path, 
    		byte[] crc32, 
    		String mimeType, 
    		Single idsToken) {
        this.service = service;
        this.token = token;
        this.path = path;
        this.crc32 = crc32;
        this.mimeType = mimeType;
        this.idsToken = idsToken; 
    }
}
