/*
 * onErrorResumeNext handler for uploadAvatarWithType that always resumes with an error: every
 * throwable is wrapped in AssetSharingException, keeping its message and cause.
 */
package com.welbetia.assetssharing;

import io.reactivex.SingleSource;
import io.reactivex.Single;

import com.welbetia.assetssharing.error.AssetSharingException;
import com.welbetia.assetssharing.model.IdsFailure;

final class TokenErrorMapper<T, R> implements io.reactivex.functions.Function {
    public static final TokenErrorMapper INSTANCE = new TokenErrorMapper();

    @Override
    public final Object apply(Object value) {
        Throwable cause = (Throwable) value;
        // An IdsFailure gets the "ids token failure" label. Anything else, including HTTP and
        // null-field failures, gets the "get asset server's token" label.
        return cause instanceof IdsFailure ?
                (SingleSource) Single.error(new AssetSharingException(cause.getMessage(), cause, "ids token failure")) :
                (SingleSource) Single.error(new AssetSharingException(cause.getMessage(), cause, "get asset server's token"));
    }

}
