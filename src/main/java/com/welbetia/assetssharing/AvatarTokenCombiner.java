/*
 * Zip function for the typed upload chain that casts the built API and the regId, then requests an
 * avatar asset upload token with the stored content type and hex MD5.
 */
package com.welbetia.assetssharing;

final class AvatarTokenCombiner<T1, T2, R> implements io.reactivex.functions.BiFunction {
    final String contentType;
    final String assetName;
    final String assetMD5;

    @Override
    public final Object apply(Object api, Object regIdValue) {
        BusServiceAPI serviceApi = (BusServiceAPI)api;
        long regid = ((Number)regIdValue).longValue();
        return serviceApi.getAvatarAssetTokenForUpload(regid, this.contentType, this.assetName, this.assetMD5);
    }

    AvatarTokenCombiner(String contentType, String assetMD5) {
        super();
        this.contentType = contentType;
        // Always null, since this constructor is the only one and it sets null.
        this.assetName = null;
        this.assetMD5 = assetMD5;
    }
}
