/*
 * Given the checksum, starts the helper's upload of the photo's id and path, using that checksum
 * and the cached upload token. doUploadPhoto flattens the result and keeps its UploadSuccess item.
 */
package com.welbetia.assetssharing;

import io.reactivex.Single;

import com.welbetia.model.SharedPhoto;

final class UploadTokenMapper<T, R> implements io.reactivex.functions.Function {
	final SharedPhoto photo;
	final Single uploadToken;

	@Override
	public final R apply(Object t) {
		byte[] crc32 = (byte[])t;
		kotlin.jvm.internal.Intrinsics.checkParameterIsNotNull(crc32, "crc32");
		return (R) AssetUploadHelperKt.uploadPhotoAsync(this.photo.id, this.photo.path, crc32, this.uploadToken);
	}

	UploadTokenMapper(SharedPhoto photo, Single uploadToken) {
		this.photo = photo;
		this.uploadToken = uploadToken;
	}
}
