/*
 * Final map of uploadAvatar that turns an UploadLinksResponse into a BusToken, in the order token,
 * upload location URL, then upload completed URL.
 */
package com.welbetia.assetssharing;

import com.welbetia.assetssharing.model.BusToken;
import com.welbetia.assetssharing.model2.UploadLinksResponse;

final class UploadInfoMapper<T, R> implements io.reactivex.functions.Function {
    public static final UploadInfoMapper INSTANCE = new UploadInfoMapper();

    @Override
    public final Object apply(Object value) {
        UploadLinksResponse it = (UploadLinksResponse) value;
        String first = it.token;
        // A null field throws NullPointerException, which map delivers as the Single's error.
        // uploadAvatar has no error handler, so that raw exception reaches the subscriber.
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
