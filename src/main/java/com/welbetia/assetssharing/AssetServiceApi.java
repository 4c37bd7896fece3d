/*
 * Retrofit endpoints for asset sharing that take the full request URL at call time through @Url,
 * returning upload, download and variant responses.
 */
package com.welbetia.assetssharing;

import io.reactivex.Single;

import com.welbetia.assetssharing.model2.AssetVariantsResponse;
import com.welbetia.assetssharing.model2.DirectUploadUrlResponse;
import com.welbetia.assetssharing.model2.DirectUrlResponse;

import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Url;

public interface AssetServiceApi {

    @GET
    Single<DirectUploadUrlResponse> getUploadUrl(@Url String url);

    /**
     * The download URL is fetched with POST rather than GET.
     */
    @POST
    Single<DirectUrlResponse> getDownloadUrl(@Url String url);

    /**
     * Returns io.reactivex.Completable rather than Single like the other methods, so no response body is read.
     */
    @DELETE
    io.reactivex.Completable deleteAvatarSuccess(@Url String url);

    @POST
    Single<AssetVariantsResponse> uploadAvatarSuccess(@Url String url);

}
