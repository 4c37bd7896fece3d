/*
 * Maps a direct upload URL response to the sequence that PUTs the photo and then fetches its
 * download URL. It reads feedId, photoPath and crc32c from the TokenUploadMapper that created it,
 * and uses the client and token captured at creation.
 */
package com.welbetia.assetssharing;

import io.reactivex.Flowable;

import kotlin.jvm.internal.Intrinsics;

import com.welbetia.assetssharing.model.BusToken;
import com.welbetia.assetssharing.model2.DirectUploadUrlResponse;

final class UploadFlowMapper<T, R> implements io.reactivex.functions.Function {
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
    public final Object apply(Object o) {
        DirectUploadUrlResponse directUploadUrlResponse = (DirectUploadUrlResponse) o;
        Intrinsics.checkParameterIsNotNull(directUploadUrlResponse, "response");
        // feedId serves as the upload id, both in the progress events and in the final
        // UploadSuccess.
        Flowable putPhoto = AssetUploadHelperKt.putPhoto(this.$uploadMapper.$feedId, this.$uploadMapper.$photoPath, this.$uploadMapper.$crc32c, directUploadUrlResponse);
        AssetUploadClient client = this.$client;
        String feedId = this.$uploadMapper.$feedId;
        BusToken token = this.$token;
        Intrinsics.checkExpressionValueIsNotNull(token, "token");
        // completeUpload is assembled here, but it is subscribed only after putPhoto completes.
        org.reactivestreams.Publisher completeUpload = (org.reactivestreams.Publisher) AssetUploadHelperKt.completeUpload(client, feedId, token);
        io.reactivex.internal.functions.ObjectHelper.requireNonNull(completeUpload, "other is null");
        // With concat, a failed PUT ends the flow before completeUpload runs, so no download URL
        // is requested for a failed upload.
        return Flowable.concat(putPhoto, completeUpload);
    }
}
