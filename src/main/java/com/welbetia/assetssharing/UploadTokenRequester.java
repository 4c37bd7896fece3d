package com.welbetia.assetssharing;

import b.b.x;

final class UploadTokenRequester<T, R> implements b.b.d.g_2 {
	final AssetSharingService2 service;
	final x idsToken;

	@Override
	public final R a(Object t) {
		byte[] crc32 = (byte[])t;
		c.c.b.i.b(crc32, "crc32");
		// The mime type is always "image/jpeg", whatever the file at the photo path holds.
		return (R) this.service.busClient.uploadAvatar(this.idsToken, "image/jpeg", crc32);
	}

	UploadTokenRequester(AssetSharingService2 service, 
			x idsToken) {
		this.service = service;
		this.idsToken = idsToken;
	}
}
