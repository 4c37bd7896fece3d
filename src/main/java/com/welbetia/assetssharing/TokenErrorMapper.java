package com.welbetia.assetssharing;

import b.b.ab;
import b.b.x;

import com.welbetia.assetssharing.error.AssetSharingException;
import com.welbetia.assetssharing.model.IdsFailure;

final class TokenErrorMapper<T, R> implements b.b.d.g_2 {
    public static final TokenErrorMapper INSTANCE = new TokenErrorMapper();

    @Override
    public final Object a(Object value) {
        Throwable cause = (Throwable) value;
        // IdsFailure is tagged "ids token failure"; every other cause is tagged "get asset
        // server's token". The message and the cause are kept.
        return cause instanceof IdsFailure ?
                (ab) x.a((Throwable) new AssetSharingException(cause.getMessage(), cause, "ids token failure")) :
                (ab) x.a((Throwable) new AssetSharingException(cause.getMessage(), cause, "get asset server's token"));
    }

}
