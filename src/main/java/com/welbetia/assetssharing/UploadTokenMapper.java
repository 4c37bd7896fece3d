package com.welbetia.assetssharing;

import b.b.x;

import com.welbetia.model.SharedPhoto;

final class UploadTokenMapper<T, R> implements b.b.d.g_2 {
	final SharedPhoto photo;
	final x uploadToken;

	@Override
	public final R a(Object t) {
		byte[] crc32 = (byte[])t;
		c.c.b.i.b(crc32, "crc32");
		// Uploads the photo file with its id, path and checksum, using the upload token stream
		// built from that same checksum.
		return (R) AssetUploadHelperKt.uploadPhotoAsync(this.photo.id, this.photo.path, crc32, this.uploadToken);
	}

	UploadTokenMapper(SharedPhoto photo, x uploadToken) {
		this.photo = photo;
		this.uploadToken = uploadToken;
	}
}
