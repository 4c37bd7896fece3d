/*
 * Given the checksum, requests an upload token from the avatar service with the caller's ids token
 * and the fixed mime type image/jpeg.
 */
package com.welbetia.assetssharing;

import io.reactivex.Single;

final class UploadTokenRequester<T, R> implements io.reactivex.functions.Function {
	final AssetSharingService2 service;
	final Single idsToken;

	@Override
	public final R apply(Object t) {
		byte[] crc32 = (byte[])t;
		kotlin.jvm.internal.Intrinsics.checkParameterIsNotNull(crc32, "crc32");
		return (R) this.service.busClient.uploadAvatar(this.idsToken, "image/jpeg", crc32);
	}

	UploadTokenRequester(AssetSharingService2 service, 
			Single idsToken) {
		this.service = service;
		this.idsToken = idsToken;
	}
}
