/*
 * Given the direct upload URL response, uses the upload helper to put the file at path to that URL
 * with the checksum and mime type. The returned Completable ends when the put ends.
 * UploadTokenFlowMapper builds this mapper and chains the upload-completed call after it.
 */
package com.welbetia.assetssharing;

import io.reactivex.Single;

import com.zennonix.app.AppLogger;
import com.welbetia.assetssharing.model.BusToken;
import com.welbetia.assetssharing.model2.DirectUploadUrlResponse;

final class UploadUrlMapper<T, R> implements io.reactivex.functions.Function {
	BusToken token;
	String path;
	byte[] crc32;
	String mimeType;
	AssetSharingService2 service;
	Single idsToken;

	@Override
	public final R apply(Object t) {
		DirectUploadUrlResponse it = (DirectUploadUrlResponse)t;
		AppLogger.logDebug("AssetSharingService Upload url received, uploading the asset");
		return (R) AssetUploadHelperKt.putPhotoCompletable(this.path, this.crc32, it, this.mimeType);
	}

	UploadUrlMapper(AssetSharingService2 service, 
			BusToken token, 
			String path, 
			byte[] crc32, 
			String mimeType, 
			Single idsToken) {
		this.token = token;
		this.path = path;
		this.crc32 = crc32;
		this.mimeType = mimeType;
		this.service = service;
		this.idsToken = idsToken;
	}
}
