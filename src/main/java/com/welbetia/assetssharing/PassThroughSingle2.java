package com.welbetia.assetssharing;

import b.b.x;

final class PassThroughSingle2<T, R> implements b.b.d.g_2 {
    public static final PassThroughSingle2 INSTANCE = new PassThroughSingle2();

    @Override
    public final Object a(Object assetServerToken) {
        // Identity step. A value that is not an x fails with ClassCastException.
        x it = (x) assetServerToken;
        return it;
    }
}
