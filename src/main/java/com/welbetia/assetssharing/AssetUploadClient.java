package com.welbetia.assetssharing;

import b.b.x;

import com.welbetia.assetssharing.error.AssetSharingErrors;
import com.welbetia.assetssharing.model2.DirectUploadUrlResponse;

/**
 * Wraps AssetServiceApi and gives its errors a label naming the step that failed.
 */
public final class AssetUploadClient {

    final AssetServiceApi api;

    public AssetUploadClient(AssetServiceApi api) {
        this.api = api;
    }

    public final x<DirectUploadUrlResponse> requestUploadUrl(String uploadLocationUrl) {
        // Errors are mapped through AssetSharingErrors with the label "get upload location", so
        // callers can tell this step's failures from those of later upload steps.
        x<DirectUploadUrlResponse> uploadUrl = this.api.getUploadUrl(uploadLocationUrl)
                .d((b.b.d.g_2) new FunctionAdapter(AssetSharingErrors.mapToSingleError("get upload location")));
        return uploadUrl;
    }
}
