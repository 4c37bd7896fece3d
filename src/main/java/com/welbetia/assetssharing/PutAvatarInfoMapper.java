/*
 * Given the registration id, sends the asset variants response to the avatar service as the avatar
 * info. Retries are decided by shouldRetry, and an error that remains is mapped to the update
 * avatar info step before the result is logged.
 */
package com.welbetia.assetssharing;

import io.reactivex.Single;

import com.welbetia.assetssharing.error.AssetSharingErrors;
import com.welbetia.assetssharing.model2.AssetVariantsResponse;

final class PutAvatarInfoMapper<T, R> implements io.reactivex.functions.Function {
	final RetrieveDownloadUrlFunction parent;
	final AssetVariantsResponse response;

	@Override
	public final R apply(Object t) {
		Long id = (Long)t;
		kotlin.jvm.internal.Intrinsics.checkParameterIsNotNull(id, "it");
		AvatarService busClient = this.parent.service.busClient;
		Single idsToken = this.parent.idsToken;
		io.reactivex.Completable upload = busClient.uploadAvatarInfo(idsToken, id.longValue(), this.response);
		// Flowable retry passes the attempt count and the error to shouldRetry, and resubscribes
		// to the upload for as long as it returns true.
		io.reactivex.functions.BiPredicate retryPredicate = new BiPredicateWrapper(ShouldRetryFunction.INSTANCE);
		// retry through a flowable, driven by shouldRetry
		io.reactivex.Completable retried = io.reactivex.Completable.fromPublisher((upload instanceof io.reactivex.internal.fuseable.FuseToFlowable
				? ((io.reactivex.internal.fuseable.FuseToFlowable) upload).fuseToFlowable()
				: io.reactivex.plugins.RxJavaPlugins.onAssembly(new io.reactivex.internal.operators.completable.CompletableToFlowable(upload)))
				.retry(retryPredicate));
		kotlin.jvm.functions.Function1 errorMapper = AssetSharingErrors.mapToCompletableError("update avatar info");
		// Errors still left after retrying are replaced by the error mapper's result for the
		// update avatar info step. PutAvatarInfoLogger sees that final outcome.
		return (R) retried.onErrorResumeNext(new MapperAdapter(errorMapper)).doOnEvent(PutAvatarInfoLogger.INSTANCE);
	}

	PutAvatarInfoMapper(RetrieveDownloadUrlFunction parent, AssetVariantsResponse response) {
		this.parent = parent;
		this.response = response;
	}
}
