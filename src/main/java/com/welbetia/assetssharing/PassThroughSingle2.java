package com.welbetia.assetssharing;

import io.reactivex.Single;

final class PassThroughSingle2<T, R> implements io.reactivex.functions.Function {
    public static final PassThroughSingle2 INSTANCE = new PassThroughSingle2();

    @Override
    public final Object apply(Object assetServerToken) {
        // Identity step. A value that is not an Single fails with ClassCastException.
        return (Single) assetServerToken;
    }
}
