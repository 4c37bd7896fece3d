/*
 * Given a registration id, deletes the user's avatar in two branches that share one server call.
 * The response is unwrapped and cached. One branch tells the data store the avatar was deleted,
 * and the other asks the asset server to delete the stored file. The merged result is reported to
 * analytics, and the shared uploading flag stays true while it runs.
 */
package com.welbetia.assetssharing;

import io.reactivex.Single;

final class DeleteAvatarFlow<T, R> implements io.reactivex.functions.Function {
    final AssetSharingService2 service;
    final Single idsToken;

    @Override
    public final R apply(Object it) {
        Long regId = (Long) it;
    	kotlin.jvm.internal.Intrinsics.checkParameterIsNotNull(regId, "it");
        
        AvatarService busClient = service.busClient;
        // cache() makes both branches below reuse one deleteAvatar2 call. A non-2xx response
        // becomes an HttpException in both branches.
        Single response = busClient.deleteAvatar2(this.idsToken, regId.longValue())
                .flatMap(ResponseUnwrapper.INSTANCE)
                .cache();
        io.reactivex.Completable notifyDeleted = response.observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .flatMapCompletable(new DeleteSuccessMapper(this));
        io.reactivex.Completable deleteOnServer = response.filter(ResponseSuccessPredicate.INSTANCE)
                .flatMapCompletable(DeleteTokenMapper.INSTANCE);
        io.reactivex.functions.Predicate predicate = io.reactivex.internal.functions.Functions.alwaysTrue();
        io.reactivex.internal.functions.ObjectHelper.requireNonNull(predicate, "predicate is null");
        // Any failure of the asset-server delete, including a missing token or URL, is turned into
        // completion. Only the data-store branch can therefore fail the merged result.
        io.reactivex.Completable deleteIgnoringErrors = io.reactivex.plugins.RxJavaPlugins.onAssembly(new io.reactivex.internal.operators.completable.CompletableOnErrorComplete(deleteOnServer, predicate));

        return (R) 
        io.reactivex.Completable.mergeArray((io.reactivex.CompletableSource) notifyDeleted, (io.reactivex.CompletableSource) deleteIgnoringErrors)
                .doOnEvent(new DeleteResultHandler(this)).doFinally(DeleteCompleteAction.INSTANCE)
                .doOnSubscribe(DeleteStartHandler.INSTANCE);
    }
    
    DeleteAvatarFlow(AssetSharingService2 service, Single idsToken) {
        this.service = service;
        this.idsToken = idsToken;
    }
}
