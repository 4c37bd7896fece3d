/*
 * Retrofit endpoints under domains/bbm/user/{user_reg_id} for asset and avatar upload links,
 * updating the avatar info and deleting the avatar. Every call takes the numeric registration ID
 * as a path segment.
 */
package com.welbetia.assetssharing;

import io.reactivex.Single;

import com.welbetia.assetssharing.model2.AssetServerConfig;
import com.welbetia.assetssharing.model2.TokenResponse;
import com.welbetia.assetssharing.model2.UploadLinksResponse;

import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * deleteAvatar wraps its body in Response, so the caller sees the HTTP status, and a non-2xx
 * answer arrives as a value rather than an error; updateAvatarInfo returns a Completable and reads
 * no body.
 */
public interface BusServiceAPI {

    // Return the upload location(s) of the asset
    @GET("domains/bbm/user/{user_reg_id}/assets/upload")
    Single<UploadLinksResponse> getAssetUploadUrl(@Path("user_reg_id") long userRegId, @Query("type") String type, @Query("crc32c") String crc32c);

    // Return the upload location(s) of the avatar asset
    @GET("domains/bbm/user/{user_reg_id}/assets/avatar/upload")
    Single<UploadLinksResponse> getAvatarAssetTokenForUpload(@Path("user_reg_id") long userRegId, @Query("type") String type,
            @Query("md5") String md5,
            @Query("crc32c") String crc32c);

    // Update the avatar info.
    @PUT("domains/bbm/user/{user_reg_id}/avatar/asset")
    io.reactivex.Completable updateAvatarInfo(@Path("user_reg_id") long userRegId, @Body AssetServerConfig config);

    // Delete the avatar.
    @DELETE("domains/bbm/user/{user_reg_id}/avatar/asset")
    Single<Response<TokenResponse>> deleteAvatar(@Path("user_reg_id") long userRegId);
}
