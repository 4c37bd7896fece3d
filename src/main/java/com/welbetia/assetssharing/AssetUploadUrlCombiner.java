/*
 * Joins a built bus service API with the user's regId inside a zipWith and asks that API for an
 * asset upload URL, using the content type and hex MD5 it was built with.
 */
package com.welbetia.assetssharing;

final class AssetUploadUrlCombiner<T1, T2, R> implements io.reactivex.functions.BiFunction {
    final String contentType;
    final String assetMD5;

    @Override
    public final Object apply(Object bbs, Object regIdValue) {
        BusServiceAPI serviceApi = (BusServiceAPI)bbs;
        long regid = ((Number)regIdValue).longValue();
        return serviceApi.getAssetUploadUrl(regid, this.contentType, this.assetMD5);
    }

    AssetUploadUrlCombiner(String contentType, String assetMD5) {
        this.contentType = contentType;
        this.assetMD5 = assetMD5;
    }
}
