/*
 * Final map of uploadAvatarWithType that copies an UploadLinksResponse into a BusToken, in the
 * order token, upload location URL, then upload completed URL.
 */
package com.welbetia.assetssharing;

import com.welbetia.assetssharing.model.BusToken;
import com.welbetia.assetssharing.model2.UploadLinksResponse;

final class UploadInfoFallbackMapper<T, R> implements io.reactivex.functions.Function {
    public static final UploadInfoFallbackMapper INSTANCE = new UploadInfoFallbackMapper();

    @Override
    public final Object apply(Object value) {
        UploadLinksResponse it = (UploadLinksResponse) value;
        String first = it.token;
        // Fields are checked in that same order, and the first null throws NullPointerException.
        // RxJava's map turns that exception into an error, which TokenErrorMapper then wraps in
        // AssetSharingException.
        if(first == null) {
            throw new NullPointerException();
        }

        String uploadLocationUrl = it.uploadLocationUrl;
        if(uploadLocationUrl == null) {
            throw new NullPointerException();
        }

        String uploadCompletedUrl = it.uploadCompletedUrl;
        if(uploadCompletedUrl == null) {
            throw new NullPointerException();
        }

        return new BusToken(first, uploadLocationUrl, uploadCompletedUrl);
    }

}
