/*
 * Requests an upload location from AssetServiceApi, replacing any request error with the one
 * AssetSharingErrors builds for the "get upload location" step.
 */
package com.welbetia.assetssharing;

import io.reactivex.Single;

import com.welbetia.assetssharing.error.AssetSharingErrors;
import com.welbetia.assetssharing.model2.DirectUploadUrlResponse;

public final class AssetUploadClient {

    final AssetServiceApi api;

    public AssetUploadClient(AssetServiceApi api) {
        this.api = api;
    }

    public final Single<DirectUploadUrlResponse> requestUploadUrl(String uploadLocationUrl) {
        // onErrorResumeNext leaves successful responses untouched.
        Single<DirectUploadUrlResponse> uploadUrl = this.api.getUploadUrl(uploadLocationUrl)
                .onErrorResumeNext(new FunctionAdapter(AssetSharingErrors.mapToSingleError("get upload location")));
        return uploadUrl;
    }
}
