package com.welbetia.assetssharing;

import b.b.x;

import com.welbetia.assetssharing.model2.AssetVariantsResponse;
import com.welbetia.assetssharing.model2.DirectUploadUrlResponse;
import com.welbetia.assetssharing.model2.DirectUrlResponse;

import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Url;

public interface AssetServiceApi {

    @GET
    x<DirectUploadUrlResponse> getUploadUrl(@Url String url);

    @POST
    x<DirectUrlResponse> getDownloadUrl(@Url String url);

    /**
     * Returns b.b.b_2 rather than x like the other methods, so no response body is read.
     */
    @DELETE
    b.b.b_2 deleteAvatarSuccess(@Url String url);

    @POST
    x<AssetVariantsResponse> uploadAvatarSuccess(@Url String url);

}
