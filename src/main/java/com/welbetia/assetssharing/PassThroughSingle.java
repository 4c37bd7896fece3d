package com.welbetia.assetssharing;

import io.reactivex.Single;

final class PassThroughSingle<T, R> implements io.reactivex.functions.Function {
    public static final PassThroughSingle INSTANCE = new PassThroughSingle();

    @Override
    public final Object apply(Object busToken) {
        // Identity step. A value that is not an Single fails with ClassCastException.
        return (Single) busToken;
    }
}
