package com.welbetia.assetssharing;

import b.b.x;

import com.zennonix.app.AppLogger;
import com.welbetia.assetssharing.model.BusToken;
import com.welbetia.assetssharing.model2.DirectUploadUrlResponse;

final class UploadUrlMapper<T, R> implements b.b.d.g_2 {
	BusToken token;
	String path;
	byte[] crc32;
	String mimeType;
	AssetSharingService2 service;
	x idsToken;

	@Override
	public final R a(Object t) {
		DirectUploadUrlResponse it = (DirectUploadUrlResponse)t;
		AppLogger.logDebug("AssetSharingService Upload url received, uploading the asset");
		// Puts the file at path to the url from the response. It sends the same checksum and
		// mimeType the upload token was requested with.
		return (R) AssetUploadHelperKt.putPhotoCompletable(this.path, this.crc32, it, this.mimeType);
	}

	UploadUrlMapper(AssetSharingService2 service, 
			BusToken token, 
			String path, 
			byte[] crc32, 
			String mimeType, 
			x idsToken) {
		this.token = token;
		this.path = path;
		this.crc32 = crc32;
		this.mimeType = mimeType;
		this.service = service;
		this.idsToken = idsToken;
	}
}
