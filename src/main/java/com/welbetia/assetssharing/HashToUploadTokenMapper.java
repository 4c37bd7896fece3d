package com.welbetia.assetssharing;

import b.b.x;

import com.zennonix.app.AppLogger;

final class HashToUploadTokenMapper<T, R> implements b.b.d.g_2 {
	final AssetSharingService2 service; 
	final x idsToken;
	final String mimeType;
	final String path;

	@Override
	public final R a(Object o) {
		byte[] crc32 = (byte[])o;
		c.c.b.i.b(crc32, "crc32");
		AppLogger.logDebug("AssetSharingService Hash Calculated " + crc32);
		// Requests an upload token for this mimeType and checksum. UploadTokenFlowMapper then runs
		// the upload with that same checksum.
		return (R) this.service.busClient.uploadAvatarWithType(this.idsToken, this.mimeType, crc32).b((b.b.d.g_2) new UploadTokenFlowMapper(this, crc32));
	}
	
	HashToUploadTokenMapper (AssetSharingService2 service, 
			x idsToken,
			String mimeType,
			String path)
	{
		this.service = service;
		this.idsToken = idsToken;
		this.mimeType = mimeType;
		this.path = path;
		
	}
}
