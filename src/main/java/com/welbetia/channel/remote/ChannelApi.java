/*
 * Retrofit interface for the channels service with one GET call: it requests avatar upload links
 * for a channel, sending the content type and CRC32C hash as query parameters.
 */
package com.welbetia.channel.remote;

import io.reactivex.Single;

import com.welbetia.assetssharing.model2.UploadLinksResponse;

import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface ChannelApi {
    @GET(value = "/bbmchannels/channels/{channel_id}/assets/avatar/upload")
    Single<UploadLinksResponse> getAvatarToken(@Path(value = "channel_id") String channelId, @Query(value = "type") String contentType, @Query(value = "crc32c") String contentHash);
}
