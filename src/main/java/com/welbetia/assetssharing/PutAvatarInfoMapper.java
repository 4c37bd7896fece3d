package com.welbetia.assetssharing;

import b.b.x;

import com.welbetia.assetssharing.error.AssetSharingErrors;
import com.welbetia.assetssharing.model2.AssetVariantsResponse;

final class PutAvatarInfoMapper<T, R> implements b.b.d.g_2 {
	final RetrieveDownloadUrlFunction parent;
	final AssetVariantsResponse response;

	@Override
	public final R a(Object t) {
		Long id = (Long)t;
		c.c.b.i.b(id, "it");
		AvatarService busClient = this.parent.service.busClient;
		x idsToken = this.parent.idsToken;
		b.b.b_2 upload = busClient.uploadAvatarInfo(idsToken, id.longValue(), this.response);
		// Retries the avatar info update for as long as shouldRetry accepts the attempt number and
		// error.
		b.b.d.d_2 retryPredicate = (b.b.d.d_2) new BiPredicateWrapper(ShouldRetryFunction.INSTANCE);
		// retry through a flowable, driven by shouldRetry
		b.b.b_2 retried = b.b.b_2.a((upload instanceof b.b.e.c.b_2
				? ((b.b.e.c.b_2) upload).z_()
				: b.b.h.a_2.a(new b.b.e.e.a.o(upload)))
				.a(retryPredicate));
		// A failure that is no longer retried is mapped to an error labelled "update avatar info".
		// PutAvatarInfoLogger then logs the outcome.
		c.c.a.b_2 errorMapper = AssetSharingErrors.mapToCompletableError("update avatar info");
		return (R) retried.a((b.b.d.g_2) new MapperAdapter(errorMapper)).b((b.b.d.f_2) PutAvatarInfoLogger.INSTANCE);
	}

	PutAvatarInfoMapper(RetrieveDownloadUrlFunction parent, AssetVariantsResponse response) {
		this.parent = parent;
		this.response = response;
	}
}
