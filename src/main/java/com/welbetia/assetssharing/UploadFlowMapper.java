package com.welbetia.assetssharing;

import b.b.h_2;

import c.c.b.i;

import com.welbetia.assetssharing.model.BusToken;
import com.welbetia.assetssharing.model2.DirectUploadUrlResponse;

/**
 * Created per token. Turns the upload url response into the photo PUT followed by the completion
 * request, both keyed by the same feedId.
 */
final class UploadFlowMapper<T, R> implements b.b.d.g_2 {
    final AssetUploadClient $client;
    final BusToken $token;
    final TokenUploadMapper $uploadMapper;

    UploadFlowMapper(TokenUploadMapper tokenUploadMapper, AssetUploadClient assetUploadClient, BusToken busToken) {
        this.$uploadMapper = tokenUploadMapper;
        this.$client = assetUploadClient;
        this.$token = busToken;
    }

    // Uploads the photo, then fetches its download url.
    @Override
    public final Object a(Object o) {
        DirectUploadUrlResponse directUploadUrlResponse = (DirectUploadUrlResponse) o;
        i.b(directUploadUrlResponse, "response");
        h_2 putPhoto = AssetUploadHelperKt.putPhoto(this.$uploadMapper.$feedId, this.$uploadMapper.$photoPath, this.$uploadMapper.$crc32c, directUploadUrlResponse);
        AssetUploadClient client = this.$client;
        String feedId = this.$uploadMapper.$feedId;
        BusToken token = this.$token;
        i.a(token, "token");
        // The feed id is passed as the upload id, so progress and success states all carry the
        // feed id.
        org.a.b_2 completeUpload = (org.a.b_2) AssetUploadHelperKt.completeUpload(client, feedId, token);
        b.b.e.b.b_2.a(completeUpload, "other is null");
        return h_2.a(putPhoto, completeUpload);
    }
}
