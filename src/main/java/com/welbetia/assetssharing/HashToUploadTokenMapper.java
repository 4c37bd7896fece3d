/*
 * Given the file checksum, asks the avatar service for an upload token using the stored mime type
 * and that checksum. It then hands the token to UploadTokenFlowMapper, which runs the rest of the
 * upload. The fields are passed unchanged down the chain.
 */
package com.welbetia.assetssharing;

import io.reactivex.Single;

import com.zennonix.app.AppLogger;

final class HashToUploadTokenMapper<T, R> implements io.reactivex.functions.Function {
	final AssetSharingService2 service; 
	final Single idsToken;
	final String mimeType;
	final String path;

	@Override
	public final R apply(Object o) {
		byte[] crc32 = (byte[])o;
		kotlin.jvm.internal.Intrinsics.checkParameterIsNotNull(crc32, "crc32");
		AppLogger.logDebug("AssetSharingService Hash Calculated " + crc32);
		return (R) this.service.busClient.uploadAvatarWithType(this.idsToken, this.mimeType, crc32).flatMapCompletable(new UploadTokenFlowMapper(this, crc32));
	}
	
	HashToUploadTokenMapper (AssetSharingService2 service, 
			Single idsToken,
			String mimeType,
			String path)
	{
		this.service = service;
		this.idsToken = idsToken;
		this.mimeType = mimeType;
		this.path = path;
		
	}
}
