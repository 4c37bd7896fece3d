/*
 * Given the upload token for a checksum, runs the rest of an avatar upload as one Completable. In
 * order, it requests the upload URL and puts the file, then reports the upload as completed and
 * receives the asset variants. It then sends those variants as avatar info, and finally posts
 * UploadStarted to the data store on the main thread. Every request goes through a client built
 * from the token value. A failure at any step ends the chain with that error.
 */
package com.welbetia.assetssharing;

import io.reactivex.Single;

import com.zennonix.app.AppLogger;
import com.welbetia.assetssharing.error.AssetSharingErrors;
import com.welbetia.assetssharing.model.BusToken;

final class UploadTokenFlowMapper<T, R> implements io.reactivex.functions.Function {
    
    final HashToUploadTokenMapper parent;
    final byte[] crc32;

    @Override
    public final R apply(Object o) {
        BusToken token = (BusToken) o;
        kotlin.jvm.internal.Intrinsics.checkParameterIsNotNull(token, "token");
        AssetSharingService2 service = this.parent.service;
        Single idsToken = this.parent.idsToken;
        String path = this.parent.path;
        byte[] crc32 = this.crc32;
        String mimeType = this.parent.mimeType;
        String tokenValue = token.token;
        kotlin.jvm.internal.Intrinsics.checkExpressionValueIsNotNull(tokenValue, "uploadToken.token");
        AssetUploadClient client = AssetUploadHelperKt.createApi(tokenValue);
        AppLogger.logInfo("AssetSharingService Upload Token Retrieved, retrieve upload url");
        String uploadLocationUrl = token.uploadLocationUrl;
        kotlin.jvm.internal.Intrinsics.checkExpressionValueIsNotNull(uploadLocationUrl, "uploadToken.uploadLocationUrl");
        // UploadUrlMapper puts the file to the URL returned for uploadLocationUrl, and this
        // Completable is the first step.
        io.reactivex.Completable upload = client
        		.requestUploadUrl(uploadLocationUrl)
						.flatMapCompletable(new UploadUrlMapper(service, token, path, crc32, mimeType, idsToken));
        String uploadCompletedUrl = token.uploadCompletedUrl;
        kotlin.jvm.internal.Intrinsics.checkExpressionValueIsNotNull(uploadCompletedUrl, "uploadToken.uploadCompletedUrl");
        kotlin.jvm.internal.Intrinsics.checkParameterIsNotNull(uploadCompletedUrl, "uploadCompletedUrl");
        // Errors of the completed call are replaced by the error mapper's result for the upload
        // completed step, so failures here can be told apart from failures of the put.
        Single completed = client.api.uploadAvatarSuccess(uploadCompletedUrl).onErrorResumeNext(new FunctionAdapter(AssetSharingErrors.mapToSingleError("upload completed")));
        kotlin.jvm.internal.Intrinsics.checkExpressionValueIsNotNull(completed, "api.uploadAvatarSuccess(\u2026e(STEP_UPLOAD_COMPLETED))");
        io.reactivex.functions.Consumer onSubscribe = UploadSucceededHandler.INSTANCE;
        io.reactivex.internal.functions.ObjectHelper.requireNonNull(onSubscribe, "onSubscribe is null");
        
        // andThen subscribes to the completed call only after the put ends, and to the final event
        // action only after the avatar info update ends. observeOn moves that event onto the main
        // thread.
        return (R) upload
                .andThen((io.reactivex.CompletableSource) io.reactivex.plugins.RxJavaPlugins.onAssembly(new io.reactivex.internal.operators.single.SingleDoOnSubscribe(completed, onSubscribe))
                		.flatMapCompletable(new MapperAdapter((kotlin.jvm.functions.Function1)(new RetrieveDownloadUrlFunction(service, idsToken)))))
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .andThen((io.reactivex.CompletableSource) io.reactivex.Completable.fromAction(new UploadCompletedAction(service, token, path, crc32, mimeType, idsToken)));
    }

    UploadTokenFlowMapper(HashToUploadTokenMapper parent, byte[] crc32) {
        this.parent = parent;
        this.crc32 = crc32;
    }
}
